package de.rennevio.util;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NumUtils {
    /**
     * Both maps are filled together and guarded by the lock on unitFactors. Each lowercased unit
     * key is present in both.
     */
    static private final Map<String, Double> unitFactors = new HashMap<String, Double>();
    static private final Object2IntMap<String> unitPhysicalQuantities = new Object2IntOpenHashMap<String>();

    static public double convertToBaseUnit(double value, String targetUnit) {
        double factor = 1.;
        synchronized (unitFactors) {
            // The configuration loads once, on the first call. If it yields no usable factor, the
            // map stays empty and the file is read again on every call.
            if (unitFactors.isEmpty()) {
                try (PConfig unitsCfg = new PConfig("$CADENAS_SETUP/baseunits.cfg")) {
                    String[] blocks = unitsCfg.getBlocks();
                    if (blocks != null && blocks.length > 0) {
                        for (String block : blocks) {
                            // Blocks whose name starts with "mapping_", in any case, are skipped.
                            // Every other block is one physical quantity, and its "_index" value
                            // is stored for each of its units.
                            if (!block.toLowerCase(Locale.ROOT).startsWith("mapping_")) {
                                int blockPq = unitsCfg.getInt("_index", block);
                                String[] units = unitsCfg.getKeys(block);
                                if (units != null) {
                                    for (String unit : units) {
                                        // Keys starting with "_" are block settings, not units.
                                        // Factors that getNumeric rejects are left out.
                                        if (!unit.startsWith("_")) {
                                            String strFactor = unitsCfg.getValue(unit, block);
                                            double uFactor = NumUtils.getNumeric(strFactor);
                                            if (!Double.isNaN(uFactor)) {
                                                String lcUnit = unit.toLowerCase(Locale.ROOT);
                                                unitFactors.put(lcUnit, uFactor);
                                                unitPhysicalQuantities.put(lcUnit, blockPq);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Lookup ignores case and uses Locale.ROOT so that it does not depend on the default
            // locale. An unknown unit gets factor 1 and the value comes back unchanged. A factor
            // of 0.001 turns 5 into 0.005.
            factor = unitFactors.getOrDefault(targetUnit.toLowerCase(Locale.ROOT), 1.);
        }
        return value * factor;
    }

    static public int getUnitPhysicalQuantity(String unit) {
        synchronized (unitFactors) {
            if (unitFactors.isEmpty()) {
                // The lock is reentrant, so calling convertToBaseUnit while holding it does not
                // deadlock.
                convertToBaseUnit(1., unit); // loads the units configuration
            }
            // An unknown unit yields the map's default return value.
            return unitPhysicalQuantities.getInt(unit.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Convert string to double. If the input value is not a simple
     * interpretable numeric value it will return Double.NaN.
     * 
     * @param value
     * @return the value as double or Double.NaN
     */
    public static double getNumeric(String value) {
        double d;
        if (value == null || value.isEmpty()) {
            return Double.NaN;
        }
        char c = value.charAt(value.length() - 1);
        // Double.parseDouble would accept such suffixes, as in "1.5d".
        if(c == 'd' || c == 'D' || c == 'f' || c == 'F') {
            /* a double or float suffix is treated as NaN */
            return Double.NaN;
        }
        try {
            d = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            d = Double.NaN;
        }
        return d;
    }

    /**
     * Union of a float value, subtype flags and physical quantity. The float bits are stored
     * in the upper four bytes; the lower four bytes hold the physical quantity shifted by
     * eight bits, or-ed with the flags.
     *
     * @param d double value
     * @param flags subtype
     * @param pq    physical quantity
     * @return union of the given values
     */
    public static double combine(double d, int flags, int pq) {
        // Narrowing to float drops precision. The returned double is only a bit container, not a
        // usable number.
        return combine((float) d, flags, pq);
    }

    public static double combine(float f, int flags, int pq) {
        int fBits = Float.floatToIntBits(f);
        // For example, 1.0f has bits 0x3F800000. With flags 2 and pq 3 the result's bits are
        // 0x3F80000000000302.
        long l = (long) fBits << 32;
        // flags must fit in eight bits or they overlap pq. pq must stay below 2^23, because a
        // larger or negative value sign-extends on the long cast and overwrites the float bits.
        pq <<= 8;
        pq |= flags;
        l |= (long) pq;
        return Double.longBitsToDouble(l);
    }

    /**
     * Convert string to int. If the input value is not interpretable as
     * an integer Integer.MIN_VALUE is returned.
     * 
     * @param value
     * @return the value as integer or Integer.MIN_VALUE
     */
    public static int getInteger(String value) {
        int d;
        try {
            d = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Null input also ends here, and the result cannot be told apart from the string
            // "-2147483648".
            return Integer.MIN_VALUE;
        }
        return d;
    }

    /**
     * Parse the inch notation which we store as string.
     *
     * @param inch string to be parsed
     * @return Double.NaN in case of no possible interpretation of the string as inch value
     */
    public static double parseInch(String inch) {
        // Searching from index 1 keeps a leading minus sign from being taken as the separator. "1
        // 1/2" and "1-1/2" both give 1.5, while a bare whole number such as "2" gives NaN. A null
        // input throws NullPointerException.
        int index = inch.indexOf(' ', 1);
        if (index == -1) {
            index = inch.indexOf('-', 1);
        }
        if (index == -1) {
            return inchFragmentToDouble(inch);
        }
        String substr = inch.substring(0, index);
        int base;
        try {
            base = Integer.parseInt(substr);
            substr = inch.substring(index + 1);
            double fraction = inchFragmentToDouble(substr);
            if (Double.isNaN(fraction)) {
                return fraction;
            }
            return base + fraction;
        } catch (NumberFormatException ignored) {
        }
        return Double.NaN;
    }

    /**
     * Parse the fractional part of the inch notation which we store as string.
     *
     * @param fragment string to be parsed
     * @return Double.NaN in case of no possible interpretation of the string as inch value
     */
    public static double inchFragmentToDouble(String fragment) {
        // Exactly one slash, not at the start, is required. "3/4" gives 0.75, "1/2/3" and "/4"
        // give NaN, and a zero denominator gives NaN rather than infinity.
        int index = fragment.indexOf('/', 1);
        if (index != -1 && fragment.indexOf('/', index + 1) == -1) {
            int numerator, denominator;
            String substr = fragment.substring(0, index);
            try {
                numerator = Integer.parseInt(substr);
                substr = fragment.substring(index + 1);
                denominator = Integer.parseInt(substr);
                if (denominator == 0) {
                    return Double.NaN;
                }
                return (double) numerator / (double) denominator;
            } catch (NumberFormatException ignored) {
            }

        }
        return Double.NaN;
    }


}
