/*
 * Shows a draggable stopwatch in a system overlay window that sits above other apps, built
 * entirely in code instead of from layout resources. onCreate builds the view, adds it with
 * overlay window params, attaches the drag listener and zeroes the timer. The click listeners, the
 * drag listener and the timer runnable are inner classes that share the service's fields: the
 * timing fields, the running flag and the one LayoutParams object that dragging edits. The
 * stopwatch keeps counting only while the service lives, and onDestroy removes the window and
 * stops the ticking.
 */
package com.example.application;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatTimerService extends Service {
    private WindowManager windowManager;
    private View floatView;
    private WindowManager.LayoutParams params;

    private TextView timeText;
    private Button startPauseBtn, resetBtn, closeBtn;

    /**
     * Built when the service is created, so it posts to the main thread's looper, where touching
     * the views is allowed.
     */
    private Handler handler = new Handler();
    private Runnable timerRunnable;
    private boolean isRunning = false;
    /**
     * startTime marks when the current run began, and lastPauseTime holds the total of all earlier
     * runs; the shown time is the two combined.
     */
    private long startTime = 0;
    private long elapsedTime = 0;
    private long lastPauseTime = 0;

    /**
     * Window position and raw finger position captured on ACTION_DOWN, so each move is applied
     * relative to where the drag began.
     */
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The order matters: the view and its fields must exist before addView, setupDragListener
        // and initTimer use them; any failure stops the service instead of leaving it half set up.
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            createMinimalFloatView();
            params = createWindowParams();
            if (windowManager != null && floatView != null) windowManager.addView(floatView, params);
            setupDragListener();
            initTimer();
        } catch (Exception e) { e.printStackTrace(); stopSelf(); }
    }

    private void createMinimalFloatView() {
        // 创建紧凑的秒表布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0x55000000); // 半透明黑色
        layout.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        // Keeps the panel at least 110dp wide, so the time text does not change the window's width
        // as digits change.
        layout.setMinimumWidth(dpToPx(110));

        // 计时器显示
        timeText = new TextView(this);
        timeText.setText("00:00.00");
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(16);
        timeText.setGravity(Gravity.CENTER);
        timeText.setPadding(0, dpToPx(2), 0, dpToPx(4));
        timeText.setShadowLayer(3,1,1, 0x80000000);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeParams.bottomMargin = dpToPx(4);
        layout.addView(timeText, timeParams);

        // 按钮区域
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 播放/暂停按钮
        startPauseBtn = createIconButton("▶", 0xFF4CAF50);
        buttonLayout.addView(startPauseBtn);

        // 重置按钮
        resetBtn = createIconButton("↺", 0xFF2196F3);
        buttonLayout.addView(resetBtn);

        // 关闭按钮
        closeBtn = createIconButton("×", 0xFFF44336);
        buttonLayout.addView(closeBtn);

        layout.addView(buttonLayout, buttonLayoutParams);
        floatView = layout;
        setupClickListeners();
    }

    private Button createIconButton(String text, int bgColor) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(12);
        btn.setBackgroundColor(bgColor);
        btn.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
        btn.setMinWidth(0);
        btn.setMinHeight(0);

        // Fixed 28dp squares; clearing the minimum width and height above lets the small glyph
        // buttons actually shrink to that size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28));
        params.setMargins(dpToPx(2), 0, dpToPx(2), 0);
        btn.setLayoutParams(params);

        return btn;
    }

    private WindowManager.LayoutParams createWindowParams() {
        // TYPE_APPLICATION_OVERLAY is the overlay type required from Android O onward; older
        // releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain pixel offsets from the screen corner, which the
        // drag and clamp arithmetic depend on.
        p.gravity = Gravity.LEFT | Gravity.TOP;
        p.x = dpToPx(8); p.y = dpToPx(80);
        return p;
    }

    private void setupClickListeners() {
        startPauseBtn.setOnClickListener(new StartPauseClickListener());
        resetBtn.setOnClickListener(new ResetClickListener());
        closeBtn.setOnClickListener(new CloseClickListener());
        timeText.setOnClickListener(new TimeTextClickListener());
    }

    private void setupDragListener() {
        floatView.setOnTouchListener(new DragTouchListener());
    }

    /**
     * Clamps the window so it stays fully on screen; e.g. width 1080, view 300, x 900 gives
     * min(900, 780) = 780; a view wider than the screen gives a negative limit, which max then
     * raises to 0.
     */
    private void keepWithinScreenBounds(WindowManager.LayoutParams p) {
        int sw = getResources().getDisplayMetrics().widthPixels, sh = getResources().getDisplayMetrics().heightPixels;
        floatView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int vw = floatView.getMeasuredWidth(), vh = floatView.getMeasuredHeight();
        p.x = Math.max(0, Math.min(p.x, sw - vw));
        p.y = Math.max(0, Math.min(p.y, sh - vh));
    }

    private void initTimer() { timerRunnable = new TimerRunnable(); resetTimer(); }
    private void startTimer() { if (!isRunning) { isRunning = true; startTime = System.currentTimeMillis(); handler.post(timerRunnable); } }
    /**
     * Folds the current run into the total; e.g. a first run of 5000 ms leaves lastPauseTime 5000,
     * then a run from 8000 to 10000 gives 2000 + 5000 = 7000.
     */
    private void pauseTimer() { if (isRunning) { isRunning = false; elapsedTime = System.currentTimeMillis() - startTime + lastPauseTime; lastPauseTime = elapsedTime; handler.removeCallbacks(timerRunnable); } }
    /**
     * Pausing first removes any pending tick, so a queued runnable cannot redraw a stale time
     * after the reset.
     */
    private void resetTimer() { pauseTimer(); elapsedTime = 0; lastPauseTime = 0; updateTimeText(0); }

    private void updateTimeText(long elapsed) {
        // Minutes use elapsed modulo one hour, so hours are not shown; e.g. 3725430 ms gives 2
        // min, 5 s, 43 hundredths, "02:05.43".
        int m = (int)(elapsed % 3600000)/60000, s = (int)(elapsed % 60000)/1000, ms = (int)(elapsed % 1000)/10;
        timeText.setText(String.format("%02d:%02d.%02d", m, s, ms));
    }

    /**
     * Truncates rather than rounds; e.g. density 2.75 turns 6dp into 16 px.
     */
    private int dpToPx(int dp) { return (int) (dp * getResources().getDisplayMetrics().density); }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending callback ends the self-reposting tick loop.
        try { if (floatView != null && windowManager != null) windowManager.removeView(floatView); if (handler != null) handler.removeCallbacks(timerRunnable); }
        catch (Exception e) { e.printStackTrace(); }
    }
    class StartPauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Branches on the shared running flag, so the label and color follow the timer's real
            // state.
            if (isRunning) {
                pauseTimer();
                startPauseBtn.setText("▶");
                startPauseBtn.setBackgroundColor(0xFF4CAF50);
            } else {
                startTimer();
                startPauseBtn.setText("⏸");
                startPauseBtn.setBackgroundColor(0xFFFF9800);
            }
        }
    }
    class TimeTextClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // 点击时间显示区域切换启动/暂停状态
            startPauseBtn.performClick();
        }
    }
    class ResetClickListener implements View.OnClickListener {
        public void onClick(View v) {
            resetTimer();
            startPauseBtn.setText("▶");
            startPauseBtn.setBackgroundColor(0xFF4CAF50);
        }
    }
    class CloseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Stopping the service triggers onDestroy, which takes the window off screen.
            stopSelf();
        }
    }
    class DragTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent e) {
            WindowManager.LayoutParams p = params;
            switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = p.x;
                initialY = p.y;
                initialTouchX = e.getRawX();
                initialTouchY = e.getRawY();
                // Returning true on DOWN makes this view receive the MOVE events that follow.
                return true;
            case MotionEvent.ACTION_UP:
            {
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getRawX() - initialTouchX;
                float dy = e.getRawY() - initialTouchY;
                // The new position is the start position plus the total finger travel, so rounding
                // does not add up across many small moves.
                p.x = initialX + (int) dx;
                p.y = initialY + (int) dy;
                keepWithinScreenBounds(p);
                try {
                    windowManager.updateViewLayout(floatView, p);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
            }
            return false;
        }
    }
    class TimerRunnable implements Runnable {
        public void run() {
            if (isRunning) {
                long currentTime = System.currentTimeMillis();
                elapsedTime = currentTime - startTime + lastPauseTime;
                updateTimeText(elapsedTime);
                // Reposts itself every 10 ms while running; pauseTimer both clears the flag and
                // removes the pending post.
                handler.postDelayed(this, 10); // 10ms间隔
            }
        }
    }
}
