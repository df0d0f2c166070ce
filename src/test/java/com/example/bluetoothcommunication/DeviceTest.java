/*
 * Covers the device picker and the connection built from it, using two shadow devices: Watch,
 * which is paired, and Lamp, which is not. Tests send the adapter's own broadcasts for discovery,
 * found devices, state and connection changes. They then check the list rows, the search button
 * and indicator, toasts, the connect button, and the messages shown in the WebView. SlowAdapter
 * replaces the shadow adapter for one test, so that turning on takes a state change, as it does on
 * a real device.
 */
package com.example.bluetoothcommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Discovery, choosing and connecting a device, the disconnect notice and changing device. */
public class DeviceTest extends AppTest {
	/**
	 * Field initialisers run after the base class's adapter field is set, so both devices come
	 * from this test's adapter.
	 */
	private final BluetoothDevice watch = device("00:11:22:33:44:55", "Watch",
			BluetoothDevice.BOND_BONDED);
	private final BluetoothDevice lamp = device("66:77:88:99:AA:BB", "Lamp",
			BluetoothDevice.BOND_NONE);

	@Test
	public void discoveryListsEachFoundDeviceOnce() {
		shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
		start();
		View indicator = main.findViewById(R.id.search_indicator);
		View search = main.findViewById(R.id.search_btn);
		ViewGroup list = main.findViewById(R.id.device_list);

		// While discovery runs, the indicator takes the place of the search button.
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		assertTrue(indicator.isShown());
		assertFalse(search.isShown());
		broadcast(BluetoothDevice.ACTION_FOUND, watch);
		broadcast(BluetoothDevice.ACTION_FOUND, lamp);
		// The second broadcast for Watch adds no row, so each device is listed once.
		broadcast(BluetoothDevice.ACTION_FOUND, watch);
		assertEquals(2, list.getChildCount());
		// Each row holds the name, the address line and the pairing label, in that order.
		assertEquals(Arrays.asList("Watch", "设备地址:00:11:22:33:44:55", "已配对"),
				texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("Lamp", "设备地址:66:77:88:99:AA:BB", "未配对"),
				texts(list.getChildAt(1)));
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertTrue(search.isShown());
		assertFalse(indicator.isShown());

		// Stops the shadow's discovery, so the next check shows that pressing search starts it
		// again.
		adapter.cancelDiscovery();
		search.performClick();
		// Searching empties the list before the new scan.
		assertEquals(0, list.getChildCount());
		assertTrue(adapter.isDiscovering());
	}

	/** An adapter that, as a real one, is on only some time after enable() and scans only when on. */
	@Implements(BluetoothAdapter.class)
	public static class SlowAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			// Staying in TURNING_ON makes the app wait for the state broadcast rather than scan at
			// once.
			setState(BluetoothAdapter.STATE_TURNING_ON);
			return true;
		}

		@Implementation
		protected boolean startDiscovery() {
			// Fails while the adapter is off, so a scan started too early leaves isDiscovering
			// false.
			return isEnabled() && super.startDiscovery();
		}
	}

	@Test
	@Config(shadows = SlowAdapter.class)
	public void anAdapterThatIsOffScansOnceItIsOn() {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		start();
		// Start asked the adapter to turn on, but it could not scan yet.
		assertFalse(adapter.isDiscovering());
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// The ON broadcast is what makes the app start discovery.
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void aPairedDeviceConnectsAndTheConversationShows() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
		start();
		// Lamp is found first, so Lamp is row 0 and Watch is row 1.
		broadcast(BluetoothDevice.ACTION_FOUND, lamp);
		broadcast(BluetoothDevice.ACTION_FOUND, watch);
		ViewGroup list = main.findViewById(R.id.device_list);
		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		// Choosing row 1 turns row 0 back to white and marks row 1 in light grey, so only one row
		// looks chosen.
		assertEquals(0xffffffff, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		assertEquals(0xffeeeeee, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());

		// The app is expected to get this same shadow socket for Watch, so blocking it here holds
		// the app's connect.
		BluetoothSocket socket = watch.createRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID);
		shadowOf(socket).blockConnect();
		TextView connect = main.findViewById(R.id.connect_device_btn);
		connect.performClick();
		// The connect thread is still blocked, so the button shows the connecting text and ignores
		// clicks.
		await(() -> !connect.isClickable());
		assertEquals("正在连接", connect.getText().toString());
		assertFalse(connect.isClickable());
		shadowOf(socket).unblockConnect();
		// Unblocking lets the connect thread finish; join and idle then apply its result on the
		// main looper.
		join(ConnectThread.class);
		idle();
		assertTrue(BluetoothManager.socket.isConnected());
		assertEquals("Watch", ((TextView) main.findViewById(R.id.device_name)).getText().toString());
		assertTrue(main.findViewById(R.id.input_content).isShown());
		// The picker's views leave the layout once the conversation shows.
		assertNull(main.findViewById(R.id.device_list));
		assertEquals("javascript:addMessage('phone','已连接至Watch','#eb4f38');", lastMessage());
	}

	@Test
	public void connectWithNoRowChosenDoesNothing() {
		start();
		broadcast(BluetoothDevice.ACTION_FOUND, watch);
		main.findViewById(R.id.connect_device_btn).performClick();
		// With no row chosen the click does nothing: discovery goes on, and there is no socket and
		// no toast.
		idle();
		assertTrue(adapter.isDiscovering());
		assertNull(BluetoothManager.socket);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void anUnpairedDeviceShowsTheNotPairedToast() {
		start();
		broadcast(BluetoothDevice.ACTION_FOUND, lamp);
		((ViewGroup) main.findViewById(R.id.device_list)).getChildAt(0).performClick();
		main.findViewById(R.id.connect_device_btn).performClick();
		idle();
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("设备未配对",
				((TextView) toast.getView().findViewById(R.id.title)).getText().toString());
		assertNull(BluetoothManager.socket);
	}

	@Test
	public void aFailedConnectOffersConnectingAgain() throws Exception {
		BluetoothSocket socket = watch.createRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID);
		// Closing the socket the app will use makes its connect fail.
		socket.close();
		connect(watch);
		TextView connect = main.findViewById(R.id.connect_device_btn);
		// After the failure the button is back to its idle text, and it is clickable and shown.
		assertEquals("连接设备", connect.getText().toString());
		assertTrue(connect.isClickable());
		assertTrue(connect.isShown());
	}

	@Test
	public void theDisconnectNoticeShowsOncePerConnection() throws Exception {
		Intent disconnected = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, watch)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
		start();
		// another device's disconnection, before any connection, is no notice
		broadcast(disconnected);
		connect(watch);
		broadcast(disconnected);
		// Once connected, the same broadcast shows the disconnect notice.
		assertEquals("javascript:addMessage('phone','已断开与Watch的连接','#eb4f38');", lastMessage());

		WebView messages = main.findViewById(R.id.messages);
		// Blanking the WebView shows whether anything below adds a message.
		messages.loadUrl("about:blank");
		broadcast(disconnected);
		main.findViewById(R.id.change_device).performClick();
		// Neither a second disconnect broadcast nor changing device repeats the notice for this
		// connection.
		assertEquals("about:blank", lastMessage());
	}

	@Test
	public void changeDeviceReturnsToAnEmptiedPickerThatScansAgain() throws Exception {
		connect(watch);
		// Discovery is stopped once a connection is made.
		assertFalse(adapter.isDiscovering());
		main.findViewById(R.id.change_device).performClick();
		// Changing device closes the socket and shows the disconnect notice itself.
		assertFalse(BluetoothManager.socket.isConnected());
		assertEquals("javascript:addMessage('phone','已断开与Watch的连接','#eb4f38');", lastMessage());
		// The return to the picker is applied by this idle.
		idle();
		assertNull(main.findViewById(R.id.input_content));
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.device_list)).getChildCount());
		assertTrue(adapter.isDiscovering());
	}
}
