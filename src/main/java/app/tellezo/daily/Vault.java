/*
 * Keeps the page's one state text in the app's private storage. The file is written through
 * AtomicFile, so a write cut off halfway leaves the previous text whole. read gives "" while
 * nothing was stored and "ERROR" when the file cannot be read or is not valid UTF-8;
 * preserveForRecovery then moves that file aside so fresh data can take its place.
 */
package app.tellezo.daily;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class Vault {
    private final AtomicFile store;

    Vault(Context context) {
        store = new AtomicFile(new File(context.getFilesDir(), "state.json"));
    }

    String read() {
        try {
            // The decoder reports malformed input instead of replacing it.
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(store.readFully())).toString();
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "ERROR";
        }
    }

    boolean write(String text) {
        FileOutputStream output = null;
        try {
            output = store.startWrite();
            output.write(text.getBytes(StandardCharsets.UTF_8));
            store.finishWrite(output);
            return true;
        } catch (IOException e) {
            if (output != null) store.failWrite(output);
            return false;
        }
    }

    /** Keeps the unreadable bytes under a name of their own beside the store. */
    boolean preserveForRecovery() {
        var file = store.getBaseFile();
        return file.renameTo(new File(file.getParentFile(),
                "state-unreadable-" + System.currentTimeMillis() + ".json"));
    }
}
