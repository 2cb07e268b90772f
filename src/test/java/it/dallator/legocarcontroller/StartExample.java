/*
 * Runs the app once with the test's helpers as the car: it pairs the car, waits for the link,
 * sends one temperature reading, taps seven cells, prints the commands the car got and saves a
 * picture of the whole window to target/screen.png. Native graphics mode makes that picture a real
 * rendering.
 */
package it.dallator.legocarcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static it.dallator.legocarcontroller.MainActivityTest.*;

/**
 * The start: the app as Android starts it on a phone paired with an HC-05 stand-in, with this class
 * as the car. Runs only when named: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void drive() throws Exception {
        BluetoothSocket link = bondedCar().createRfcommSocketToServiceRecord(SERIAL_PORT);
        Activity activity = started();
        // AsyncTask keeps its default executor here, so the link may still be connecting when
        // started() returns.
        awaitLink();
        carSends(link, "21.5\n");
        for (int[] cell : new int[][] {UP, UP, LEFT, STOP, RIGHT, BACK, FOLLOWER}) {
            touch(activity, cell);
        }
        // Each tap arrives twice, so the two UP taps alone give 2 2 3 3 in a fresh run.
        System.out.println("The car received: " + received(link).replace('\n', ' '));

        // The decor view covers the whole window, not only the app's content view that frame()
        // draws.
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen: target/screen.png");
    }
}
