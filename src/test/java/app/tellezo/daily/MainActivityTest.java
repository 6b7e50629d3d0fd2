package app.tellezo.daily;

import static org.junit.Assert.*;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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

    @Test public void startsWithThePageServedAndBothBridges() throws Exception {
        var activity = Page.launch(Page.launcher());
        var web = Page.web(activity);
        var client = org.robolectric.Shadows.shadowOf(web).getWebViewClient();
        assertEquals("https://appassets.androidplatform.net/index.html", org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        var page = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<!doctype html>"));
        assertEquals(404, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/x.js")).getStatusCode());
        assertNotNull(Page.device(activity));
        assertNotNull(Page.mode(activity));
    }
}
