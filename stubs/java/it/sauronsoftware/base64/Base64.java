/*
 * Stand-in for the Base64 library that Encrypt imports, which no registry serves.
 * It hands the encoding on to android.util.Base64 with the same flags.
 */
package it.sauronsoftware.base64;

public class Base64 {
    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }
}
