package de.rennevio.catalogsearch.lucene.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.rennevio.catalogsearch.lucene.spell.SpellIndexerData.SpellIndexerRequestData;
import de.rennevio.util.NumUtils;

import java.util.List;

import com.google.flatbuffers.FlatBufferBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpellDataRequestTest {
    @BeforeAll
    static void loadHost() {
        System.loadLibrary("pstub");
    }

    @Test
    void readsWordsOfABuiltRequest() throws Exception {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int language = builder.createString("english");
        int words = SpellIndexerRequestData.createWordsVector(builder,
                new int[] { builder.createString("screw"), builder.createString("washer") });
        builder.finish(SpellIndexerRequestData.createSpellIndexerRequestData(builder, language, words));

        SpellDataRequest request = SpellDataRequest.fromBinary(builder.sizedByteArray());
        assertEquals("english", request.language);
        assertEquals(List.of("screw", "washer"), request.words);
    }

    @Test
    void convertsUnitsWithTheSetupsBaseUnits() {
        assertEquals(50.8, NumUtils.convertToBaseUnit(2, "IN"), 1e-9);
        assertEquals(2000.0, NumUtils.convertToBaseUnit(2, "m"), 1e-9);
        assertEquals(1, NumUtils.getUnitPhysicalQuantity("cm"));
        assertEquals(7.0, NumUtils.convertToBaseUnit(7, "unknown"), 1e-9);
    }
}
