/*
 * Declares two static native file helpers; all their logic lives in native code.
 */
package de.rennevio.util;

public class PFile {
    public static native byte[] readFileContents(final String filePath);
    public static native String buildAbsolutePath(String basePath, String filePath);
}
