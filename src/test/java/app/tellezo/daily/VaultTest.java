/*
 * Tests the state store through the Device bridge of separate activities, which all share
 * state.json in the app's files directory.
 */
package app.tellezo.daily;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * This is the same path Vault opens, so a test can plant bytes in it and list files beside it.
     */
    private static final File STORE = new File(RuntimeEnvironment.getApplication().getFilesDir(), "state.json");

    /**
     * A second activity reads what the first one wrote, so the text lives in the file rather than
     * in the activity.
     */
    @Test public void journalIsKeptAcrossActivities() {
        var device = Page.device(Page.launch(Page.launcher()));
        assertEquals("", device.read());
        assertTrue(device.write("{\"notes\":[\"سلام\"]}"));
        assertEquals("{\"notes\":[\"سلام\"]}", device.read());
        assertEquals("{\"notes\":[\"سلام\"]}", Page.device(Page.launch(Page.launcher())).read());
    }

    /**
     * Of two readers of one store, the first to write wins: the other's write is refused, and its
     * next read shows the newer text.
     */
    @Test public void writeIsRefusedWhenTheStoreChangedSinceTheRead() {
        var device = Page.device(Page.launch(Page.launcher()));
        device.read();
        var other = Page.device(Page.launch(Page.launcher()));
        other.read();
        assertTrue(other.write("elsewhere"));
        assertFalse(device.write("mine"));
        assertEquals("elsewhere", device.read());
    }

    @Test public void unreadableStoreIsKeptAsideOnRecovery() throws Exception {
        STORE.getParentFile().mkdirs();
        // 0xC3 opens a two-byte UTF-8 sequence, and a following } makes it malformed, so read
        // reports ERROR.
        Files.write(STORE.toPath(), new byte[]{ '{', (byte) 0xC3, '}' });
        var device = Page.device(Page.launch(Page.launcher()));
        assertEquals("ERROR", device.read());
        // While the store is unreadable, write is refused. recover moves the bytes aside unchanged
        // and stores the fresh text. A second recover, once the store is readable again, is
        // refused.
        assertFalse(device.write("{}"));
        assertTrue(device.recover("{\"fresh\":true}"));
        assertEquals("{\"fresh\":true}", device.read());
        var aside = STORE.getParentFile().listFiles((dir, name) -> name.startsWith("state-unreadable-"));
        assertEquals(1, aside.length);
        assertArrayEquals(new byte[]{ '{', (byte) 0xC3, '}' }, Files.readAllBytes(aside[0].toPath()));
        assertFalse(device.recover("{}"));
    }
}
