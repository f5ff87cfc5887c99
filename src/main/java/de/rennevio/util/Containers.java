/*
 * Subclasses the fastutil int and double array lists only to expose their backing arrays, which
 * may be longer than size(), so only the first size() entries hold data.
 */
package de.rennevio.util;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * Primitive array lists which expose their backing arrays.
 */
public final class Containers {
    public static class IntList extends IntArrayList {
        public int[] getData() {
            return elements();
        }
    }

    public static class DoubleList extends DoubleArrayList {
        public double[] getData() {
            return elements();
        }
    }

    private Containers() {}
}
