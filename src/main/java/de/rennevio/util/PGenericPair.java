/*
 * Holds a mutable pair in public fields; PDataStream uses it for string pair lists.
 */
package de.rennevio.util;

public class PGenericPair<F, S> {
    public F first;
    public S second;

    public PGenericPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Skips null parts and adds " - " only after non-empty text: ("a","b") gives "a - b", and
     * (null,"b") gives "b".
     */
    @Override
    public String toString() {
        String ret = "";
        if (first != null) {
            ret += first.toString();
        }
        if (second != null) {
            if(!ret.isEmpty()) {
                ret += " - ";
            }
            ret += second.toString();
        }
        return ret;
    }
}
