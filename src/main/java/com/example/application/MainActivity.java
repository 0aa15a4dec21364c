/*
 * Launcher screen that starts and stops the stopwatch overlay service once the app may draw over
 * other apps. The layout is built in code, and the permission request is made right away in
 * onCreate and again when Start is tapped without permission. The settings screen gives no usable
 * result, so onActivityResult checks the permission again and shows a toast.
 */
package com.example.application;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    private static final int OVERLAY_PERMISSION_CODE = 1001;
    private Button startButton, stopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 创建简单的界面
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Raw pixel values, not dp, unlike the overlay service.
        layout.setPadding(50, 50, 50, 50);

        // 标题
        TextView title = new TextView(this);
        title.setText("悬浮窗秒表计时器");
        title.setTextSize(20);
        title.setTextColor(0xFF333333);
        title.setGravity(Gravity.CENTER);
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 启动按钮
        startButton = new Button(this);
        startButton.setText("启动悬浮窗秒表");
        startButton.setBackgroundColor(0xFF009688);
        startButton.setTextColor(Color.WHITE);
        startButton.setPadding(20, 30, 20, 30);
        layout.addView(startButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 停止按钮
        stopButton = new Button(this);
        stopButton.setText("停止悬浮窗秒表");
        stopButton.setBackgroundColor(0xFFFF9800);
        stopButton.setTextColor(Color.WHITE);
        stopButton.setPadding(20, 30, 20, 30);
        layout.addView(stopButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 说明文字
        TextView description = new TextView(this);
        description.setText("启动后会在屏幕上显示悬浮窗秒表\n长按悬浮窗可以拖动位置");
        description.setTextSize(14);
        description.setTextColor(0xFF666666);
        description.setGravity(Gravity.CENTER);
        layout.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);

        // 检查悬浮窗权限
        requestOverlayPermission();

        // 设置按钮点击事件
        startButton.setOnClickListener(new StartClickListener());
        stopButton.setOnClickListener(new StopClickListener());
    }

    class StartClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(android.view.View v) {
            if (hasOverlayPermission()) {
                // Starting an already running service does not run its onCreate again, so repeated
                // taps do not add a second overlay window.
                startService(new Intent(MainActivity.this, FloatTimerService.class));
                Toast.makeText(MainActivity.this, "悬浮窗秒表已启动", Toast.LENGTH_SHORT).show();
            } else {
                requestOverlayPermission();
                Toast.makeText(MainActivity.this, "请先授予悬浮窗权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class StopClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(android.view.View v) {
            // If the service is running, this leads to its onDestroy, which removes the window;
            // the toast is shown either way.
            stopService(new Intent(MainActivity.this, FloatTimerService.class));
            Toast.makeText(MainActivity.this, "悬浮窗秒表已停止", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The runtime overlay check exists only from API 23 (M); older releases have no such check, so
     * they count as allowed.
     */
    private boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }
        return true;
    }

    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasOverlayPermission()) {
            // The package: URI opens the overlay settings page for this app rather than the list
            // of all apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            try {
                // Guarded because some devices may have no activity for this settings action,
                // which would otherwise crash the screen.
                startActivityForResult(intent, OVERLAY_PERMISSION_CODE);
            } catch (Exception e) {
                Toast.makeText(this, "无法打开权限设置页面", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_CODE) {
            // Reads the permission again instead of trusting resultCode, since the settings page
            // does not report the grant through it.
            if (hasOverlayPermission()) {
                Toast.makeText(this, "悬浮窗权限已授予", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "需要悬浮窗权限才能使用", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
