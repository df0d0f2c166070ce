/*
 * Drives the settings popup held in Main's settingsView: its open and close animations, the format
 * buttons that work as pairs, the colour swatches with their previews, and the settings file
 * Bluetooth/cfg in external storage. The tests read the file's four bytes as receive format,
 * receive swatch, send format and send swatch. The default {0, 3, 0, 0} means ASCII with the
 * fourth receive swatch and ASCII with the first send swatch; choosing hex and swatch rc2 gives
 * {1, 1, 0, 0}. A start writes the defaults when the file is missing or has another length.
 */
package com.example.bluetoothcommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The settings popup, and the settings kept between starts. */
public class SettingsTest extends AppTest {
	private final File config = new File(Environment.getExternalStorageDirectory(), "Bluetooth/cfg");

	private View setting(int id) {
		return main.settingsView.findViewById(id);
	}

	private int color(int swatch) {
		// The swatch tag is a colour string, which Color.parseColor turns into the int that a
		// TextView reports.
		return Color.parseColor((String) setting(swatch).getTag());
	}

	/**
	 * Checks that the receive previews rd and rm and the send previews ld and lm take their
	 * swatch's colour, and that rc and lc hold that swatch's tag.
	 */
	private void assertPreviews(int receiveSwatch, int sendSwatch) {
		assertEquals(color(receiveSwatch), ((TextView) setting(R.id.rd)).getCurrentTextColor());
		assertEquals(color(receiveSwatch), ((TextView) setting(R.id.rm)).getCurrentTextColor());
		assertEquals(setting(receiveSwatch).getTag(), setting(R.id.rc).getTag());
		assertEquals(color(sendSwatch), ((TextView) setting(R.id.ld)).getCurrentTextColor());
		assertEquals(color(sendSwatch), ((TextView) setting(R.id.lm)).getCurrentTextColor());
		assertEquals(setting(sendSwatch).getTag(), setting(R.id.lc).getTag());
	}

	private void closeSettings() {
		main.findViewById(R.id.settings).performClick();
		idle();
	}

	@Test
	public void thePopupOpensAnimatedAndClosesAfterItsAnimation() {
		start();
		View settings = main.findViewById(R.id.settings);
		// Done twice, so the popup must reopen after a full close.
		for (int open = 0; open < 2; open++) {
			settings.performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			assertTrue(settings.isSelected());
			View panel = ((ViewGroup) main.settingsView).getChildAt(0);
			// The panel is animated in on every open.
			assertNotNull(panel.getAnimation());
			idle();
			settings.performClick();
			// The close waits for the panel's animation, so the popup keeps showing until idle
			// runs it.
			assertTrue(popup.isShowing());
			idle();
			assertFalse(popup.isShowing());
			assertFalse(settings.isSelected());
		}
	}

	@Test
	public void formatsAndSwatchesShowTheirChoice() {
		start();
		// ASCII is chosen for both directions by default.
		assertTrue(setting(R.id.r_ascii).isSelected());
		assertTrue(setting(R.id.s_ascii).isSelected());
		setting(R.id.r_hex).performClick();
		setting(R.id.s_hex).performClick();
		assertTrue(setting(R.id.r_hex).isSelected());
		assertFalse(setting(R.id.r_ascii).isSelected());
		assertTrue(setting(R.id.s_hex).isSelected());
		assertFalse(setting(R.id.s_ascii).isSelected());
		setting(R.id.r_ascii).performClick();
		assertTrue(setting(R.id.r_ascii).isSelected());
		assertFalse(setting(R.id.r_hex).isSelected());
		setting(R.id.rc7).performClick();
		setting(R.id.sc5).performClick();
		assertPreviews(R.id.rc7, R.id.sc5);
	}

	@Test
	public void settingsAreKeptForTheNextStart() throws Exception {
		start();
		assertArrayEquals(new byte[] {0, 3, 0, 0}, Files.readAllBytes(config.toPath()));
		main.findViewById(R.id.settings).performClick();
		setting(R.id.r_hex).performClick();
		setting(R.id.rc2).performClick();
		closeSettings();
		// The file is checked only after the popup has closed.
		assertArrayEquals(new byte[] {1, 1, 0, 0}, Files.readAllBytes(config.toPath()));

		// A second start reads the file back: hex for receiving, ASCII for sending, receive swatch
		// rc2 and the default send swatch sc1.
		start();
		assertTrue(setting(R.id.r_hex).isSelected());
		assertTrue(setting(R.id.s_ascii).isSelected());
		assertPreviews(R.id.rc2, R.id.sc1);
	}

	@Test
	public void aFileOfAnotherLengthIsReplacedWithTheDefaults() throws Exception {
		config.getParentFile().mkdirs();
		// Three bytes is not the expected length of four.
		Files.write(config.toPath(), new byte[] {1, 1, 1});
		start();
		assertArrayEquals(new byte[] {0, 3, 0, 0}, Files.readAllBytes(config.toPath()));
		assertTrue(setting(R.id.r_ascii).isSelected());
		assertPreviews(R.id.rc4, R.id.sc1);
	}

	@Test
	public void aColourOutOfRangeFallsBackToTheDefault() throws Exception {
		config.getParentFile().mkdirs();
		// Swatch index 9 lies outside the swatches in both directions, so each falls back to its
		// default.
		Files.write(config.toPath(), new byte[] {0, 9, 0, 9});
		start();
		assertPreviews(R.id.rc4, R.id.sc1);
		main.findViewById(R.id.settings).performClick();
		closeSettings();
		// Saving after the fallback writes the defaults over the out-of-range indices.
		assertArrayEquals(new byte[] {0, 3, 0, 0}, Files.readAllBytes(config.toPath()));
	}
}
