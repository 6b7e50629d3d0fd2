/*
 * Hosts a local web UI in a WebView and exposes native bridges for storage, reminders, locking,
 * backup and export. onCreate either builds the WebView or, when the lock preference is set, shows
 * a cover that needs device credential confirmation before createWeb runs. The WebView serves only
 * a fixed list of asset files under a virtual https origin and cancels every navigation.
 * JavaScript calls Bridge and Mode off the UI thread; they hop over with runOnUiThread and answer
 * through callback. The locked flag gates most bridge methods, and request codes 50 to 54 route
 * activity results back to the action that started them.
 */
package app.tellezo.daily;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class MainActivity extends Activity {
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    private FrameLayout content;
    private WebView web;
    private View cover;
    private Vault vault;
    private Transfer transfer;
    private SharedPreferences prefs;
    /**
     * Both are read from JavaScript bridge threads, hence volatile; locked stays true while the
     * cover is up.
     */
    volatile boolean locked, uiReady;
    /**
     * asking blocks a second credential prompt while one is open and keeps onStop from re-covering
     * during that prompt.
     */
    private boolean asking, practice;
    private volatile boolean privateMode;
    /**
     * requestJson and requestMinute carry a reminder request across the notification permission
     * dialog to onRequestPermissionsResult.
     */
    private String requestJson;
    private int requestMinute;
    /**
     * pendingExport holds the export text between the document picker and the write;
     * exportDestination is the chosen document.
     */
    private String pendingExport;
    private Uri exportDestination;

    boolean fa() { return prefs.getBoolean("fa", true); }
    /**
     * web is rechecked inside the posted task because onDestroy may null it between the post and
     * the run.
     */
    void callback(String script) {
        var view = web;
        if (view != null) view.post(() -> { var current = web; if (current != null) current.evaluateJavascript(script, null); });
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set by Mode.toggle; a practice instance never receives the Device bridge.
        practice = getIntent().getBooleanExtra("practice", false);
        vault = new Vault(this); transfer = new Transfer(this);
        prefs = Reminder.prefs(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false);
        privateMode = prefs.getBoolean("private", false);
        // Applies the secure-window flag before any content is drawn.
        protect();
        content = new FrameLayout(this);
        content.setBackgroundColor(Color.rgb(247, 249, 246));
        setContentView(content);
        // Pads the content by the system bar, cutout and keyboard insets so the page is not drawn
        // under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            content.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        // With the lock on, the WebView is only created after a successful unlock in
        // onActivityResult.
        if (prefs.getBoolean("lock", false)) showCover();
        else createWeb();
    }

    private void createWeb() {
        // Returns early on repeat calls, since unlocking calls this again.
        if (web != null) return;
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(247, 249, 246));
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        var settings = web.getSettings();
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false);
        // With network loads blocked, the page can only get what shouldInterceptRequest serves.
        settings.setBlockNetworkLoads(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false); settings.setTextZoom(100);
        CookieManager.getInstance().setAcceptCookie(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                var url = request.getUrl().toString();
                if (url.startsWith(ORIGIN)) {
                    // The name is everything after the origin, so a subfolder path or a query such
                    // as "index.html?x" matches no case and gets the 404.
                    var name = url.substring(ORIGIN.length());
                    var type = switch (name) {
                        case "index.html" -> "text/html";
                        case "planner.js", "demo.js", "backup.js", "coach.js", "icons.js", "elapsed.js", "calendar.js", "learn.js", "rewards.js", "reminders.js", "insights.js", "care.js", "model.js", "relief.js", "policy.js", "guide.js", "app.js" -> "text/javascript";
                        case "daily.css", "reminders.css", "calendar.css", "look.css", "insights.css", "learn.css", "rewards.css", "care.css", "coach.css", "relief.css", "guide.css", "app.css" -> "text/css";
                        case "Vazirmatn.woff2" -> "font/woff2";
                        case "dawn.svg" -> "image/svg+xml";
                        default -> null;
                    };
                    if (type != null) {
                        try { return new WebResourceResponse(type,
                                type.startsWith("text/") ? "UTF-8" : null, getAssets().open(name)); }
                        catch (IOException ignored) { }
                    }
                }
                // Unknown names, other hosts and assets that fail to open all get an empty 404.
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels each navigation, so links cannot move the page off
                // index.html.
                return true;
            }
        });
        if (!practice) web.addJavascriptInterface(new Bridge(), "Device");
        web.addJavascriptInterface(new Mode(), "TellezoMode");
        content.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        web.loadUrl(ORIGIN + "index.html");
    }

    private void protect() {
        // The flag is also forced below API 33, where setRecentsScreenshotEnabled is not available
        // to hide the recents preview.
        if (privateMode || prefs.getBoolean("lock", false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void showCover() {
        // locked is set before the early return so bridge calls stop even if the cover already
        // exists.
        locked = true;
        if (cover != null) return;
        var box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER); box.setBackgroundColor(Color.rgb(247, 249, 246));
        var open = new Button(this);
        open.setText(fa() ? "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062f\u0648\u062f \u0628\u0627\u0645\u0627" : "Unlock DoodBama");
        // Request code 50 means unlock; its result reveals the WebView.
        open.setOnClickListener(view -> authenticate(50)); box.addView(open);
        var note = new TextView(this);
        note.setText(fa() ? "در خطر فوری با اورژانس محل تماس بگیر." : "In immediate danger, call local emergency services.");
        note.setPadding(26, 42, 26, 22); note.setGravity(Gravity.CENTER); box.addView(note);
        var call = new Button(this);
        call.setText(fa() ? "اورژانس ایران ۱۱۵" : "Iran ambulance 115");
        call.setOnClickListener(view -> dial("115")); box.addView(call);
        cover = box; content.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (web != null) web.setVisibility(View.INVISIBLE);
    }

    private void authenticate(int request) {
        if (asking) return;
        // createConfirmDeviceCredentialIntent gives null when no secure screen lock is set,
        // handled just below.
        var intent = getSystemService(KeyguardManager.class)
                .createConfirmDeviceCredentialIntent(fa() ? "\u062f\u0648\u062f \u0628\u0627\u0645\u0627" : "DoodBama", null);
        if (intent == null) { Toast.makeText(this,
                fa() ? "ابتدا قفل دستگاه را تنظیم کن" : "Set a device screen lock first",
                Toast.LENGTH_LONG).show(); return; }
        asking = true;
        // asking is reset when the launch fails so the button can try again.
        try { startActivityForResult(intent, request); } catch (Exception ignored) { asking = false; }
    }

    @Override public void onStop() {
        transfer.stop();
        // Re-covers on leaving, except while the credential prompt itself is what stopped this
        // activity.
        if (prefs.getBoolean("lock", false) && !asking) showCover();
        super.onStop();
    }
    @Override public void onResume() {
        super.onResume(); transfer.resume();
        if (!locked) callback("window.wake && wake()");
    }
    @Override public void onBackPressed() {
        // goBack returns "true" when the page handled it; otherwise a practice instance closes and
        // the main one moves to the background.
        if (!locked && web != null) web.evaluateJavascript("window.goBack && goBack()",
                result -> { if (!"true".equals(result)) { if (practice) finish(); else moveTaskToBack(true); } });
        else moveTaskToBack(true);
    }
    @Override public void onDestroy() {
        if (web != null) { content.removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }
    private void dial(String number) {
        // Accepts an optional plus then 3 to 15 digits; ACTION_DIAL only opens the dialer with the
        // number filled in.
        if (number == null || !number.matches("[+]?[0-9]{3,15}")) return;
        try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))); }
        catch (Exception ignored) {
            Toast.makeText(this, fa() ? "شماره‌گیر در دسترس نیست" : "Dialer unavailable", Toast.LENGTH_LONG).show();
        }
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Code 52 is the notification permission; a denial passes -1, which clears the reminder
        // and reports false.
        if (code == 52) applyReminder(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                ? requestMinute : -1, true);
    }
    private void applyReminder(int minute, boolean report) {
        if (!Reminder.allowed(this)) minute = -1;
        // The stored JSON is used at most once, then cleared.
        var json = requestJson; requestJson = null;
        // Example: minute 480 with JSON calls setAdvanced and reports false if it fails; minute -1
        // has report false, so it reports true.
        var applied = minute < 0 || json == null ? minute : Reminder.setAdvanced(this, minute, fa(), json)
                ? minute : -1;
        // A negative minute clears the reminder
        if (minute < 0 || json == null) Reminder.set(this, minute, fa());
        callback("window.nativeResult && nativeResult('alarm',"
                + (!report || applied >= 0) + ")");
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        boolean approved = result == RESULT_OK;
        // Transfer sees every result first; codes 50, 51 and 54 are credential prompts.
        transfer.handle(request, approved, data);
        if (request == 50 || request == 51 || request == 54) {
            asking = false;
            if (approved && request == 50) {
                locked = false;
                if (cover != null) { content.removeView(cover); cover = null; }
                // After unlock, the page is built or shown, transfer resumes and any export
                // deferred while locked is written.
                createWeb(); web.setVisibility(View.VISIBLE); transfer.resume();
                finishExport();
                callback("window.wake && wake()");
            }
            else if (request != 50) {
                // 51 turns the lock on and 54 off, only when approved; protect then recomputes the
                // secure flag.
                if (approved) prefs.edit().putBoolean("lock", request == 51).apply();
                protect(); callback("window.nativeResult && nativeResult('lock'," + approved + ")");
            }
        }
        if (request == 53) {
            var target = approved && data != null ? data.getData() : null;
            // Only a content URI from the picker is accepted as the destination.
            if (pendingExport != null && target != null &&
                    "content".equals(target.getScheme())) { exportDestination = target; finishExport(); }
            else { pendingExport = null; exportDestination = null;
                callback("window.nativeResult && nativeResult('export',false)"); }
        }
    }
    private void finishExport() {
        // While locked the export waits; the unlock path calls this again.
        if (locked || pendingExport == null || exportDestination == null) return;
        var text = pendingExport; var target = exportDestination;
        // Both fields are cleared before the thread starts so a second call cannot write the same
        // export twice.
        pendingExport = null; exportDestination = null;
        new Thread(() -> {
            boolean ok = false;
            // Mode "wt" truncates an existing document before writing.
            try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
                // locked is checked again on the worker thread in case the cover went up after the
                // thread started.
                if (!locked) { output.write(text.getBytes(StandardCharsets.UTF_8));
                    output.flush(); ok = true; }
            } catch (Exception ignored) { }
            callback("window.nativeResult && nativeResult('export'," + ok + ")");
        }, "TellezoExport").start();
    }

    public final class Mode {
        @JavascriptInterface public boolean practice() { return practice; }
        @JavascriptInterface public void toggle() {
            if (locked) return;
            runOnUiThread(() -> {
                // Checked again on the UI thread because the lock can engage between the two
                // checks.
                if (locked) return;
                if (practice) finish();
                else startActivity(new Intent(MainActivity.this, MainActivity.class)
                        .putExtra("practice", true));
            });
        }
        @JavascriptInterface public void ready() {
            // Marks the page as loaded and resumes any pending transfer.
            uiReady = true; runOnUiThread(() -> transfer.resume());
            if (!practice && !locked) {
                // A "tool" extra of 1 or 2 opens that tool; it is ignored in practice mode or
                // while locked.
                int action = getIntent().getIntExtra("tool", 0);
                if (action == 1 || action == 2) callback("openTool(" + action + ")");
            }
            Log.i("TellezoStatus", practice ? "Sample UI ready" : "Local state loaded and rendered");
        }
    }

    public final class Bridge {
        /**
         * The last value read or written; write and backup refuse when the store no longer equals
         * it, so changes made elsewhere are not overwritten.
         */
        private String loaded;
        @JavascriptInterface public String read() {
            if (locked) return "ERROR";
            // Locking on Vault.class serializes store access across every bridge instance in the
            // process.
            synchronized (Vault.class) {
                var value = vault.read();
                // The "ERROR" result leaves loaded null, which blocks write and allows recover.
                loaded = "ERROR".equals(value) ? null : value;
                return value;
            }
        }
        @JavascriptInterface public boolean write(String data) {
            synchronized (Vault.class) {
                if (locked || loaded == null || !loaded.equals(vault.read()) || !vault.write(data))
                    return false;
                loaded = data;
                return true;
            }
        }
        @JavascriptInterface public boolean recover(String fresh) {
            synchronized (Vault.class) {
                // Recovery runs only when nothing is loaded and the store is unreadable; the old
                // data is preserved before fresh replaces it.
                if (locked || loaded != null || !"ERROR".equals(vault.read()) ||
                        !vault.preserveForRecovery() || !vault.write(fresh)) return false;
                loaded = fresh; return true;
            }
        }
        @JavascriptInterface public void language(boolean farsi) {
            // Skips unchanged values; the widget is refreshed on the UI thread after the language
            // changes.
            if (locked || farsi == fa()) return;
            prefs.edit().putBoolean("fa", farsi).apply();
            runOnUiThread(() -> QuickWidget.update(MainActivity.this));
        }
        @JavascriptInterface public void dialNumber(String number) {
            if (!locked) runOnUiThread(() -> dial(number));
        }
        @JavascriptInterface public boolean isPrivate() { return privateMode; }
        @JavascriptInterface public void privacy(boolean enabled) {
            if (locked) return;
            privateMode = enabled; prefs.edit().putBoolean("private", enabled).apply();
            // Window flags are changed on the UI thread.
            runOnUiThread(MainActivity.this::protect);
        }
        @JavascriptInterface public boolean hasLock() {
            return prefs.getBoolean("lock", false);
        }
        @JavascriptInterface public void toggleLock() {
            // With the lock on, 54 asks to turn it off; otherwise 51 asks to turn it on.
            if (!locked) runOnUiThread(() -> authenticate(hasLock() ? 54 : 51));
        }
        @JavascriptInterface public int alarm() {
            // -1 means no reminder, either unset or not allowed.
            return Reminder.allowed(MainActivity.this) ? prefs.getInt("minute", -1) : -1;
        }
        @JavascriptInterface public String reminderSettings() {
            return locked ? "" : Reminder.settings(MainActivity.this);
        }
        @JavascriptInterface public void remind(int minute) { remindAdvanced(minute, null); }
        @JavascriptInterface public void remindAdvanced(int minute, String json) {
            // Minutes run 0 to 1439 within a day; -1 clears the reminder.
            if (locked || minute < -1 || minute >= 1440) return;
            runOnUiThread(() -> {
                requestJson = json;
                // On API 33 and up, setting a reminder first asks for the notification permission;
                // clearing never asks.
                if (minute >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestMinute = minute;
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 52);
                } else applyReminder(minute, minute >= 0);
            });
        }
        @JavascriptInterface public void backup() {
            synchronized (Vault.class) {
                // A backup is refused if nothing non-empty is loaded or the store changed since
                // the last read or write.
                if (locked || loaded == null || loaded.isEmpty() || !loaded.equals(vault.read())) {
                    callback("transferResult('failed')"); return;
                }
                var snapshot = loaded;
                runOnUiThread(() -> transfer.start(snapshot));
            }
        }
        @JavascriptInterface public void restore() {
            // A null snapshot asks transfer to restore instead of back up.
            if (!locked) runOnUiThread(() -> transfer.start(null));
        }
        @JavascriptInterface public String consumeImport() { return transfer.take(); }
        @JavascriptInterface public void exportData(String exportJson) {
            // Exports over 18,000,000 characters are dropped without any reply.
            if (locked || exportJson == null || exportJson.length() > 18_000_000) return;
            runOnUiThread(() -> {
                pendingExport = exportJson;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "doodbama-export.json");
                try { startActivityForResult(intent, 53); }
                catch (Exception ignored) {
                    pendingExport = null; callback("nativeResult('export',false)");
                }
            });
        }
        @JavascriptInterface public void night(boolean on) {
            runOnUiThread(() -> {
                var color = on ? Color.rgb(16, 28, 30) : Color.rgb(247, 249, 246);
                content.setBackgroundColor(color);
                if (web != null) web.setBackgroundColor(color);
                getWindow().setStatusBarColor(color); getWindow().setNavigationBarColor(color);
                // Light bar flags are set only by day, giving dark icons on the light background.
                getWindow().getDecorView().setSystemUiVisibility(on ? 0
                        : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            });
        }
    }
}
