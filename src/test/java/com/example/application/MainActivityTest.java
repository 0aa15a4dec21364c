/*
 * Checks MainActivity's screen, its overlay permission handling and its start and stop buttons,
 * watching toasts and the intents it sends. It also offers helpers that FloatTimerServiceTest
 * reuses. launch() starts whatever activity the manifest declares as the launcher, and screen()
 * returns the root of the layout that activity set. startStopwatch() grants the permission,
 * presses start and creates the service from the intent that was sent. Children of the screen are
 * taken by index: 0 is the title, 1 start, 2 stop and 3 the hint. Tests that grant no permission
 * see the activity ask for it at launch.
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: the package's launch intent, resolved to its activity. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This resolves through the manifest, so the test also checks which activity is the
        // launcher; a missing launcher entry gives null and throws on the next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through creation and resume, so any permission request made
        // while starting has been recorded by the time it returns.
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    /** The views of MainActivity's screen, in the order it adds them. */
    static ViewGroup screen(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the view the activity set as its content.
        return (ViewGroup) content.getChildAt(0);
    }

    /** With the permission granted, presses start and creates the service from the intent it sent. */
    static ServiceController<? extends Service> startStopwatch() throws Exception {
        // This must come before the click; without it the start button asks for permission and no
        // service intent appears.
        ShadowSettings.setCanDrawOverlays(true);
        screen(launch()).getChildAt(1).performClick();
        // The started intent is consumed here, and the service is built from the class it names,
        // so the helper follows whatever component the activity targets.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> type =
                Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        // create() runs only onCreate, not onStartCommand.
        return Robolectric.buildService(type, started).create();
    }

    private static void assertAsksForPermission(Activity activity) {
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // The data names this app's own package.
        assertEquals("package:com.example.application", asked.intent.getDataString());
    }

    @Test
    public void launchShowsScreenAndAsksForOverlayPermission() throws Exception {
        Activity activity = launch();
        assertEquals(MainActivity.class, activity.getClass());
        ViewGroup screen = screen(activity);
        String appName = activity.getString(R.string.app_name);
        assertEquals(appName, ((TextView) screen.getChildAt(0)).getText().toString());
        assertEquals("启动悬浮窗秒表", ((Button) screen.getChildAt(1)).getText().toString());
        assertEquals("停止悬浮窗秒表", ((Button) screen.getChildAt(2)).getText().toString());
        assertEquals("启动后会在屏幕上显示悬浮窗秒表\n长按悬浮窗可以拖动位置",
                ((TextView) screen.getChildAt(3)).getText().toString());

        ApplicationInfo info = activity.getApplicationInfo();
        assertEquals(appName, info.loadLabel(activity.getPackageManager()).toString());
        assertEquals(R.drawable.ic_launcher, info.icon);
        assertEquals(R.style.AppTheme, info.theme);
        assertEquals(0xFF009688, activity.getColor(R.color.colorPrimary));
        assertAsksForPermission(activity);
    }

    @Test
    public void startButtonStartsServiceWhenPermitted() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = launch();
        // When the permission is already granted, launching requests nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        screen(activity).getChildAt(1).performClick();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FloatTimerService.class.getName(), started.getComponent().getClassName());
        assertEquals("悬浮窗秒表已启动", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startButtonWithoutPermissionAsksAgainAndStartsNothing() throws Exception {
        Activity activity = launch();
        // The request made at launch is consumed first, so assertAsksForPermission sees only the
        // one the click causes.
        shadowOf(activity).getNextStartedActivityForResult();
        screen(activity).getChildAt(1).performClick();

        // Without the permission, the click sends no service intent at all.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertAsksForPermission(activity);
        assertEquals("请先授予悬浮窗权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopButtonStopsService() throws Exception {
        Activity activity = launch();
        screen(activity).getChildAt(2).performClick();

        // Stop is pressed with no service started, yet the stop intent is still recorded and the
        // toast is still shown.
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(FloatTimerService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("悬浮窗秒表已停止", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningFromPermissionScreenTellsWhetherGranted() throws Exception {
        Activity activity = launch();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The first reply is a cancel with the permission still refused, and it gives the denial
        // toast.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("需要悬浮窗权限才能使用", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        // Between the two replies both the permission setting and the result code change, so
        // either one could decide which toast appears.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals("悬浮窗权限已授予", ShadowToast.getTextOfLatestToast());
    }
}
