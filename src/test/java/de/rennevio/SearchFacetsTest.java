/*
 * Builds a small catalog index once in a temporary directory and then queries it through the
 * in-process controller, checking hit counts and facet counts. indexCatalog encodes each project
 * as a FlatBuffer with project, feeds both projects to an index generator, closes the generator
 * and loads the written index for full-text search. Every test relies on that loaded index, which
 * is held in the static controller. search sends a fixed "screw" query with optional term filters,
 * and facets and filter read the "filters" array of the JSON reply. The estimate test compares the
 * binary count reply with the hit count of an unfiltered search.
 */
package de.rennevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.FacetDataItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ProjectData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.StringData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowColumnData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowColumnVariant;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueDataHashItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueType;
import de.rennevio.util.PDataStream;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Faceted search through LuceneSearchService over a small catalog: 30 screw lines (COLOR red 1-6, blue 7-15,
 * green 16-30; LEN = 10 * line; material steel on odd, brass on even lines) and 2 washer lines that do not match.
 */
class SearchFacetsTest {
    /**
     * These strings are the names the reply gives its filters: COLOR comes from the text column
     * with its language, LEN from the numeric column and MATERIAL from the row's facet data item.
     */
    private static final String COLOR = "facet_text_COLOR_english_lang";
    private static final String MATERIAL = "facet_material";
    private static final String LEN = "facet_var_LEN";

    /**
     * It is set once in indexCatalog, so every test searches the same loaded index.
     */
    private static InProcController controller;

    @BeforeAll
    static void indexCatalog(@TempDir Path dir) throws Exception {
        System.loadLibrary("pstub");
        // The same temporary directory is passed for both constructor arguments.
        controller = new InProcController(dir.toString(), dir.toString());
        String indexPath = dir.resolve("cat1").toString();
        // The returned generator id is used by addProjectData and closeIndexGenerator, and the
        // same indexPath is loaded for searching afterwards.
        int id = controller.openIndexGenerator(new JSONObject().put("catalog", "cat1").put("indexPath", indexPath).toString());
        Map<Integer, Object[]> screws = new LinkedHashMap<>();
        for (int line = 1; line <= 30; line++) {
            String color = line <= 6 ? "red" : line <= 15 ? "blue" : "green";
            screws.put(line, new Object[] { "Hex screw M" + line, color, 10.0 * line, line % 2 == 1 ? "steel" : "brass" });
        }
        controller.addProjectData(id, project("a/screws.prj", screws));
        // Map.of has no fixed iteration order, but each row carries its own line id, so order does
        // not matter here.
        controller.addProjectData(id, project("b/washers.prj", Map.of(
                1, new Object[] { "Flat washer", "red", 1000.0, "steel" },
                2, new Object[] { "Flat washer", "red", 2000.0, "steel" })));
        // The generator must close successfully before its index can be loaded.
        assertTrue(controller.closeIndexGenerator(id));
        controller.loadSearchIndex(new JSONObject().put("fulltext", new JSONArray().put(new JSONObject()
                .put("catalogName", "cat1").put("indexPath", indexPath).put("preload", false)
                .put("onlySearchIndex", true).put("boost", 1))).toString());
    }

    // rows: lineId -> {nb, COLOR, LEN, material}
    private static byte[] project(String path, Map<Integer, Object[]> rows) {
        // Every string, vector and nested table of a row is created before startTableRowData,
        // because FlatBuffers does not allow building nested objects while a table is open.
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int[] rowOffsets = new int[rows.size()];
        int r = 0;
        for (Map.Entry<Integer, Object[]> row : rows.entrySet()) {
            Object[] v = row.getValue();
            int nb = TextValueData.createTextValueData(fb, TextValueData.createValuesVector(fb, new int[] {
                    TextValueDataHashItem.createTextValueDataHashItem(fb, fb.createString("english"), fb.createString((String) v[0])) }));
            int color = TableRowColumnData.createTableRowColumnData(fb, fb.createString("COLOR"), ValueType.Text, (short) 9,
                    TableRowColumnVariant.StringData, StringData.createStringData(fb, fb.createString((String) v[1])));
            // The length is passed for both numeric arguments.
            int len = TableRowColumnData.createTableRowColumnData(fb, fb.createString("LEN"), ValueType.Number, (short) 9,
                    TableRowColumnVariant.NumericData, NumericData.createNumericData(fb, (Double) v[2], (Double) v[2], 0));
            int material = FacetDataItem.createFacetDataItem(fb, fb.createString("material"), fb.createString((String) v[3]));
            int columns = TableRowData.createColumnsVector(fb, new int[] { color, len });
            int facets = TableRowData.createFacetDataVector(fb, new int[] { material });
            TableRowData.startTableRowData(fb);
            TableRowData.addLineId(fb, row.getKey());
            TableRowData.addLineSubId(fb, -1);
            TableRowData.addNb(fb, nb);
            TableRowData.addColumns(fb, columns);
            TableRowData.addFacetData(fb, facets);
            rowOffsets[r++] = TableRowData.endTableRowData(fb);
        }
        // One string offset serves as both the catalog name and the catalog path.
        int catalog = fb.createString("cat1");
        int prjPath = fb.createString(path);
        int treepath = ProjectData.createTreepathVector(fb, new int[] { fb.createString("cat1/fasteners") });
        int rowVector = ProjectData.createRowsVector(fb, rowOffsets);
        ProjectData.startProjectData(fb);
        ProjectData.addCatalogName(fb, catalog);
        ProjectData.addCatalogPath(fb, catalog);
        ProjectData.addPath(fb, prjPath);
        ProjectData.addTreepath(fb, treepath);
        ProjectData.addRows(fb, rowVector);
        // sizedByteArray copies only the finished bytes, not the builder's whole backing buffer.
        fb.finish(ProjectData.endProjectData(fb));
        return fb.sizedByteArray();
    }

    /**
     * The limit of 50 is above the 30 expected hits, so every matching row comes back as an item.
     */
    private static JSONObject search(JSONArray termFilters) throws Exception {
        JSONObject req = new JSONObject().put("query", "screw").put("languages", new JSONArray().put("english"))
                .put("pathFilters", new JSONArray().put(new JSONObject().put("catalogList", new JSONArray().put("cat1"))))
                .put("facets", true).put("limit", 50).put("termFilters", termFilters);
        byte[] res = controller.executeSearchQuery(req.toString());
        assertNotNull(res);
        return new JSONObject(new String(res, StandardCharsets.UTF_8));
    }

    // facet name -> value -> match count (in result order for numeric filters)
    private static Map<String, Map<String, Integer>> facets(JSONObject result) {
        // The TreeMap sorts the facet names, while each inner LinkedHashMap keeps the reply's
        // value order, which the LEN key check relies on.
        Map<String, Map<String, Integer>> facets = new TreeMap<>();
        JSONArray filters = result.getJSONArray("filters");
        for (int f = 0; f < filters.length(); f++) {
            JSONObject filter = filters.getJSONObject(f);
            Map<String, Integer> values = new LinkedHashMap<>();
            JSONArray jValues = filter.getJSONArray("values");
            for (int v = 0; v < jValues.length(); v++) {
                // If a value appeared twice within one filter, the later count would replace the
                // earlier one.
                values.put(jValues.getJSONObject(v).getString("value"), jValues.getJSONObject(v).getInt("matchCount"));
            }
            facets.put(filter.getString("name"), values);
        }
        return facets;
    }

    /**
     * Returns null when the reply has no filter with that name; callers assert non-null where they
     * need it.
     */
    private static JSONObject filter(JSONObject result, String name) {
        JSONArray filters = result.getJSONArray("filters");
        for (int f = 0; f < filters.length(); f++) {
            if (filters.getJSONObject(f).getString("name").equals(name)) {
                return filters.getJSONObject(f);
            }
        }
        return null;
    }

    @Test
    void facetCountsAndMinMax() throws Exception {
        JSONObject result = search(new JSONArray());
        // Only the 30 screw rows count, because the washer names do not contain "screw".
        assertEquals(30, result.getInt("totalHitCount"));
        Map<String, Map<String, Integer>> facets = facets(result);
        assertEquals(Map.of("green", 15, "blue", 9, "red", 6), facets.get(COLOR));
        assertEquals(Map.of("steel", 15, "brass", 15), facets.get(MATERIAL));
        // more distinct values than MaxDistinctNumericValues (25): min and max
        JSONObject len = filter(result, LEN);
        assertNotNull(len);
        assertTrue(len.optBoolean("rangeFilter"));
        assertEquals(30, len.getInt("matchCount"));
        assertEquals("[10, 300]", facets.get(LEN).keySet().toString());
    }

    @Test
    void termFilterNarrowsHitsAndCounts() throws Exception {
        JSONObject result = search(new JSONArray().put(new JSONObject().put("field", COLOR).put("value", "red")));
        assertEquals(6, result.getInt("totalHitCount"));
        JSONArray items = result.getJSONArray("items");
        assertEquals(6, items.length());
        for (int i = 0; i < items.length(); i++) {
            assertEquals("a/screws.prj", items.getJSONObject(i).getString("path"));
            assertTrue(items.getJSONObject(i).getInt("lineId") <= 6);
        }
        Map<String, Map<String, Integer>> facets = facets(result);
        // the filtered dimension keeps its drill-sideways counts, the others are narrowed
        assertEquals(Map.of("green", 15, "blue", 9, "red", 6), facets.get(COLOR));
        assertEquals(Map.of("steel", 3, "brass", 3), facets.get(MATERIAL));
        // The six lengths 10-60 are fewer than the distinct-value limit, so each is listed with a
        // count of 1 instead of as a min/max range.
        assertEquals(Map.of("10", 1, "20", 1, "30", 1, "40", 1, "50", 1, "60", 1), facets.get(LEN));
    }

    @Test
    void estimateAgreesWithHitCount() throws Exception {
        // This is the same query and catalog restriction as search, without facets, limit or term
        // filters.
        JSONObject req = new JSONObject().put("query", "screw").put("languages", new JSONArray().put("english"))
                .put("pathFilters", new JSONArray().put(new JSONObject().put("catalogList", new JSONArray().put("cat1"))));
        byte[] res = controller.estimateResultCount(req.toString());
        // The reply is read in order: an int compared with the full search's totalHitCount, then
        // an int expected to be 1, then the string "cat1".
        PDataStream stream = new PDataStream(res, 0, res.length);
        assertEquals(search(new JSONArray()).getInt("totalHitCount"), stream.readInt());
        assertEquals(1, stream.readInt());
        assertEquals("cat1", stream.readString());
    }
}
