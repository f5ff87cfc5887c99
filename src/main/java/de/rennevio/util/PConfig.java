/*
 * Wraps a configuration store that lives in native code and is identified only by its file name.
 * The constructor opens the store, and every accessor forwards the stored name together with its
 * key and block to a static native method. close() releases the store once, which makes instances
 * suitable for try-with-resources.
 */
package de.rennevio.util;

public class PConfig implements AutoCloseable {
    private static native void openConfig(String fileName);
    private static native void writeConfig(String fileName);
    private static native void clearConfig(String fileName);
    private static native void closeConfig(String fileName);
    private static native String getConfigString(String fileName, String key, String block);
    private static native boolean getConfigBool(String fileName, String key, String block);
    private static native int getConfigInt(String fileName, String key, String block, int defValue);
    private static native String[] getConfigStringArray(String fileName, String key, String block);
    private static native String[] getConfigNumberedValues(String fileName, String key, String block, int number);
    private static native String[] getConfigBlocks(String fileName);
    private static native String[] getConfigKeys(String fileName, String block);
    private static native void writeConfigString(String fileName, String key, String block, String value);


    /**
     * Acts as the handle for every native call; it is set to null after close().
     */
    private String fileName;

    public PConfig(String fileName) {
        this.fileName = fileName;
        openConfig(fileName);
    }

    public String getValue(String key, String block) {
        return getConfigString(fileName, key, block);
    }

    public boolean getBool(String key, String block) {
        return getConfigBool(fileName, key, block);
    }

    /**
     * Delegates with a default of 0, so a key that holds 0 cannot be told apart from a missing
     * key; use the three-argument overload with a sentinel if that matters.
     */
    public int getInt(String key, String block) {
        return getInt(key, block, 0);
    }

    public int getInt(String key, String block, int defaultValue) {
        return getConfigInt(fileName, key, block, defaultValue);
    }

    public String[] getStringArray(String key, String block) {
        return getConfigStringArray(fileName, key, block);
    }

    /**
     * maxCount is forwarded as the native method's count argument.
     */
    public String[] getNumberedValues(String key, String block, int maxCount) {
        return getConfigNumberedValues(fileName, key, block, maxCount);
    }

    public String[] getBlocks() {
        return getConfigBlocks(fileName);
    }

    public String[] getKeys(String block) {
        return getConfigKeys(fileName, block);
    }

    public void writeString(String key, String block, String value) {
        writeConfigString(fileName, key, block, value);
    }

    /**
     * Shares its name with the static native clearConfig(String); Java picks the native one here
     * by its argument list.
     */
    public void clearConfig() {
        clearConfig(fileName);
    }

    public void write() {
        writeConfig(fileName);
    }

    /**
     * Nulling fileName after the first native close turns later close() calls into no-ops.
     */
    @Override
    public void close() {
        if (fileName != null) {
            closeConfig(fileName);
            fileName = null;
        }
    }
}
