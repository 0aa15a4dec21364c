/*
 * Drives the floating stopwatch overlay under Robolectric: before each test the service is created
 * through MainActivityTest.startStopwatch, and the one overlay window it added is found, with its
 * time text and three buttons taken by child position. Timing tests sleep in real time and then
 * idle the main looper, because the shown total follows the wall clock while the ticks that redraw
 * it are posted to the looper. The tests cover start, pause, tapping the time, reset, close and
 * drag, including clamping the window to the screen.
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatTimerServiceTest {
    private ServiceController<? extends Service> controller;
    private WindowManager windowManager;
    private ViewGroup overlay;
    private TextView time;
    private TextView startPause, reset, close;

    @Before
    public void startStopwatch() throws Exception {
        // Only the service's onCreate has run here, so the overlay must already exist once
        // creation returns.
        controller = MainActivityTest.startStopwatch();
        windowManager = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = windows();
        // Exactly one overlay window is expected, so index 0 is the stopwatch overlay.
        assertEquals(1, windows.size());
        overlay = (ViewGroup) windows.get(0);
        // Child 0 is the time text and child 1 is the button row holding start/pause, reset and
        // close in that order; reordering the layout breaks these casts.
        time = (TextView) overlay.getChildAt(0);
        ViewGroup buttons = (ViewGroup) overlay.getChildAt(1);
        startPause = (TextView) buttons.getChildAt(0);
        reset = (TextView) buttons.getChildAt(1);
        close = (TextView) buttons.getChildAt(2);
    }

    /** The overlay windows that the window manager holds, beside MainActivity's own window. */
    private List<View> windows() {
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        // Launching MainActivity also puts the activity's own window in the shadow window manager,
        // so only TYPE_APPLICATION_OVERLAY windows are kept.
        return shadow.getViews().stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams())
                .type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    /** Lets real time pass, then runs the ticks that fell due on the main looper. */
    private static void tick() throws InterruptedException {
        // The sleep moves the real clock that the total follows, and idleFor moves the looper
        // clock by the same 60 ms so that posted ticks fall due and run.
        Thread.sleep(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    /**
     * The background must be a ColorDrawable, or the cast throws before the color is compared.
     */
    private void assertButton(String text, int color) {
        assertEquals(text, startPause.getText().toString());
        assertEquals(color, ((ColorDrawable) startPause.getBackground()).getColor());
    }

    private WindowManager.LayoutParams touch(int action, float x, float y) {
        // The event has down time 0, event time 0 and meta state 0, and it goes to the overlay
        // root, which must move the window itself; the returned params show the position after
        // handling.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }

    @Test
    public void createAddsOverlayWindow() {
        assertEquals("00:00.00", time.getText().toString());
        assertEquals("▶", startPause.getText().toString());
        assertEquals("↺", reset.getText().toString());
        assertEquals("×", close.getText().toString());
        float density = overlay.getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // Both offsets are dp values cut down to whole pixels, so density 1.5 gives x 12 and y
        // 120.
        assertEquals((int) (8 * density), p.x);
        assertEquals((int) (80 * density), p.y);
    }

    @Test
    public void startCountsAndPauseFreezes() throws Exception {
        startPause.performClick();
        tick();
        assertNotEquals("00:00.00", time.getText().toString());
        assertButton("⏸", 0xFFFF9800);

        startPause.performClick();
        assertButton("▶", 0xFF4CAF50);
        // The text is captured after pausing, so the next tick must leave it unchanged.
        String paused = time.getText().toString();
        tick();
        assertEquals(paused, time.getText().toString());
    }

    @Test
    public void tapOnTimeTogglesAndRestartGoesOnFromPausedTotal() throws Exception {
        // Tapping the time acts like the start/pause button.
        time.performClick();
        assertButton("⏸", 0xFFFF9800);
        Thread.sleep(60); // the pause comes before the first tick
        time.performClick();
        assertButton("▶", 0xFF4CAF50);

        time.performClick();
        // idle() runs only tasks already due and leaves the looper clock where it is, so any
        // growth comes from real time.
        shadowOf(Looper.getMainLooper()).idle();
        // Restarting adds to the paused total, so at least the 60 ms slept before the pause shows.
        // A plain string compare is enough because the mm:ss.cc format has fixed width.
        assertTrue(time.getText().toString().compareTo("00:00.06") >= 0);
    }

    @Test
    public void resetWhileRunningZeroesAndStopsTicking() throws Exception {
        startPause.performClick();
        tick();
        reset.performClick();
        assertEquals("00:00.00", time.getText().toString());
        assertButton("▶", 0xFF4CAF50);
        // A tick after reset must leave zero, so the reset must also stop further ticking.
        tick();
        assertEquals("00:00.00", time.getText().toString());
    }

    @Test
    public void closeStopsServiceAndRemovesOverlay() {
        close.performClick();
        // The shadow records stopSelf. destroy() then runs onDestroy, which must remove the
        // overlay window.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void dragMovesWindowBySameOffset() {
        WindowManager.LayoutParams start = touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The values are copied now, because the next touch may hand back the same params object
        // changed in place.
        int x = start.x, y = start.y;
        // The finger moves by (30, 50) from (100, 200), and the window must shift by exactly that.
        WindowManager.LayoutParams moved = touch(MotionEvent.ACTION_MOVE, 130, 250);
        assertEquals(x + 30, moved.x);
        assertEquals(y + 50, moved.y);
    }

    @Test
    public void dragStaysInsideScreen() {
        DisplayMetrics screen = overlay.getResources().getDisplayMetrics();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        WindowManager.LayoutParams p = touch(MotionEvent.ACTION_MOVE, 100000, 100000);
        // A far move clamps to the screen size minus the overlay's measured size, so the overlay
        // must have been measured when it was added.
        assertEquals(screen.widthPixels - overlay.getMeasuredWidth(), p.x);
        assertEquals(screen.heightPixels - overlay.getMeasuredHeight(), p.y);
        // A far negative move clamps to the top-left corner at (0, 0).
        p = touch(MotionEvent.ACTION_MOVE, -100000, -100000);
        assertEquals(0, p.x);
        assertEquals(0, p.y);
    }
}
