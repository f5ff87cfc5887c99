package de.rennevio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NumUtilsTest {
    @BeforeAll
    static void loadHost() {
        System.loadLibrary("pstub");
    }

    @Test
    void convertsUnitsWithTheSetupsBaseUnits() {
        // the physical quantity is known before any conversion
        assertEquals(2, NumUtils.getUnitPhysicalQuantity("kg"));
        // 2 inches give 50.8 and 2 m give 2000, so lengths convert to millimetres.
        assertEquals(50.8, NumUtils.convertToBaseUnit(2, "IN"), 1e-9);
        assertEquals(2000.0, NumUtils.convertToBaseUnit(2, "m"), 1e-9);
        assertEquals(1, NumUtils.getUnitPhysicalQuantity("cm"));
        // An unknown unit leaves the value unchanged.
        assertEquals(7.0, NumUtils.convertToBaseUnit(7, "unknown"), 1e-9);
    }
}
