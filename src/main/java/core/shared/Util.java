/*
 * Static helpers with no shared state: an operating-system test, a lenient yes/no parse of a text
 * value, and a SHA-256 hex digest.
 */
package core.shared;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    // true for "true", "yes" or "1" in any case
    public static Boolean booleanEnvCheck(String value) {
        // Among digits only the exact "1" counts, and a null value throws NullPointerException.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
    }

    // hex SHA-256 of the text
    public static String createUniqueHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes exactly two lowercase hex digits, so the 32-byte digest always
                // gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
