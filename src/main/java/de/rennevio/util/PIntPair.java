/*
 * Mutable pair of two int values in public fields.
 */
package de.rennevio.util;

public class PIntPair {
    public int first;
    public int second;

    public PIntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
