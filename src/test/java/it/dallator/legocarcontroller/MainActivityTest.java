/*
 * Tests the controller activity end to end under Robolectric: each test pairs a fake car, starts
 * the activity so it connects, presses cells of its 3x3 grid with synthetic touches and checks the
 * ASCII lines the car's socket received and the text the view draws. started() and frame() build
 * and render the activity, touch() and event() turn grid cells into window coordinates, carSends()
 * feeds the socket's input and waits for the app's reader, and received() drains its output. The
 * connection singleton outlives each test, so @After stops and clears it.
 */
package it.dallator.legocarcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app as Android starts it; Robolectric's Bluetooth shadows are the phone, the test the car. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Service record the test's socket is created for; every check of sent and received bytes goes
     * through that socket's shadow streams.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Grid cells as {column, row}; row 0 is the top one.
    static final int[] UP = {1, 0}, LEFT = {0, 1}, STOP = {1, 1}, RIGHT = {2, 1};
    /**
     * TOP_LEFT carries no command of its own: the tests use it to show that an unmapped touch
     * repeats the last command.
     */
    static final int[] FOLLOWER = {0, 2}, BACK = {1, 2}, NONFOLLOWER = {2, 2}, TOP_LEFT = {0, 0};

    /**
     * Bonded again before each test, so each test starts with it paired.
     */
    private BluetoothDevice car;
    /**
     * Socket on the car side: its shadow's output sink is what the app wrote, and its input feeder
     * is what the car says.
     */
    private BluetoothSocket link;

    /** HC-05 is paired beside another device; the connecting task runs at once on its caller. */
    @Before
    public void bondCar() throws IOException {
        car = bondedCar();
        link = car.createRfcommSocketToServiceRecord(SERIAL_PORT);
        // Running AsyncTask work inline means the connection is made before setup() returns, which
        // is why the first test can assert isConnected() straight after started().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Robolectric keeps the statics that the end of the app's process clears: the link ends here. */
    @After
    public void endProcess() throws Exception {
        // Reaches private fields by reflection because the manager offers no shutdown that also
        // clears the singleton.
        ConnectionManager cm = ConnectionManager.getInstance();
        field(ConnectionManager.class, "stop").set(cm, true);
        // Gives the reader thread up to 5 s to see the stop flag; without this a still-running
        // thread could read the next test's socket.
        cm.join(5000);
        // Clearing the static field keeps the next test from getting this test's manager.
        field(ConnectionManager.class, "instance").set(null, null);
    }

    @Test
    public void startsConnectsToHc05AndDrives() throws Exception {
        Activity activity = started();
        assertSame(car, field(MainActivity.class, "btServer").get(activity));
        assertTrue(link.isConnected());
        assertTrue(ConnectionManager.getInstance().isAlive());
        assertEquals(Arrays.asList("Temperatura: 0.0°C", "Azione: 0"), frame(activity));

        for (int[] cell : new int[][] {LEFT, RIGHT, STOP, BACK, FOLLOWER, NONFOLLOWER}) {
            touch(activity, cell);
        }
        // Every tap sends its command twice, once on the down event and once on the up, so six
        // cells give twelve lines.
        assertEquals("l\nl\nr\nr\n0\n0\n9\n9\na\na\nb\nb\n", received(link));
        assertEquals("Azione: b", frame(activity).get(1));
        touch(activity, STOP, LEFT); // a finger dragged across
        // Down on STOP sends 0, the move onto LEFT sends l, and the lift sends l again.
        assertEquals("0\nl\nl\n", received(link));
    }

    @Test
    public void upCellSendsTheNextGearAndWraps() throws Exception {
        Activity activity = started();
        for (int i = 0; i < 4; i++) {
            touch(activity, UP);
        }
        touch(activity, UP, UP); // held and moved on the cell
        touch(activity, TOP_LEFT);
        touch(activity, UP);
        // Four taps step 2 to 5; the fifth wraps to 1 and only its down advances, so the
        // held-and-moved tap sends 1 three times, TOP_LEFT repeats 1 twice, and the next UP goes
        // on to 2.
        assertEquals("2\n2\n3\n3\n4\n4\n5\n5\n1\n1\n1\n1\n1\n2\n2\n", received(link));
    }

    @Test
    public void temperatureSplitAcrossReadsShowsAtTheNextRedraw() throws Exception {
        Activity activity = started();
        carSends(link, "23.");
        carSends(link, "5\n");
        touch(activity, STOP);
        // Only the whole line, joined across the two reads, shows up, and only once a touch makes
        // the view redraw.
        assertEquals("Temperatura: 23.5°C", frame(activity).get(0));
        carSends(link, "19.0\n20.5\n");
        touch(activity, STOP);
        // With two lines in one read, the last one wins.
        assertEquals("Temperatura: 20.5°C", frame(activity).get(0));
        carSends(link, "err\n");
        carSends(link, "18.0\n");
        touch(activity, STOP);
        // A line that is not a number leaves the previous value on screen until the next good
        // line.
        assertEquals("Temperatura: 18.0°C", frame(activity).get(0));
    }

    @Test
    public void touchesOffTheCellsRepeatThePreviousCommand() throws Exception {
        Activity activity = started();
        View grid = activity.findViewById(android.R.id.content);
        touch(activity, LEFT);
        touch(activity, TOP_LEFT);
        // Two pixels above the bottom edge and well below the vertically centred grid, so it lies
        // outside every cell.
        touch(activity, grid.getWidth() / 2, grid.getHeight() - 2);
        assertEquals("l\nl\nl\nl\nl\nl\n", received(link));
    }

    @Test
    public void touchesBeforeTheLinkSendNothing() throws Exception {
        assertFalse(ConnectionManager.getInstance().write("l\n".getBytes()));

        shadowOf(link).blockConnect();
        // With connect() blocked, the inline executor would stall setup() itself, so the task goes
        // back to a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Activity activity = started();
        // Sent while the link is still connecting, so nothing reaches the car, as the final
        // assertion shows.
        touch(activity, LEFT);
        shadowOf(link).unblockConnect();
        awaitLink();
        touch(activity, RIGHT);
        assertEquals("r\nr\n", received(link));
    }

    @Test
    public void comingBackToTheAppKeepsTheLink() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.pause().stop().restart().resume();
        frame(app.get());
        carSends(link, "21.5\n");
        touch(app.get(), LEFT);
        assertEquals("Temperatura: 21.5°C", frame(app.get()).get(0));
        // Only one l per event arrives after the restart, so the resumed activity still writes
        // through the same single link.
        assertEquals("l\nl\n", received(link));
    }

    @Test
    public void withoutTheCarNoLinkIsHandedOnAndNothingIsSent() throws Exception {
        // Paired: a device whose name the phone doesn't know, and no HC-05
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:14")));
        touch(started(), LEFT);
        assertFalse(link.isConnected());

        bondedCar();
        // Closing the socket beforehand makes the app's connect attempt fail.
        link.close(); // connect() now fails, as with the car out of reach
        touch(started(), LEFT);
        assertFalse(ConnectionManager.getInstance().isAlive());
        assertEquals("", received(link));
    }

    @Test
    public void closeEndsTheLink() throws Exception {
        started();
        ConnectionManager.getInstance().close();
        assertFalse(link.isConnected());
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on owner itself, not inherited ones; a
        // renamed field throws NoSuchFieldException.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static BluetoothDevice bondedCar() {
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("98:D3:31:F5:00:01");
        shadowOf(car).setName("HC-05");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13");
        shadowOf(headset).setName("Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setBondedDevices(new LinkedHashSet<>(Arrays.asList(car, headset)));
        return car;
    }

    /** Started as Android starts it, with its first frame drawn. */
    static Activity started() {
        // setup() runs create, start, resume and the first layout, so the views have their real
        // sizes when frame() and touch() measure them.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame(activity);
        return activity;
    }

    /** Draws a frame on a canvas of the view's size, as the phone does; returns its text. */
    static List<String> frame(Activity activity) {
        // The app's own view, the single child of the content frame; it must already be laid out,
        // since a zero width or height bitmap cannot be created.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Records each string in draw order, so index 0 is the temperature line and index
                // 1 the action line.
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    /** A finger put on the centre of a cell of the 3x3 grid, which is centred vertically, moved on
     *  to the centres of the next cells and lifted. */
    static void touch(Activity activity, int[]... cells) {
        View view = activity.findViewById(android.R.id.content);
        // Cells are square, a third of the view's width; for a 300 by 500 view, slice is 100, UP
        // lands at (150, 150) and BACK at (150, 350).
        int slice = view.getWidth() / 3, x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = slice * cells[i][0] + slice / 2;
            // Row 1 sits on the vertical centre, rows 0 and 2 one slice above and below it.
            y = view.getHeight() / 2 + (cells[i][1] - 1) * slice;
            event(activity, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
        }
        // The lift repeats the last cell's position; with no cells it is sent at (0, 0).
        event(activity, MotionEvent.ACTION_UP, x, y);
    }

    static void touch(Activity activity, int x, int y) {
        event(activity, MotionEvent.ACTION_DOWN, x, y);
        event(activity, MotionEvent.ACTION_UP, x, y);
    }

    private static void event(Activity activity, int action, int x, int y) {
        int[] at = new int[2];
        // Activity.dispatchTouchEvent takes window coordinates, so the content view's offset in
        // the window is added to the view-relative point.
        activity.findViewById(android.R.id.content).getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatch has returned.
        event.recycle();
    }

    /** Waits until the app's reading thread has taken the text in. */
    static void carSends(BluetoothSocket link, String text) throws Exception {
        shadowOf(link).getInputStreamFeeder().write(text.getBytes("US-ASCII"));
        InputStream app = link.getInputStream();
        long end = SystemClock.uptimeMillis() + 5000;
        // available() reaching 0 means the reader has taken the bytes; after 5 s it gives up
        // without failing.
        while (app.available() > 0 && SystemClock.uptimeMillis() < end) {
            Thread.sleep(10);
        }
        // The bytes can be taken before the app has parsed them, so the extra pause covers that
        // step.
        Thread.sleep(200);
    }

    /** Waits until the background connection has handed the link on to its reading thread. */
    static void awaitLink() throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s and returns quietly on timeout, leaving the failure to
        // the assertions that follow.
        while (!ConnectionManager.getInstance().isAlive() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** What the car has received so far. */
    static String received(BluetoothSocket link) throws IOException {
        InputStream sink = shadowOf(link).getOutputStreamSink();
        // Reading consumes the sink, so each call returns only what was written since the previous
        // call.
        byte[] buf = new byte[sink.available()];
        sink.read(buf);
        return new String(buf, "US-ASCII");
    }
}
