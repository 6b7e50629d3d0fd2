/*
 * Wraps a text backup in a password-protected envelope and unwraps it again. seal derives an AES
 * key from the password with PBKDF2 over a random salt, encrypts the UTF-8 text with AES-GCM and
 * returns the header followed by the ciphertext; open checks the header and reverses the steps.
 * The envelope layout is the fixed magic prefix, a 16-byte salt and a 12-byte nonce. cipher reads
 * the salt and nonce from those fixed offsets and authenticates the whole header. read pulls a
 * stream into memory under the same MAX cap that open enforces.
 */
package app.tellezo.daily;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class BackupCodec {
    private static final byte[] MAGIC = {82, 79, 83, 72, 78, 65, 0, 1};
    /**
     * The header is 8 + 16 + 12 = 36 bytes: the magic, then the salt at offsets 8 to 23, then the
     * GCM nonce at 24 to 35.
     */
    private static final int HEADER = MAGIC.length + 16 + 12;
    private static final int MAX = 36_000_052;

    static byte[] read(InputStream input) throws IOException {
        if (input == null) throw new IOException();
        var output = new ByteArrayOutputStream();
        var buffer = new byte[16_384];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // A zero-length read is rejected rather than retried; the total may reach MAX exactly,
            // but one byte past it fails.
            if (read <= 0 || output.size() + read > MAX) throw new IOException();
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static Cipher cipher(byte[] envelope, char[] password, int mode)
            throws GeneralSecurityException {
        var spec = new PBEKeySpec(password,
                Arrays.copyOfRange(envelope, MAGIC.length, 24), 600_000, 256);
        byte[] key = null;
        try {
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            var instance = Cipher.getInstance("AES/GCM/NoPadding");
            instance.init(mode, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, envelope, 24, 12));
            // Binding the full header as associated data makes any change to the magic, salt or
            // nonce fail tag verification, though those bytes stay unencrypted.
            instance.updateAAD(envelope, 0, HEADER);
            return instance;
        } finally {
            // Runs whether key derivation or init succeeds or throws, so the password copy and the
            // derived key bytes are wiped either way.
            spec.clearPassword();
            if (key != null) Arrays.fill(key, (byte) 0);
        }
    }

    static byte[] seal(String backup, char[] pass) throws GeneralSecurityException {
        if (pass.length < 12 || pass.length > 256 ||
                backup.length() == 0 || backup.length() > 12_000_000) {
            throw new GeneralSecurityException();
        }
        var prefix = new byte[HEADER];
        // The whole header is filled with random bytes, then the magic overwrites the first 8,
        // leaving a random salt and nonce behind it.
        new SecureRandom().nextBytes(prefix);
        System.arraycopy(MAGIC, 0, prefix, 0, MAGIC.length);
        var plain = backup.getBytes(StandardCharsets.UTF_8);
        byte[] output;
        try {
            var instance = cipher(prefix, pass, Cipher.ENCRYPT_MODE);
            // The buffer starts as a copy of the header, with room after it for the ciphertext
            // plus the 16-byte tag as sized by getOutputSize.
            output = Arrays.copyOf(prefix,
                    HEADER + instance.getOutputSize(plain.length));
            if (instance.doFinal(plain, 0, plain.length, output, HEADER) + HEADER
                    != output.length) throw new GeneralSecurityException();
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        return output;
    }

    static String open(byte[] envelope, char[] pass) throws GeneralSecurityException {
        // An envelope must be longer than header plus the 128-bit tag, so 53 bytes is the smallest
        // length accepted.
        if (envelope.length <= HEADER + 16 || envelope.length > MAX ||
                !Arrays.equals(MAGIC,
                        Arrays.copyOf(envelope, MAGIC.length))) {
            throw new GeneralSecurityException();
        }
        // A wrong password or altered bytes make doFinal throw a tag-mismatch
        // GeneralSecurityException before any plaintext is returned.
        var plain = cipher(envelope, pass, Cipher.DECRYPT_MODE)
                .doFinal(envelope, HEADER, envelope.length - HEADER);
        try {
            var result = new String(plain, StandardCharsets.UTF_8);
            // Mirrors seal's 12,000,000-character limit on the decoded text.
            if (result.length() > 12_000_000) throw new GeneralSecurityException();
            return result;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }
}
