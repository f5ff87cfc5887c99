/*
 * Declares static native entry points only, with no logic on the Java side. The push methods hand
 * arrays to native code together with explicit count arguments, which lets callers pass buffers
 * longer than the data they hold, such as the backing arrays of the Containers lists. The evaluate
 * methods return arrays produced by native code.
 */
package de.rennevio.util;

public class PFacetEvaluator {
    public static native void pushCacheData(String fieldName, int[] ords, double[] values, int ordinalsLength);
    public static native void pushRangeData(String fieldName, int[] ordBegin, int[] ordEnd, double[] values, int ordinalsLength);
    public static native double[] evaluateMinMax(String fieldName, int maxResults, int[] ordinals, int length, boolean calcmin);
    public static native void cleanupIndexReader(String[] toKeep, int start, int end);
    public static native void pushOrdCache(String field, int level, int parentLevel, int[] counts, int[] parentOrds,
                                    int[] ordToId, int ordsLength);
    public static native void pushOrdDims(String field, int level, int parentLevel, int[] filteredOrds, int filteredOrdsCount);
    public static native void pushVirtualOrds(String field, int level, int parentvirt, int levelvirt, int[] parent, int parentCount);
    public static native int[] evaluateOrds(String field, int level, int levelvirt, int resultMap[],
            int documentCount, int filteredOrds[], int filteredOrdsCount);
}
