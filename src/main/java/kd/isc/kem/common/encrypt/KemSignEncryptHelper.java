/*
 * Turns text into a lower-case hex MD5 digest, always 32 characters long for non-null input.
 */
package kd.isc.kem.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class KemSignEncryptHelper {

    private KemSignEncryptHelper() {
    }

    /**
     * MD5 of the UTF-8 bytes of the text as 32 lower-case hex digits; null for null.
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first; masking with 0xF undoes
                // sign extension, so byte -1 gives "ff", and 0x0A keeps its zero as "0a".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected at run time.
            throw new IllegalStateException(e);
        }
    }
}
