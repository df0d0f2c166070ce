/*
 * Gives each test a fresh Main on top of Robolectric's shadow Bluetooth, plus helpers that drive
 * it as a user would. newProcess resets the app's statics before every test and endThreads stops
 * the connection threads after it, so no test sees another test's socket, chosen row or adapter.
 * Tests call start or connect, then use broadcast, idle, await and join so that main-looper work
 * and background threads finish before anything is asserted.
 */
package com.example.bluetoothcommunication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts Main as Android does, with Robolectric's shadow adapter, devices and socket for the
 * radio and the remote device. Robolectric keeps the app's statics from test to test while its
 * shadow adapter is new in each, so each test first puts them back as a new process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Read when each test instance is built, so it is that test's shadow adapter, which newProcess
	 * then hands to BluetoothManager.
	 */
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	Main main;

	@Before
	public void newProcess() throws Exception {
		// Written by reflection because the field is not reachable from here; without this,
		// BluetoothManager would keep an adapter from an earlier test.
		setStatic(BluetoothManager.class, "adapter", adapter);
		setStatic(ClickHighlightListener.class, "selectedView", null);
		BluetoothManager.socket = null;
		// Tests expect "phone" as the sender name on messages from this side.
		adapter.setName("phone");
	}

	/** Ends the connection's reader and writer threads. */
	@After
	public void endThreads() throws Exception {
		// Main is null when a test never started it, and the socket is null when no connection was
		// made.
		if (main != null)
			main.connected = false;
		if (BluetoothManager.socket != null)
			shadowOf(BluetoothManager.socket).getInputStreamFeeder().close();
	}

	void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		// A class of 0 means the shadow device reports a non-null class.
		shadowOf(device).setBluetoothClass(new BluetoothClass(0));
		return device;
	}

	static void broadcast(String action, BluetoothDevice device) {
		broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Receivers run on the main looper, so idling here makes each broadcast's effects visible
		// on return.
		idle();
	}

	/** Starts Main unless it runs, finds the device, chooses its row and connects, as the user does. */
	void connect(BluetoothDevice device) throws Exception {
		if (main == null)
			start();
		broadcast(BluetoothDevice.ACTION_FOUND, device);
		((ViewGroup) main.findViewById(R.id.device_list)).getChildAt(0).performClick();
		main.findViewById(R.id.connect_device_btn).performClick();
		// Waits for the connect attempt to end, then idles so that its result, posted to the main
		// looper, is applied.
		join(ConnectThread.class);
		idle();
	}

	String lastMessage() {
		return shadowOf((WebView) main.findViewById(R.id.messages)).getLastLoadedUrl();
	}

	/** Waits for the reader or writer thread to show the message. */
	void awaitMessage(String expected) throws Exception {
		await(() -> expected.equals(lastMessage()));
		assertEquals(expected, lastMessage());
	}

	interface Condition {
		boolean met() throws Exception;
	}

	/** Runs the main looper until another thread's work is done, for five seconds at most. */
	static void await(Condition done) throws Exception {
		// 500 rounds of 10 ms make the five-second cap; on timeout it returns quietly, so callers
		// assert afterwards, as awaitMessage does.
		for (int i = 0; i < 500 && !done.met(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static void idle() {
		// Runs everything now queued on the main looper, including work posted there by background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void join(Class<? extends Thread> type) throws InterruptedException {
		// Only threads already alive are joined, each for at most five seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (type.isInstance(thread))
				thread.join(5000);
	}

	/** The texts of the TextViews in a view, in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Depth first, so a TextView's text comes before the texts of its later siblings.
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
