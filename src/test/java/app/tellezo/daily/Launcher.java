package app.tellezo.daily;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README), not a test: Robolectric stands in for the Android host. It
 * starts MainActivity from the launcher intent, fetches the page through the WebView's own client
 * as the WebView would, shows the bridges the page gets, calls TellezoMode.ready() as the page
 * does once it is drawn, and prints what the app logs. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        var activity = Page.launch(Page.launcher());
        var web = Page.web(activity);
        var client = shadowOf(web).getWebViewClient();
        var url = shadowOf(web).getLastLoadedUrl();
        for (var name : new String[]{ url, url.replace("index.html", "app.js") }) {
            var response = client.shouldInterceptRequest(web, Page.request(name));
            var body = response.getData().readAllBytes();
            System.out.println("GET " + name + " -> " + response.getMimeType() + ", " + body.length + " bytes");
            if (name.equals(url)) System.out.println(new String(body, StandardCharsets.UTF_8));
        }
        System.out.println("Bridges: Device " + (Page.device(activity) != null ? "added" : "absent")
                + ", TellezoMode " + (Page.mode(activity) != null ? "added" : "absent"));
        Page.mode(activity).ready();
        shadowOf(Looper.getMainLooper()).idle();
        for (var entry : ShadowLog.getLogs()) {
            if (entry.tag.startsWith("Tellezo")) System.out.println("Log " + entry.tag + ": " + entry.msg);
        }
    }
}
