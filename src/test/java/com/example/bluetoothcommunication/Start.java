/*
 * Builds Main through its whole start-up and runs the main looper until idle, so queued work and
 * layout are done. It then draws the window's decor view into a bitmap and writes it as
 * target/main.png. Native graphics mode makes the canvas draw real pixels.
 */
package com.example.bluetoothcommunication;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android starts it (Main built, started, resumed, main looper
 * idled) and writes a picture of its screen to target/main.png. Robolectric's shadows stand in
 * for the Bluetooth radio, the remote device and the WebView's renderer.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = main.getWindow().getDecorView();
		// The decor view's size after layout sets the picture's size; ARGB_8888 keeps full colour
		// and alpha.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project root when run
		// through Maven.
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
