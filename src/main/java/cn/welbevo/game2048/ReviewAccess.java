/*
 * Checks whether a string, trimmed of outer whitespace, hashes under SHA-256 to the stored
 * lowercase hex digest, comparing the encoded bytes with MessageDigest.isEqual.
 */
package cn.welbevo.game2048;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class ReviewAccess {
    private static final String DIGEST = "d196f1ea1dc8acfcb2d3c939e333b10db748f97f51311c255876116fc3c4960a";

    static boolean valid(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            // Each byte is masked to 0–255 and written as two lowercase hex digits, matching the
            // stored digest's format.
            for (byte item : hash) encoded.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return MessageDigest.isEqual(encoded.toString().getBytes(StandardCharsets.US_ASCII), DIGEST.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException e) { return false; }
    }
}
