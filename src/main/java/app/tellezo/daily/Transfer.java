/*
 * Runs the encrypted backup and restore for MainActivity. start(text) lets the user pick where to
 * save a backup of text, start(null) which backup to restore; a small dialog then asks for the
 * password, and BackupCodec seals or opens off the UI thread. The page hears transferResult with
 * 'saved', 'restored', 'failed' or 'cancelled', only while it is ready and unlocked: a result that
 * comes earlier waits for resume(). A restored text waits until take() hands it over once.
 * Request codes 60 and 61 are its pickers; MainActivity keeps 50 to 54.
 */
package app.tellezo.daily;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import java.util.Arrays;

final class Transfer {
    private static final int SAVE = 60, OPEN = 61;
    private final MainActivity activity;
    /** The text to back up, until its document is picked and the password given. */
    private String snapshot;
    private Uri target;
    /** A backup read from its document, waiting for the password. */
    private byte[] envelope;
    private volatile String restored;
    /** The result word that the page has not heard yet. */
    private String pending;
    private AlertDialog dialog;

    Transfer(MainActivity activity) { this.activity = activity; }

    void start(String text) {
        snapshot = text;
        var intent = new Intent(text != null ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(text != null ? "application/octet-stream" : "*/*");
        if (text != null) intent.putExtra(Intent.EXTRA_TITLE, "doodbama-backup.bin");
        try { activity.startActivityForResult(intent, text != null ? SAVE : OPEN); }
        catch (Exception ignored) { finish("failed"); }
    }

    void handle(int request, boolean approved, Intent data) {
        if (request != SAVE && request != OPEN) return;
        var uri = approved && data != null ? data.getData() : null;
        if (uri == null) { finish("cancelled"); return; }
        if (request == SAVE) target = uri;
        else try (var input = activity.getContentResolver().openInputStream(uri)) {
            envelope = BackupCodec.read(input);
        } catch (Exception e) { finish("failed"); return; }
        askPassword();
    }

    private void askPassword() {
        boolean fa = activity.fa();
        var field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setHint(fa ? "دست\u200cکم ۱۲ نویسه" : "At least 12 characters");
        var shown = new AlertDialog.Builder(activity)
                .setTitle(fa ? "رمز پشتیبان" : "Backup password").setView(field)
                .setPositiveButton(fa ? "تأیید" : "OK", (view, which) -> {
                    dialog = null;
                    var text = field.getText();
                    var password = new char[text.length()];
                    text.getChars(0, password.length, password, 0);
                    work(password);
                })
                .setNegativeButton(fa ? "لغو" : "Cancel", null)
                // Every close but the OK button, stop() among them, cancels the transfer.
                .setOnDismissListener(view -> { if (dialog == view) { dialog = null; finish("cancelled"); } })
                .show();
        dialog = shown;
    }

    private void work(char[] password) {
        var text = snapshot; var uri = target; var sealed = envelope;
        snapshot = null; target = null; envelope = null;
        new Thread(() -> {
            var word = "failed";
            try {
                if (text != null) {
                    var bytes = BackupCodec.seal(text, password);
                    try (var output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                        output.write(bytes);
                    }
                    word = "saved";
                } else {
                    restored = BackupCodec.open(sealed, password);
                    word = "restored";
                }
            } catch (Exception ignored) {
            } finally {
                Arrays.fill(password, '\0');
            }
            var result = word;
            activity.runOnUiThread(() -> finish(result));
        }, "TellezoTransfer").start();
    }

    private void finish(String word) {
        pending = word;
        resume();
    }

    void resume() {
        if (pending == null || !activity.uiReady || activity.locked) return;
        activity.callback("window.transferResult && transferResult('" + pending + "')");
        pending = null;
    }

    void stop() {
        if (dialog != null) dialog.dismiss();
    }

    synchronized String take() {
        var text = restored;
        restored = null;
        return text;
    }
}
