/*
 * Drives backup and restore end to end through the Device bridge. backup() and restore() start
 * Transfer's pickers, with codes 60 and 61. answer() then plays the user: it hands back a
 * document, types the password into Transfer's dialog and reads the word given to transferResult.
 * BackupCodec is also tested on its own: a flipped bit, a short password, a truncated envelope and
 * an oversized stream are each refused.
 */
package app.tellezo.daily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private static final String JOURNAL = "{\"notes\":[{\"text\":\"نفس عمیق\"}]}";
    private static final String PASSWORD = "correct horse battery";
    private static final Uri DOCUMENT = Uri.parse("content://documents/doodbama-backup.bin");

    /**
     * The page is reported ready first, as the page does once drawn, so that Transfer's result
     * words can reach it.
     */
    private static MainActivity ready() {
        var activity = Page.launch(Page.launcher());
        Page.mode(activity).ready();
        return activity;
    }

    /** Answers the picker with DOCUMENT, types the password and waits for the result word. */
    private static String answer(MainActivity activity, int request, String password) throws Exception {
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, picker.requestCode);
        // RESULT_OK with DOCUMENT reaches Transfer.handle. For a save, handle keeps the URI; for a
        // restore, it reads the envelope. Either way it then shows the password dialog.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        var dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        var before = Page.script(activity);
        // OK copies the field into a char array and starts the worker thread, which posts its
        // result back to the main thread; awaitScript waits for that.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        var script = Page.awaitScript(activity, before);
        // The word sits between the first (' and the following '), so transferResult('saved')
        // yields saved.
        return script.substring(script.indexOf("('") + 2, script.indexOf("')"));
    }

    @Test public void backupRestoresWithItsPassword() throws Exception {
        var activity = ready();
        var device = Page.device(activity);
        // read comes first because a bridge write is refused when the store changed since the last
        // read, as VaultTest shows.
        device.read();
        device.write(JOURNAL);
        var saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, saved);
        device.backup();
        assertEquals("saved", answer(activity, 60, PASSWORD));
        // The bytes written to the document must open with the same password to the exact journal
        // text, non-ASCII characters included.
        assertEquals(JOURNAL, BackupCodec.open(saved.toByteArray(), PASSWORD.toCharArray()));

        // The saved envelope is fed back as the document's content for the restore picker.
        shadowOf(activity.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(saved.toByteArray()));
        device.restore();
        assertEquals("restored", answer(activity, 61, PASSWORD));
        // consumeImport hands the restored text over once; the second call finds nothing.
        assertEquals(JOURNAL, device.consumeImport());
        assertNull(device.consumeImport());
    }

    /**
     * A wrong password makes the open fail on the worker thread, which reports failed and leaves
     * nothing for consumeImport.
     */
    @Test public void restoreWithAWrongPasswordFails() throws Exception {
        var activity = ready();
        var sealed = BackupCodec.seal(JOURNAL, PASSWORD.toCharArray());
        shadowOf(activity.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(sealed));
        Page.device(activity).restore();
        assertEquals("failed", answer(activity, 61, "wrong horse battery"));
        assertNull(Page.device(activity).consumeImport());
    }

    /**
     * With nothing stored, read gives an empty string, and backup reports failed at once without
     * starting a picker.
     */
    @Test public void backupOfNothingLoadedFailsWithoutAPicker() {
        var activity = ready();
        var device = Page.device(activity);
        assertEquals("", device.read());
        device.backup();
        assertEquals("transferResult('failed')", Page.script(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void envelopeRules() throws Exception {
        var sealed = BackupCodec.seal(JOURNAL, PASSWORD.toCharArray());
        assertEquals(JOURNAL, BackupCodec.open(sealed, PASSWORD.toCharArray()));
        // A single bit flipped at the first byte, at offsets 12 and 30, or at the last byte each
        // makes open throw.
        for (int at : new int[]{ 0, 12, 30, sealed.length - 1 }) {
            var changed = sealed.clone();
            changed[at] ^= 1;
            assertThrows(GeneralSecurityException.class, () -> BackupCodec.open(changed, PASSWORD.toCharArray()));
        }
        // Nine characters is below the twelve that the password hint asks for, and seal refuses
        // it.
        assertThrows(GeneralSecurityException.class, () -> BackupCodec.seal(JOURNAL, "too short".toCharArray()));
        // The smallest envelope, one byte of text, is 53 bytes; one byte less is refused unread.
        var smallest = BackupCodec.seal("x", PASSWORD.toCharArray());
        assertEquals(53, smallest.length);
        assertEquals("x", BackupCodec.open(smallest, PASSWORD.toCharArray()));
        assertThrows(GeneralSecurityException.class,
                () -> BackupCodec.open(Arrays.copyOf(smallest, 52), PASSWORD.toCharArray()));
        // read accepts a stream of 36,000,052 bytes and throws IOException at one byte more. That
        // limit is 52 more than 36,000,000, the same 52 bytes that the one-byte envelope adds to
        // its text.
        assertEquals(36_000_052, BackupCodec.read(stream(36_000_052)).length);
        assertThrows(IOException.class, () -> BackupCodec.read(stream(36_000_053)));
    }

    /**
     * A stream of the given length that yields only zero bytes, so the size limit can be tested
     * without building the data first.
     */
    private static InputStream stream(int length) {
        return new InputStream() {
            int left = length;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] buffer, int offset, int count) {
                if (left == 0) return -1;
                // Only the count is consumed; the buffer keeps what it held, which is zeros for a
                // new array.
                int n = Math.min(count, left);
                left -= n;
                return n;
            }
        };
    }
}
