/*
 * Connects to a paired device called Watch before every test, then checks the conversation screen:
 * typed text going out over the shadow socket, incoming bytes shown in the chosen format and
 * colour, the input filter for each send format, and the keyboard. Shown messages are read back as
 * the last javascript URL loaded into the messages WebView.
 */
package com.example.bluetoothcommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Sending, receiving, the input filter and the keyboard, once a device is connected. */
public class ConversationTest extends AppTest {
	private EditText input;

	@Before
	public void connectToWatch() throws Exception {
		connect(device("00:11:22:33:44:55", "Watch", BluetoothDevice.BOND_BONDED));
		input = main.findViewById(R.id.input_content);
	}

	private void send(String text) {
		input.setText(text);
		main.findViewById(R.id.send).performClick();
	}

	private String color(int id) {
		// Each swatch view holds its colour string as its tag, and messages carry that string in
		// addMessage.
		return main.settingsView.findViewById(id).getTag().toString();
	}

	@Test
	public void typedTextIsSentAsAsciiAndShown() throws Exception {
		// Input of only spaces queues nothing.
		send("   ");
		assertTrue(main.pendingMessages.isEmpty());
		// The surrounding spaces are trimmed, so exactly five bytes, hello, reach the remote side.
		send(" hello ");
		InputStream remote = shadowOf(BluetoothManager.socket).getOutputStreamSink();
		// The sink fills from the writer thread, so this waits until all five bytes have arrived.
		await(() -> remote.available() >= 5);
		byte[] received = new byte[remote.available()];
		remote.read(received);
		assertEquals("hello", new String(received, StandardCharsets.US_ASCII));
		// Sent messages use the first send swatch's colour by default.
		awaitMessage("javascript:addMessage('phone','hello','" + color(R.id.sc1) + "');");
	}

	@Test
	public void aFailedWriteIsShown() throws Exception {
		// With the remote side closed the write fails, and the failure shows in a fixed colour
		// instead of a swatch colour.
		shadowOf(BluetoothManager.socket).getOutputStreamSink().close();
		send("hello");
		awaitMessage("javascript:addMessage('phone','\"hello\"发送失败','#eb4f38');");
	}

	@Test
	public void receivedBytesShowAsAsciiOrHex() throws Exception {
		shadowOf(BluetoothManager.socket).getInputStreamFeeder().write("Hi".getBytes());
		// By default, received text shows as ASCII in the fourth receive swatch's colour.
		awaitMessage("javascript:addMessage('Watch','Hi','" + color(R.id.rc4) + "');");
		main.settingsView.findViewById(R.id.r_hex).performClick();
		main.settingsView.findViewById(R.id.rc2).performClick();
		shadowOf(BluetoothManager.socket).getInputStreamFeeder().write("Hi".getBytes());
		// In hex mode the same bytes, 0x48 and 0x69, show as 4869.
		awaitMessage("javascript:addMessage('Watch','4869','" + color(R.id.rc2) + "');");
	}

	@Test
	public void theInputKeepsOnlyWhatTheSendFormatAllows() {
		input.setText("a中b*<>`");
		// In ASCII mode the Chinese character and the symbols *, <, > and ` are dropped.
		assertEquals("ab", input.getText().toString());
		main.settingsView.findViewById(R.id.s_hex).performClick();
		// Switching format clears the input.
		assertEquals("", input.getText().toString());
		input.setText("1g2H");
		// In hex mode g and H are dropped, leaving only the digits.
		assertEquals("12", input.getText().toString());
		main.settingsView.findViewById(R.id.s_ascii).performClick();
		assertEquals("", input.getText().toString());
	}

	@Test
	public void theKeyboardHidesWhenTheInputLosesFocus() {
		InputMethodManager keyboard = (InputMethodManager) main
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		input.requestFocus();
		keyboard.showSoftInput(input, 0);
		idle();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		// Losing focus alone must hide the keyboard; nothing else here asks it to hide.
		input.clearFocus();
		idle();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}
}
