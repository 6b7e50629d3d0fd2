/*
 * Robolectric tests that drive MainActivity through the same entry points the page and the home
 * screen use: the launcher intent, the Device and TellezoMode bridges, widget buttons and activity
 * results. Each test launches its own activity through Page. It then answers whatever the activity
 * started (an unlock prompt, a permission request, a document picker) with the activity's shadow.
 * Finally it checks the window, the stored preferences or the last script run on the WebView.
 * Request codes 50, 52 and 53 are the ones these tests expect, apart from Transfer's 60 and 61.
 * Scripts posted to the main looper are only seen once Page.script has idled it.
 */
package app.tellezo.daily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page is not fetched by the WebView here: the test calls the client's
     * shouldInterceptRequest itself, as the WebView would, first for the URL the activity loaded
     * and then for a file that does not exist.
     */
    @Test public void startsWithThePageServedAndBothBridges() throws Exception {
        var activity = Page.launch(Page.launcher());
        var web = Page.web(activity);
        var client = shadowOf(web).getWebViewClient();
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());
        var page = client.shouldInterceptRequest(web, Page.request(shadowOf(web).getLastLoadedUrl()));
        assertEquals("text/html", page.getMimeType());
        // The served page must reference app.js, the script that Launcher also fetches beside
        // index.html.
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("app.js"));
        // An unknown name on the same host gets a response object with status 404, so
        // getStatusCode is read instead of expecting null.
        assertEquals(404, client.shouldInterceptRequest(web, Page.request("https://appassets.androidplatform.net/x.js")).getStatusCode());
        assertNotNull(Page.device(activity));
        assertNotNull(Page.mode(activity));
    }

    /**
     * With the lock preference on and a secure keyguard, the activity starts covered, with no
     * WebView in its root. The unlock button starts the prompt with request code 50, and RESULT_OK
     * for it clears locked.
     */
    @Test public void lockShowsTheCoverUntilUnlocked() {
        Reminder.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("lock", true).commit();
        // Both conditions are set before launching so the activity sees them from its first start.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        var activity = Page.launch(Page.launcher());
        assertNull(Page.web(activity));
        assertTrue(activity.locked);
        // The content view's first child is the app's own frame; while locked, the frame's first
        // child is the cover and the cover's first child is the unlock button.
        var content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        var cover = (ViewGroup) content.getChildAt(0);
        ((Button) cover.getChildAt(0)).performClick();
        var prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, prompt.requestCode);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        // After unlocking, the WebView is visible and the cover has been removed, leaving the
        // frame with one child.
        assertFalse(activity.locked);
        assertEquals(View.VISIBLE, Page.web(activity).getVisibility());
        assertEquals(1, content.getChildCount());
    }

    /**
     * A widget already placed on the home screen is relabelled as soon as the page calls
     * language(false); the call must also store false under the fa preference, whose default here
     * is true.
     */
    @Test public void languageRelabelsAPlacedWidget() {
        var context = RuntimeEnvironment.getApplication();
        var widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget places a widget with the given layout, and getViewFor returns its view as
        // last rendered, so the later read sees labels pushed after launch.
        int id = widgets.createWidget(QuickWidget.class, R.layout.quick_widget);
        assertEquals("مکث", ((TextView) widgets.getViewFor(id).findViewById(R.id.pause)).getText().toString());
        var activity = Page.launch(Page.launcher());
        Page.device(activity).language(false);
        assertFalse(Reminder.prefs(context).getBoolean("fa", true));
        assertEquals("Pause", ((TextView) widgets.getViewFor(id).findViewById(R.id.pause)).getText().toString());
    }

    /**
     * Each widget button starts MainActivity with a tool extra equal to its index in buttons:
     * open_app 0, pause 1, write 2.
     */
    @Test public void widgetButtonsOpenTheirTools() {
        var context = RuntimeEnvironment.getApplication();
        var widgets = shadowOf(AppWidgetManager.getInstance(context));
        var view = widgets.getViewFor(widgets.createWidget(QuickWidget.class, R.layout.quick_widget));
        int[] buttons = { R.id.open_app, R.id.pause, R.id.write };
        Intent pause = null;
        for (int i = 0; i < 3; i++) {
            view.findViewById(buttons[i]).performClick();
            var started = shadowOf(context).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            // The default of -1 makes a missing extra fail the check instead of passing for tool
            // 0.
            assertEquals(i, started.getIntExtra("tool", -1));
            if (i == 1) pause = started;
        }
        // The pause intent carries tool 1; once the page reports ready, the last script run on it
        // is openTool(1).
        var activity = Page.launch(pause);
        Page.mode(activity).ready();
        assertEquals("openTool(1)", Page.script(activity));
    }

    /**
     * remind(480) asks for a permission with request code 52 when notifications are not allowed.
     * 480 is the minute of the day, 08:00. The answer reaches the activity through
     * onRequestPermissionsResult.
     */
    @Test public void remindSchedulesAndReadsBackOrReportsADenial() {
        var context = RuntimeEnvironment.getApplication();
        var activity = Page.launch(Page.launcher());
        Page.device(activity).remind(480);
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(52, asked.requestCode);
        // Answers the request as the system would, with the same permission list and a denial.
        activity.onRequestPermissionsResult(52, asked.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_DENIED });
        // A denial is reported to the page as a false alarm result, and alarm() then reads -1.
        assertEquals("window.nativeResult && nativeResult('alarm',false)", Page.script(activity));
        assertEquals(-1, Page.device(activity).alarm());

        // With the permission granted up front, the same call reports success, alarm() reads back
        // 480 and an alarm is scheduled.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Page.device(activity).remind(480);
        assertEquals("window.nativeResult && nativeResult('alarm',true)", Page.script(activity));
        assertEquals(480, Page.device(activity).alarm());
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    /**
     * FLAG_SECURE is clear at launch and set on the window once privacy(true) is called; isPrivate
     * reads the setting back.
     */
    @Test public void privacySecuresTheWindow() {
        var activity = Page.launch(Page.launcher());
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);
        Page.device(activity).privacy(true);
        assertTrue(Page.device(activity).isPrivate());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * exportData opens a document picker with request code 53, and the text is written to the
     * picked document after the result arrives.
     */
    @Test public void exportWritesToThePickedDocument() throws Exception {
        var activity = Page.launch(Page.launcher());
        var target = Uri.parse("content://documents/export.json");
        var written = new ByteArrayOutputStream();
        // The resolver's shadow hands this buffer out as the output stream for target, so the
        // bytes written can be compared afterwards.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        Page.device(activity).exportData("{\"notes\":[]}");
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(53, picker.requestCode);
        // The result script is posted from off the main thread, so awaitScript polls until the
        // last script differs from this one.
        var before = Page.script(activity);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("window.nativeResult && nativeResult('export',true)", Page.awaitScript(activity, before));
        assertEquals("{\"notes\":[]}", written.toString(StandardCharsets.UTF_8));
    }

    /**
     * Toggling the mode starts a second MainActivity in practice mode. That activity exposes
     * TellezoMode but not Device. Toggling again there finishes it.
     */
    @Test public void practiceModeIsASecondActivityWithoutDevice() {
        var activity = Page.launch(Page.launcher());
        Page.mode(activity).toggle();
        var started = shadowOf(activity).getNextStartedActivity();
        var practice = Page.launch(started);
        assertTrue(Page.mode(practice).practice());
        assertNull(Page.device(practice));
        Page.mode(practice).toggle();
        assertTrue(practice.isFinishing());
    }

    /**
     * Only a plain number is handed to the dialer, as a tel: URI. A string with other characters,
     * here a semicolon, a space and letters, starts no activity at all.
     */
    @Test public void dialOpensTheDialerOnlyForANumber() {
        var activity = Page.launch(Page.launcher());
        Page.device(activity).dialNumber("115");
        var dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:115", dial.getData().toString());
        Page.device(activity).dialNumber("115; rm");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
