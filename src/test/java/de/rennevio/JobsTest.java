/*
 * End-to-end tests of the controller's jobs: they build FlatBuffers projects, JSON requests and
 * binary PDataStream requests, then check indexing, loading, searching, facets, highlighting,
 * spell checking, related words and merging. One controller and one temporary directory are shared
 * by every test and set up once in indexCatalog, which also leaves the catalog "jobs" loaded for
 * the tests that search it. Tests that need other data index and load their own catalogs under
 * names no other test uses, and several unload them again with an empty index path. The binary
 * request helpers write their fields in exactly the order the controller reads them.
 */
package de.rennevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.DocumentData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericValueRangeDataItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ProjectData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.StringData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowColumnData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowColumnVariant;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueDataHashItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueRangeDataVariant;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueType;
import de.rennevio.catalogsearch.lucene.related.RelatedIndexerData.CreateRelatedWordData;
import de.rennevio.catalogsearch.lucene.related.RelatedIndexerData.RelatedIndexerRequestData;
import de.rennevio.catalogsearch.lucene.spell.SpellIndexerData.SpellIndexerRequestData;
import de.rennevio.util.PDataStream;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of InProcController as the host calls them, on a catalog "jobs": project screws/hex.prj with
 * line 1 "Hex screw M5" (MAT steel, L 10, datasheet sheet.txt), line 2 "Hex screw M6 washer" (MAT brass, L 20),
 * line 3 "Flat washer"; with spell and related indexes (screw: bolt 3, nut 5; washer: nut 2, ring 4).
 */
class JobsTest {
    /**
     * Column flags are bit sets: 1 | 2 | 8 is 11, and the EXACT (0x20, 32) or ERP (0x10, 16) bit
     * is ORed onto it, so VAR_FULLTEXT_FACET | EXACT is 43.
     */
    private static final short VAR_FULLTEXT_FACET = 1 | 2 | 8;
    private static final short EXACT = 0x20;
    private static final short ERP = 0x10;

    private static InProcController controller;
    private static Path dir;

    @BeforeAll
    static void indexCatalog(@TempDir Path tempDir) throws Exception {
        // The native library must be loaded before the controller is created; it has to be on
        // java.library.path or the whole class fails.
        System.loadLibrary("pstub");
        dir = tempDir;
        Files.writeString(dir.resolve("sheet.txt"), "This datasheet gives the torque of a hex screw.");
        controller = new InProcController(dir.toString(), dir.toString());
        index("jobs", "fulltext", null, hexProject("jobs"));
        String indexPath = dir.resolve("jobs").toString();

        // Each generator call returns an id that the later add and close calls must pass; the
        // spell and related indexes sit in subdirectories of the catalog's index.
        int spellId = controller.openSpellIndexGenerator(open("jobs", indexPath + "/spell").toString());
        assertTrue(controller.addSpellWords(spellId, spellWords("screw", "washer", "torque")));
        assertTrue(controller.closeSpellIndexGenerator(spellId));
        int relatedId = controller.openRelatedIndexGenerator(open("jobs", indexPath + "/related").toString());
        // Each call relates one source word to two words with counts; spellCheckAndRelatedWords
        // relies on these counts, for example nut 5 ranking above bolt 3 for "screw".
        assertTrue(controller.addRelatedWords(relatedId, relatedWords("screw", "bolt", 3, "nut", 5)));
        assertTrue(controller.addRelatedWords(relatedId, relatedWords("washer", "nut", 2, "ring", 4)));
        assertTrue(controller.closeRelatedIndexGenerator(relatedId));
        // Loaded with onlySearchIndex false, while the catalogs of the single tests are loaded
        // with true.
        load("fulltext", "jobs", indexPath, false);
    }

    /**
     * Base JSON of every open*Generator call; callers add keys such as type, openMode or
     * erpConfiguration.
     */
    private static JSONObject open(String catalog, String indexPath) {
        return new JSONObject().put("catalog", catalog).put("indexPath", indexPath);
    }

    /**
     * putOpt leaves the erpConfiguration key out when it is null; any failed add or close fails
     * the calling test at once.
     */
    private static void index(String catalog, String type, JSONObject erpConfiguration, byte[]... projects) throws Exception {
        int id = controller.openIndexGenerator(open(catalog, dir.resolve(catalog).toString()).put("type", type)
                .putOpt("erpConfiguration", erpConfiguration).toString());
        for (byte[] project : projects) {
            assertTrue(controller.addProjectData(id, project));
        }
        assertTrue(controller.closeIndexGenerator(id));
    }

    /**
     * The catalog entry is listed under the index type ("fulltext" or "linkdb"), and exactly one
     * loaded entry is expected; the tests unload a catalog by loading it with an empty index path.
     */
    private static void load(String type, String catalog, String indexPath, boolean onlySearchIndex) throws Exception {
        assertEquals(1, controller.loadSearchIndex(new JSONObject().put(type, new JSONArray().put(new JSONObject()
                .put("catalogName", catalog).put("indexPath", indexPath).put("preload", false)
                .put("onlySearchIndex", onlySearchIndex).put("boost", 1))).toString()));
    }

    private static byte[] hexProject(String catalog) {
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int[] rows = {
                row(fb, 1, -1, "Hex screw M5", stringColumn(fb, "MAT", "steel", (short) (VAR_FULLTEXT_FACET | EXACT)),
                        numberColumn(fb, "L", 10, VAR_FULLTEXT_FACET)),
                row(fb, 2, -1, "Hex screw M6 washer", stringColumn(fb, "MAT", "brass", (short) (VAR_FULLTEXT_FACET | EXACT)),
                        numberColumn(fb, "L", 20, VAR_FULLTEXT_FACET)),
                row(fb, 3, -1, "Flat washer") };
        // The document gives a column name, a base directory and a file name; the search result
        // later reports the joined path dir/sheet.txt.
        int documents = ProjectData.createProjectDocumentsVector(fb, new int[] { DocumentData.createDocumentData(fb,
                fb.createString("DATASHEET"), 0, fb.createString(dir.toString()), fb.createString("sheet.txt"),
                fb.createString("english"), DocumentData.createLineIdListVector(fb, new int[] { 1 })) });
        return project(fb, catalog, "screws/hex.prj", rows, documents);
    }

    /**
     * Every string and vector is created before startProjectData, because FlatBuffers allows no
     * other object to be built while a table is open; the catalog name offset serves as both name
     * and path.
     */
    private static byte[] project(FlatBufferBuilder fb, String catalog, String prjPath, int[] rows, int documents) {
        int catalogName = fb.createString(catalog);
        int path = fb.createString(prjPath);
        int treepath = ProjectData.createTreepathVector(fb, new int[] { fb.createString("screws") });
        int rowVector = ProjectData.createRowsVector(fb, rows);
        ProjectData.startProjectData(fb);
        ProjectData.addCatalogName(fb, catalogName);
        ProjectData.addCatalogPath(fb, catalogName);
        ProjectData.addPath(fb, path);
        ProjectData.addIndexProjectData(fb, true);
        ProjectData.addTreepath(fb, treepath);
        ProjectData.addProjectDocuments(fb, documents);
        ProjectData.addRows(fb, rowVector);
        fb.finish(ProjectData.endProjectData(fb));
        // sizedByteArray copies only the finished bytes, which is why each project gets its own
        // builder.
        return fb.sizedByteArray();
    }

    /**
     * The column tables are already complete when this runs, since call arguments are evaluated
     * first; the name text is a single english entry, and lineSubId -1 is what the other rows use.
     */
    private static int row(FlatBufferBuilder fb, int lineId, int lineSubId, String nb, int... columns) {
        int text = TextValueData.createTextValueData(fb, TextValueData.createValuesVector(fb, new int[] {
                TextValueDataHashItem.createTextValueDataHashItem(fb, fb.createString("english"), fb.createString(nb)) }));
        int columnVector = TableRowData.createColumnsVector(fb, columns);
        TableRowData.startTableRowData(fb);
        TableRowData.addLineId(fb, lineId);
        TableRowData.addLineSubId(fb, lineSubId);
        TableRowData.addNb(fb, text);
        TableRowData.addColumns(fb, columnVector);
        return TableRowData.endTableRowData(fb);
    }

    /**
     * A text column holding one StringData value; the caller picks the flags, for example EXACT
     * for MAT in hexProject.
     */
    private static int stringColumn(FlatBufferBuilder fb, String name, String value, short flags) {
        return TableRowColumnData.createTableRowColumnData(fb, fb.createString(name), ValueType.Text, flags,
                TableRowColumnVariant.StringData, StringData.createStringData(fb, fb.createString(value)));
    }

    /**
     * The same value fills both numeric slots of NumericData.
     */
    private static int numberColumn(FlatBufferBuilder fb, String name, double value, short flags) {
        return TableRowColumnData.createTableRowColumnData(fb, fb.createString(name), ValueType.Number, flags,
                TableRowColumnVariant.NumericData, NumericData.createNumericData(fb, value, value, 0));
    }

    /**
     * A range column with a single item from min to max, always with the full-text and facet
     * flags; exactNumberQueryLeavesValueRangesOut uses L and D from 10 to 30.
     */
    private static int rangeColumn(FlatBufferBuilder fb, String name, double min, double max) {
        int items = NumericValueRangeData.createValueVector(fb, new int[] {
                NumericValueRangeDataItem.createNumericValueRangeDataItem(fb, min, max, 0) });
        int range = NumericValueRangeData.createNumericValueRangeData(fb, items, 0, 0, 1);
        return TableRowColumnData.createTableRowColumnData(fb, fb.createString(name), ValueType.ValueRange, VAR_FULLTEXT_FACET,
                TableRowColumnVariant.ValueRangeData, ValueRangeData.createValueRangeData(fb, false,
                        ValueRangeDataVariant.NumericValueRangeData, range));
    }

    /**
     * All word strings and the language are created before the vector and table; the vector call
     * is finished before createSpellIndexerRequestData starts its table because it is an argument.
     */
    private static byte[] spellWords(String... words) {
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int[] offsets = new int[words.length];
        for (int w = 0; w < words.length; w++) {
            offsets[w] = fb.createString(words[w]);
        }
        int language = fb.createString("english");
        fb.finish(SpellIndexerRequestData.createSpellIndexerRequestData(fb, language,
                SpellIndexerRequestData.createWordsVector(fb, offsets)));
        return fb.sizedByteArray();
    }

    /**
     * Each entry pairs a related word with the source word and a count; for example
     * relatedWords("screw", "bolt", 3, "nut", 5) gives screw two related words.
     */
    private static byte[] relatedWords(String srcWord, String near1, int count1, String near2, int count2) {
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int[] words = {
                CreateRelatedWordData.createCreateRelatedWordData(fb, fb.createString(near1), fb.createString(srcWord), count1),
                CreateRelatedWordData.createCreateRelatedWordData(fb, fb.createString(near2), fb.createString(srcWord), count2) };
        int language = fb.createString("english");
        fb.finish(RelatedIndexerRequestData.createRelatedIndexerRequestData(fb, language,
                RelatedIndexerRequestData.createWordsVector(fb, words)));
        return fb.sizedByteArray();
    }

    /**
     * Each catalog becomes its own path filter with a one-element catalogList, and the language is
     * always english; with no catalogs the pathFilters array is empty.
     */
    private static JSONObject request(String query, String... catalogs) {
        JSONArray pathFilters = new JSONArray();
        for (String catalog : catalogs) {
            pathFilters.put(new JSONObject().put("catalogList", new JSONArray().put(catalog)));
        }
        return new JSONObject().put("query", query).put("languages", new JSONArray().put("english")).put("pathFilters", pathFilters);
    }

    private static JSONObject search(JSONObject request) throws Exception {
        byte[] result = controller.executeSearchQuery(request.toString());
        // A null result from the controller is passed on as null, which several tests assert for
        // unloaded or missing catalogs.
        return result == null ? null : new JSONObject(new String(result, StandardCharsets.UTF_8));
    }

    private static String related(String word, String language) throws Exception {
        return controller.executeRelatedWordsRequest(new JSONObject().put("word", word).put("maxResults", 5)
                .put("languages", new JSONArray().put(language)).put("catalogs", new JSONArray().put("jobs")).toString());
    }

    private static String lineIds(JSONObject result) {
        StringBuilder ids = new StringBuilder();
        JSONArray items = result.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            ids.append(items.getJSONObject(i).getInt("lineId"));
        }
        return ids.toString();
    }

    // facets of line lineId of each part {catalog, project path}, with the term filters {field, value}
    private static byte[] facetsRequest(int lineId, String[][] parts, String[]... termFilters) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDataStream request = new PDataStream(out);
        // The three leading values and the trailing two zeros are written as the request layout
        // expects; only the language, the count of 10, the parts and the filters vary here.
        request.write(false);
        request.write((String) null);
        request.write(1);
        request.write("english");
        request.write(10);
        request.write(parts.length);
        // Each part is written as catalog name, 1, project path, line id and -1.
        for (String[] part : parts) {
            request.write(part[0]);
            request.write(1);
            request.write(part[1]);
            request.write(lineId);
            request.write(-1);
        }
        request.write(termFilters.length);
        // Each term filter is a field and a value followed by two false flags.
        for (String[] filter : termFilters) {
            request.write(filter[0]);
            request.write(filter[1]);
            request.write(false);
            request.write(false);
        }
        request.write(0);
        request.write(0);
        return out.toByteArray();
    }

    // "facet=value" -> count of a binary facets result
    private static Map<String, Integer> facetCounts(byte[] facets) throws Exception {
        PDataStream stream = new PDataStream(facets, 0, facets.length);
        Map<String, Integer> counts = new HashMap<>();
        // Each facet is a name, one int and three booleans that are skipped, then its value count
        // and that many value/count pairs; a count of 0 reads nothing more.
        for (int f = stream.readInt(); f > 0; f--) {
            String name = stream.readString();
            stream.readInt();
            stream.readBool();
            stream.readBool();
            stream.readBool();
            for (int v = stream.readInt(); v > 0; v--) {
                // Keys combine facet and value, for example "facet_text_MAT_english_lang=brass".
                counts.put(name + "=" + stream.readString(), stream.readInt());
            }
        }
        return counts;
    }

    @Test
    void removeDataDeletesLinesAndProjectsWithTheirDocuments() throws Exception {
        // The same project is indexed into catalog "removal" so that removing data leaves "jobs"
        // untouched; openMode append reopens the existing index.
        index("removal", "fulltext", null, hexProject("removal"));
        int id = controller.openIndexGenerator(open("removal", dir.resolve("removal").toString()).put("openMode", "append").toString());
        // 3 lines and the datasheet
        assertEquals(3, controller.removeData(id, "[{\"path\":\"screws/hex.prj\",\"lineIds\":[3]}]"));
        assertEquals(0, controller.removeData(id, "[{\"path\":\"screws/hex.prj\"}]"));
        // id + 100 is no open generator, so removeData returns -1 and addProjectData false; the
        // second close of id returns false because the generator is already closed.
        assertEquals(-1, controller.removeData(id + 100, "[{\"path\":\"screws/hex.prj\"}]"));
        assertFalse(controller.addProjectData(id + 100, hexProject("removal")));
        assertTrue(controller.closeIndexGenerator(id));
        assertFalse(controller.closeIndexGenerator(id));
    }

    @Test
    void closingFailsWhenTheTreePathIndexCannotBeWritten() throws Exception {
        // A directory named treepath.idx blocks the file of that name, so adding the project still
        // succeeds and only closing reports false.
        Files.createDirectories(dir.resolve("unwritable").resolve("treepath.idx"));
        int id = controller.openIndexGenerator(open("unwritable", dir.resolve("unwritable").toString()).toString());
        assertTrue(controller.addProjectData(id, hexProject("unwritable")));
        assertFalse(controller.closeIndexGenerator(id));
    }

    @Test
    void attachedDocumentIsFoundWithPathAndFragments() throws Exception {
        // docHlStart and docHlEnd wrap each hit in the document fragments.
        JSONObject result = search(request("torque", "jobs").put("docHlStart", "<b>").put("docHlEnd", "</b>"));
        assertEquals("1", lineIds(result));
        JSONObject document = result.getJSONArray("items").getJSONObject(0).getJSONArray("documents").getJSONObject(0);
        assertEquals(dir.resolve("sheet.txt").toString(), document.getString("path"));
        assertEquals("This datasheet gives the <b>torque</b> of a hex screw.", document.getJSONArray("fragments").getString(0));
        // With searchDocuments false the datasheet is not searched, and no line has "torque" in
        // its own text.
        assertEquals("", lineIds(search(request("torque", "jobs").put("searchDocuments", false))));

        // a document longer than 100000 characters is indexed whole
        Files.writeString(dir.resolve("manual.txt"), "lorem ".repeat(20000) + "gasket");
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int documents = ProjectData.createProjectDocumentsVector(fb, new int[] { DocumentData.createDocumentData(fb,
                fb.createString("MANUAL"), 0, fb.createString(dir.toString()), fb.createString("manual.txt"),
                fb.createString("english"), DocumentData.createLineIdListVector(fb, new int[] { 1 })) });
        index("manual", "fulltext", null, project(fb, "manual", "screws/hex.prj", new int[] { row(fb, 1, -1, "Hex screw M5") }, documents));
        load("fulltext", "manual", dir.resolve("manual").toString(), true);
        assertEquals("1", lineIds(search(request("gasket", "manual"))));
        load("fulltext", "manual", "", true);
    }

    @Test
    void loadUnloadAndMissingIndex() throws Exception {
        String indexPath = dir.resolve("jobs").toString();
        load("fulltext", "again", indexPath, true);
        assertEquals("32", lineIds(search(request("washer", "again"))));
        // a reload from a missing index keeps the loaded one
        load("fulltext", "again", dir.resolve("nothing").toString(), true);
        assertEquals("32", lineIds(search(request("washer", "again"))));
        load("fulltext", "again", "", true);
        assertNull(search(request("washer", "again")));
        // A catalog that was never loaded gives no searcher, so the search result is null.
        load("fulltext", "missing", dir.resolve("nothing").toString(), true);
        assertNull(search(request("washer", "missing")));
        // without path filters there is no searcher
        assertNull(search(request("washer")));
        // the facets of catalog "part" come from the index "whole" that holds it, also after loading it again
        String wholePath = dir.resolve("whole").toString();
        // The index "whole" holds catalog "part", so the facets request names a catalog that
        // differs from the index name; the second load checks that reloading keeps this working.
        index("whole", "fulltext", null, hexProject("part"));
        load("fulltext", "whole", wholePath, true);
        load("fulltext", "whole", wholePath, true);
        assertNotNull(controller.executeFacetsQuery(facetsRequest(2, new String[][] { { "part", "screws/hex.prj" } })));
        load("fulltext", "whole", "", true);
    }

    @Test
    void searchPagesKeptSearchesAndBinaryResponse() throws Exception {
        JSONObject first = search(request("screw", "jobs").put("limit", 1).put("keepSearch", true));
        assertEquals(2, first.getInt("totalHitCount"));
        int searchId = first.getInt("searchId");
        JSONObject next = search(request("screw", "jobs").put("searchId", searchId).put("lineOffset", -1).put("limit", 3));
        // the next page continues after the first one (both lines score alike)
        assertEquals(1, next.getJSONArray("items").length());
        // The ids 1 and 2 sum to 3 only if the two pages hold different lines, whatever their
        // order.
        assertEquals(3, Integer.parseInt(lineIds(first)) + Integer.parseInt(lineIds(next)));
        // Frees the kept search once both pages are read.
        controller.releaseSearch(searchId);

        // With binaryResponse the result is read as a PDataStream instead of JSON.
        byte[] binary = controller.executeSearchQuery(request("screw", "jobs").put("binaryResponse", true).toString());
        PDataStream stream = new PDataStream(binary, 0, binary.length);
        assertEquals(12, stream.readInt());
        assertEquals(0, stream.readInt());
        assertEquals(2, stream.readInt());
    }

    @Test
    void searchWithItsOwnThreadsEndsThem() throws Exception {
        // Threads alive before the search; any thread that appears afterwards must have ended
        // within 5 seconds of the join.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertEquals(2, search(request("screw", "jobs").put("threadCount", 2).put("facets", true)).getInt("totalHitCount"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    @Test
    void exactQueryOnAStringColumnUsesTheExactField() throws Exception {
        // explainResults adds an explanation text to each item, which shows that the query {steel}
        // hit the field col_text_mat_exact.
        JSONObject result = search(request("MAT={steel}", "jobs").put("explainResults", true));
        assertEquals("1", lineIds(result));
        assertTrue(result.getJSONArray("items").getJSONObject(0).getString("explanation").contains("col_text_mat_exact:steel"));
        JSONObject range = search(request("screw", "jobs").put("rangeFilters", new JSONArray()
                .put(new JSONObject().put("field", "facet_var_L").put("low", 15).put("high", 25))));
        assertEquals("2", lineIds(range));
    }

    @Test
    void negatedNotEqualAndFractionClausesSelectTheirLines() throws Exception {
        assertEquals("1", lineIds(search(request("NOT washer", "jobs"))));
        assertEquals("1", lineIds(search(request("NOT flat NOT brass", "jobs"))));
        assertEquals("31", lineIds(search(request("$lineid<>2", "jobs"))));
        // the upper bound 41/2 (inch fraction) ends the range L 15 - 20.5
        assertEquals("2", lineIds(search(request("15 - 41/2", "jobs"))));
    }

    @Test
    void laterWordsGetTheLowerLimitOfTheFieldBoost() throws Exception {
        // The two names differ only by "fine" before "thread", which moves "thread" one word
        // later.
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int[] rows = { row(fb, 1, -1, "Hex bolt with long shank and thread"), row(fb, 2, -1, "Hex bolt with long shank and fine thread") };
        index("long", "fulltext", null, project(fb, "long", "screws/hex.prj", rows, ProjectData.createProjectDocumentsVector(fb, new int[0])));
        load("fulltext", "long", dir.resolve("long").toString(), true);
        // Read before unloading, because the search needs the catalog loaded.
        JSONArray items = search(request("thread", "long")).getJSONArray("items");
        // unloaded again: mergeIndex merges every loaded catalog
        load("fulltext", "long", "", true);
        // the 7th and the 8th word are both below the limit of the stepped boost
        assertEquals(items.getJSONObject(0).getDouble("score"), items.getJSONObject(1).getDouble("score"));
    }

    @Test
    void exactNumberQueryLeavesValueRangesOut() throws Exception {
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int[] rows = { row(fb, 1, -1, "Hex screw M5", numberColumn(fb, "L", 15, VAR_FULLTEXT_FACET)),
                row(fb, 2, -1, "Hex screw M6", rangeColumn(fb, "L", 10, 30)),
                row(fb, 3, -1, "Hex screw M8", rangeColumn(fb, "D", 10, 30)) };
        index("ranges", "fulltext", null, project(fb, "ranges", "screws/hex.prj", rows,
                ProjectData.createProjectDocumentsVector(fb, new int[0])));
        load("fulltext", "ranges", dir.resolve("ranges").toString(), true);
        assertEquals("3", lineIds(search(request("D=20", "ranges"))));
        assertEquals("", lineIds(search(request("D={20}", "ranges"))));
        // the exact and the plain query of one value are two queries
        assertEquals("12", lineIds(search(request("L={15} OR L=15", "ranges"))));
        // mergeIndex merges every loaded catalog
        load("fulltext", "ranges", "", true);
    }

    @Test
    void erpTextValuesAreSearchedOnlyByTheirGroup() throws Exception {
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int row = row(fb, 1, 2, "Hex screw M5 stock", stringColumn(fb, "SUPPLIER", "Acme", (short) (VAR_FULLTEXT_FACET | ERP)));
        JSONObject groups = new JSONObject().put("groups", new JSONObject()
                .put("G1", new JSONObject().put("varList", new JSONArray().put("SUPPLIER")))
                .put("G2", new JSONObject().put("varList", new JSONArray().put("STOCK"))));
        // The project names catalog "jobs" but is indexed into "erp" of type linkdb, so the
        // searches list both catalogs.
        byte[] erpProject = project(fb, "jobs", "screws/hex.prj", new int[] { row }, ProjectData.createProjectDocumentsVector(fb, new int[0]));
        index("erp", "linkdb", groups, erpProject);
        load("linkdb", "erp", dir.resolve("erp").toString(), true);
        assertEquals("1", lineIds(search(request("acme", "jobs", "erp").put("erpGroupName", "G1"))));
        assertEquals("", lineIds(search(request("acme", "jobs", "erp").put("erpGroupName", "G2"))));
        // The ERP configuration is written as erp.cfg in the shared directory.
        assertTrue(Files.readString(dir.resolve("erp.cfg")).contains("SUPPLIER=group"));
        // a configuration without G2 removes it
        groups.getJSONObject("groups").remove("G2");
        // groups is changed in place, so this second index call sends the configuration without
        // G2.
        index("erp", "linkdb", groups, erpProject);
        assertFalse(Files.readString(dir.resolve("erp.cfg")).contains("G2"));
    }

    @Test
    void facetsQueryExplanationAndHealth() throws Exception {
        Map<String, Integer> counts = facetCounts(controller.executeFacetsQuery(facetsRequest(2, new String[][] { { "jobs", "screws/hex.prj" } })));
        assertTrue(counts.containsKey("facet_text_MAT_english_lang=brass"));
        assertFalse(counts.keySet().stream().anyMatch(value -> value.endsWith("=steel")), "line 1 is not in the part filter");

        // The explanation is binary; its second value is the catalog name.
        byte[] explanation = controller.explainSearchResults(request("washer", "jobs").put("limit", 2).toString());
        PDataStream stream = new PDataStream(explanation, 0, explanation.length);
        assertEquals(2, stream.readInt());
        assertEquals("jobs", stream.readString());
        // checkHealth with the word "screw" on the loaded catalogs is expected to return 1.
        assertEquals(1, controller.checkHealth("screw"));
    }

    @Test
    void facetsQueryTakesThePartsOfEveryCatalogOfTheIndex() throws Exception {
        FlatBufferBuilder fb = new FlatBufferBuilder();
        // Each project needs its own builder because sizedByteArray ends the first one; the two
        // projects name different catalogs.
        byte[] screws = project(fb, "multi", "screws/hex.prj", new int[] { row(fb, 1, -1, "Hex screw M5",
                stringColumn(fb, "MAT", "steel", VAR_FULLTEXT_FACET)) }, ProjectData.createProjectDocumentsVector(fb, new int[0]));
        fb = new FlatBufferBuilder();
        byte[] nuts = project(fb, "sub", "nuts/nut.prj", new int[] { row(fb, 1, -1, "Hex nut M5",
                stringColumn(fb, "MAT", "steel", VAR_FULLTEXT_FACET)) }, ProjectData.createProjectDocumentsVector(fb, new int[0]));
        // Both projects go into the single index "multi".
        index("multi", "fulltext", null, screws, nuts);
        load("fulltext", "multi", dir.resolve("multi").toString(), true);

        // line 1 of each catalog in the index "multi", with a term filter
        byte[] facets = controller.executeFacetsQuery(facetsRequest(1, new String[][] { { "multi", "screws/hex.prj" }, { "sub", "nuts/nut.prj" } },
                new String[] { "facet_text_MAT_english_lang", "steel" }));
        assertEquals(2, facetCounts(facets).get("facet_text_MAT_english_lang=steel"));
        // mergeIndex merges every loaded catalog
        load("fulltext", "multi", "", true);
    }

    @Test
    void highlightMarksTheQueryWords() throws Exception {
        String[] english = { "english" };
        // org.json escapes "/" after "<" as "<\/", hence "<\\/b>" in the expected JSON; the marked
        // fragment comes first, the unmarked one unchanged, and a trailing "true" ends the array.
        assertEquals("[\"Hex <b>screw<\\/b> M5\",\"Flat washer\",\"true\"]", highlight("screw", english,
                "text", "Hex screw M5", "", "english", "text", "Flat washer", "", "english"));
        // With no fragments the result is an empty string.
        assertEquals("", highlight("screw", english));
    }

    // highlighting of fragments given as type, value, variable and language each
    private static String highlight(String query, String[] languages, String... fragments) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDataStream request = new PDataStream(out);
        // The query is followed by three empty strings.
        for (String text : new String[] { query, "", "", "" }) {
            request.write(text);
        }
        request.write(languages.length);
        for (String language : languages) {
            request.write(language);
        }
        // Each fragment takes four strings, so 8 strings give a count of 2.
        request.write(fragments.length / 4);
        for (int f = 0; f < fragments.length; f++) {
            request.write(fragments[f]);
            // After the fourth string of each fragment, f % 4 == 3, a false flag and a 0 close the
            // fragment.
            if (f % 4 == 3) {
                request.write(false);
                request.write(0);
            }
        }
        return controller.executeHighlightRequest(out.toByteArray());
    }

    @Test
    void highlightKeepsToTheQueryFields() throws Exception {
        String[] english = { "english" };
        // a phrase on the column MAT, not on COAT
        assertEquals("[\"<b>stainless steel<\\/b>\",\"stainless steel\",\"true\"]", highlight("MAT=\"stainless steel\"", english,
                "text", "stainless steel", "MAT", "english", "text", "stainless steel", "COAT", "english"));
        // a name without language is found by its exact field, after other fields of the query without fragments
        assertEquals("[\"<b>Hex screw<\\/b>\",\"Flat washer\",\"true\"]", highlight("\"hex screw\"", new String[0],
                "nb", "Hex screw", "", "", "text", "Flat washer", "", "english"));
        // a wildcard ending with "*" matches the whole word
        assertEquals("[\"Stainless <b>steel<\\/b>\",\"true\"]", highlight("s?e*", english, "text", "Stainless steel", "", "english"));
    }

    @Test
    void spellCheckAndRelatedWords() throws Exception {
        // "scerw" has the letters of "screw" out of order; with maxWordsFulltext 0 the suggestion
        // comes from the spell index, and "screw" is expected first.
        JSONArray suggestions = new JSONArray(controller.executeSpellCheckRequest(new JSONObject().put("word", "scerw")
                .put("maxResults", 5).put("maxWords", 5).put("maxWordsFulltext", 0)
                .put("languages", new JSONArray().put("english")).put("catalogs", new JSONArray().put("jobs")).toString()));
        assertEquals("screw", suggestions.getString(0));
        // two words are first searched in the full text; the catalog has no ERP (linkdb) index
        suggestions = new JSONArray(controller.executeSpellCheckRequest(new JSONObject().put("word", "hex scerw")
                .put("maxResults", 5).put("maxWords", 5).put("maxWordsFulltext", 5).put("erpGroupName", "G1")
                .put("languages", new JSONArray().put("english")).put("catalogs", new JSONArray().put("jobs")).toString()));
        // The two words come back together as one suggestion.
        assertTrue(suggestions.toList().contains("hex screw"));
        JSONArray related = new JSONArray(related("screw", "english"));
        // For "screw", nut has count 5 and bolt 3, so nut comes first and bolt's count is 3.
        assertEquals("nut", related.getJSONObject(0).getString("word"));
        assertEquals(3, related.getJSONObject(1).getInt("count"));
        // only the words related to every search word
        assertEquals("[{\"count\":5,\"word\":\"nut\"}]", related("screw washer", "english"));
        // a word that gives no term finds nothing
        assertEquals("[]", related("\u3005", "japanese"));
    }

    @Test
    void fieldAndProjectInfos() throws Exception {
        // The field infos of "jobs" start with the int 4; an empty id array or an unknown catalog
        // gives null.
        byte[] fieldInfos = controller.getFieldInfos("jobs", "fulltext", new int[] { 0 });
        PDataStream stream = new PDataStream(fieldInfos, 0, fieldInfos.length);
        assertEquals(4, stream.readInt());
        assertNull(controller.getFieldInfos("jobs", "fulltext", new int[0]));
        assertNull(controller.getFieldInfos("unknown", "fulltext", new int[] { 0 }));

        // The project infos list the one project with its three lines and the DATASHEET document
        // column.
        JSONObject project = new JSONArray(controller.getProjectInfos("jobs", "fulltext")).getJSONObject(0);
        assertEquals("screws/hex.prj", project.getString("path"));
        assertEquals(3, project.getJSONArray("lines").length());
        assertEquals("DATASHEET", project.getJSONArray("docInfos").getJSONObject(0).getString("column"));
    }

    @Test
    void mergedIndexFindsTheSameRows() throws Exception {
        String merged = dir.resolve("merged").toString();
        // a writer at work on the catalog stops a merge, which leaves the target to the next one
        try (Directory catalog = FSDirectory.open(dir.resolve("jobs")); Lock lock = catalog.obtainLock(IndexWriter.WRITE_LOCK_NAME)) {
            assertThrows(LockObtainFailedException.class, () -> controller.mergeIndex(new JSONObject().put("indexPath", merged).toString()));
        }
        assertTrue(controller.mergeIndex(new JSONObject().put("indexPath", merged).toString()));
        load("fulltext", "merged", merged, true);
        // The merged index must give the same washer line ids as the catalog "jobs".
        assertEquals(lineIds(search(request("washer", "jobs"))), lineIds(search(request("washer", "merged"))));
        // An empty index path makes mergeIndex return false.
        assertFalse(controller.mergeIndex("{\"indexPath\":\"\"}"));
    }
}
