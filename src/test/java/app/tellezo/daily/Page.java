package app.tellezo.daily;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: starts MainActivity as the launcher does and reaches its page and bridges. */
final class Page {
    private Page() { }

    static Intent launcher() {
        var context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** A GET of url as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebView web(MainActivity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        var root = (FrameLayout) content.getChildAt(0);
        return root.getChildAt(0) instanceof WebView view ? view : null;
    }

    static MainActivity.Bridge device(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("Device");
    }

    static MainActivity.Mode mode(MainActivity activity) {
        return (MainActivity.Mode) shadowOf(web(activity)).getJavascriptInterface("TellezoMode");
    }

    /** The last script the app ran on its page, once the main looper has run what was posted. */
    static String script(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    /** Waits for a worker thread of the app to post a script other than the one before. */
    static String awaitScript(MainActivity activity, String before) throws InterruptedException {
        for (int i = 0; i < 600 && java.util.Objects.equals(before, script(activity)); i++) Thread.sleep(50);
        return script(activity);
    }
}
