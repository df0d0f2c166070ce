/*
 * Starts Main with the adapter off and checks that it opens on the picker, turns the adapter on,
 * starts discovery and reads the local name set by newProcess.
 */
package com.example.bluetoothcommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void opensOnThePickerWithTheAdapterOnAndDiscoveryStarted() {
		// Turning the adapter off first shows that start itself turns it on.
		adapter.disable();
		start();
		assertTrue(main.findViewById(R.id.device_list).isShown());
		assertTrue(main.findViewById(R.id.settings).isShown());
		assertNull(main.findViewById(R.id.send));
		assertTrue(adapter.isEnabled());
		assertTrue(adapter.isDiscovering());
		assertEquals("phone", main.localDeviceName);
	}
}
