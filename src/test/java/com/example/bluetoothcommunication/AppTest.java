package com.example.bluetoothcommunication;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Starts Main as Android does. Robolectric keeps the app's statics from test to test while its
 * shadow adapter is new in each, so each test first puts them back as a new process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void newProcess() throws Exception {
		setStatic(BluetoothManager.class, "adapter", adapter);
		setStatic(ClickHighlightListener.class, "selectedView", null);
		adapter.setName("phone");
	}

	static Main start() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
