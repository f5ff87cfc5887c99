package de.rennevio.catalogsearch.lucene.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.rennevio.InProcController;
import de.rennevio.catalogsearch.api.ServiceFactory;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.DocumentData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ProjectData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowColumnData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowColumnVariant;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueDataHashItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TranslatedValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TranslatedValueRangeDataItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueRangeDataVariant;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueType;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQuery;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolScorer;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolWeight;
import de.rennevio.util.PDataStream;

import com.google.flatbuffers.FlatBufferBuilder;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.similarities.BooleanSimilarity;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Queries parsed by QueryParser through QueryFactory over a catalog indexed as InProcController does.
 * A first session indexes FILLERS lines without text (each with the facet column LEN 5), so that the project of the
 * second session is a segment of its own
 * (docBaseInParent != 0): line i is ROWS[i - 1] (doc FILLERS + i - 1), line 4 has the value range COLOR
 * (red, blue, dark green; varset COLOR=red), line 5 the translated value range FINISH (ZN without translations, CR
 * "chrome"), line 6 the numeric value 20, and two attached documents belong to line 1.
 * The texts are indexed in english and in german.
 */
class QueryModelTest {
    private static final String[] ROWS = { "Hex screw M5", "Socket screw M5", "Screw hex M6", "Flat washer M5",
            "Screwdriver", "Hex nut M5", "Screws assortment", "Screws screw set" };
    // german compounds of a second project, found as lines 11 to 13 (after the two documents)
    private static final String[] COMPOUNDS = { "Walzlagerung", "Sechskantschraube Mutter Sechskant Schraube Ring",
            "Sechskant Mutter Sechskant Schraube" };
    // from MaxDocsPerSegment (stubs/setup/partsol.cfg) on, closing the index does not merge the segments
    private static final int FILLERS = 50000;

    private static InProcController controller;
    private static IndexSearcher searcher;

    @BeforeAll
    static void indexCatalog(@TempDir Path dir) throws Exception {
        System.loadLibrary("pstub");
        for (String name : new String[] { "torque1.pdf", "torque2.pdf" }) {
            writePdf(dir.resolve(name), "Torque specification");
        }
        // the host creates the controller (package-private constructor)
        Constructor<InProcController> ctor = InProcController.class.getDeclaredConstructor(String.class, String.class);
        ctor.setAccessible(true);
        controller = ctor.newInstance(dir.toString(), dir.toString());
        String indexPath = dir.resolve("qm").toString();
        int id = controller.openIndexGenerator(new JSONObject().put("catalog", "qm").put("indexPath", indexPath).toString());
        controller.addProjectData(id, project("z/filler.prj", new String[FILLERS], null));
        controller.closeIndexGenerator(id);
        id = controller.openIndexGenerator(new JSONObject().put("catalog", "qm").put("indexPath", indexPath)
                .put("openMode", "append").toString());
        controller.addProjectData(id, project("a/fasteners.prj", ROWS, dir.toString()));
        controller.addProjectData(id, project("b/compounds.prj", COMPOUNDS, null));
        controller.closeIndexGenerator(id);
        // attached documents are resolved through the doc id index of the loaded catalog
        controller.loadSearchIndex(new JSONObject().put("fulltext", new JSONArray().put(new JSONObject()
                .put("catalogName", "qm").put("indexPath", indexPath).put("preload", false)
                .put("onlySearchIndex", true).put("boost", 1))).toString());
        searcher = new IndexSearcher(ServiceFactory.getIndexManager().getIndexReader(FieldDefinitions.IndexType.Fulltext, "qm"));
        searcher.setSimilarity(new BooleanSimilarity());
        assertEquals(FILLERS, searcher.getIndexReader().leaves().get(1).docBaseInParent);
    }

    private static void writePdf(Path file, String text) throws Exception {
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            pdf.save(file.toFile());
        }
    }

    private static int text(FlatBufferBuilder fb, String value) {
        return TextValueData.createTextValueData(fb, TextValueData.createValuesVector(fb, new int[] {
                TextValueDataHashItem.createTextValueDataHashItem(fb, fb.createString("english"), fb.createString(value)),
                TextValueDataHashItem.createTextValueDataHashItem(fb, fb.createString("german"), fb.createString(value)) }));
    }

    // rows: nb texts (null: line with the facet column only); with documentDir the two documents of line 1
    private static byte[] project(String path, String[] rows, String documentDir) {
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int facetColumns = TableRowData.createColumnsVector(fb, new int[] { TableRowColumnData.createTableRowColumnData(fb,
                fb.createString("LEN"), ValueType.Number, (short) 8, TableRowColumnVariant.NumericData,
                NumericData.createNumericData(fb, 5, 5, 0)) });
        int[] rowOffsets = new int[rows.length];
        for (int r = 0; r < rows.length; r++) {
            int nb = rows[r] != null ? text(fb, rows[r]) : 0;
            int columns = rows[r] != null ? 0 : facetColumns;
            int varset = 0;
            if (r == 3 && rows[r] != null) {
                int values = TextValueRangeData.createValueVector(fb, new int[] { fb.createString("red"), fb.createString("blue"),
                        fb.createString("dark green") });
                int range = ValueRangeData.createValueRangeData(fb, false, ValueRangeDataVariant.TextValueRangeData,
                        TextValueRangeData.createTextValueRangeData(fb, values));
                columns = TableRowData.createColumnsVector(fb, new int[] { TableRowColumnData.createTableRowColumnData(fb,
                        fb.createString("COLOR"), ValueType.Text, (short) 3, TableRowColumnVariant.ValueRangeData, range) });
                varset = fb.createString("{COLOR=red}");
            }
            if (r == 4 && rows[r] != null) {
                int items = TranslatedValueRangeData.createValueVector(fb, new int[] {
                        TranslatedValueRangeDataItem.createTranslatedValueRangeDataItem(fb, fb.createString("ZN"), 0),
                        TranslatedValueRangeDataItem.createTranslatedValueRangeDataItem(fb, fb.createString("CR"), text(fb, "chrome")) });
                int range = ValueRangeData.createValueRangeData(fb, false, ValueRangeDataVariant.TranslatedValueRangeData,
                        TranslatedValueRangeData.createTranslatedValueRangeData(fb, items));
                columns = TableRowData.createColumnsVector(fb, new int[] { TableRowColumnData.createTableRowColumnData(fb,
                        fb.createString("FINISH"), ValueType.Text, (short) 3, TableRowColumnVariant.ValueRangeData, range) });
            }
            if (r == 5 && rows[r] != null) {
                // searched in "numbervalues"
                columns = TableRowData.createColumnsVector(fb, new int[] { TableRowColumnData.createTableRowColumnData(fb,
                        fb.createString("LEN"), ValueType.Number, (short) 2, TableRowColumnVariant.NumericData,
                        NumericData.createNumericData(fb, 20, 20, 0)) });
            }
            TableRowData.startTableRowData(fb);
            TableRowData.addLineId(fb, r + 1);
            TableRowData.addLineSubId(fb, -1);
            if (nb != 0) {
                TableRowData.addNb(fb, nb);
            }
            if (varset != 0) {
                TableRowData.addVarset(fb, varset);
            }
            if (columns != 0) {
                TableRowData.addColumns(fb, columns);
            }
            rowOffsets[r] = TableRowData.endTableRowData(fb);
        }
        int documents = 0;
        if (documentDir != null) {
            int[] documentOffsets = new int[2];
            for (int d = 0; d < 2; d++) {
                documentOffsets[d] = DocumentData.createDocumentData(fb, fb.createString("DOC"), 0, fb.createString(documentDir),
                        fb.createString("torque" + (d + 1) + ".pdf"), fb.createString("english"),
                        DocumentData.createLineIdListVector(fb, new int[] { 1 }));
            }
            documents = ProjectData.createProjectDocumentsVector(fb, documentOffsets);
        }
        int nn = text(fb, "Fasteners");
        int catalog = fb.createString("qm");
        int prjPath = fb.createString(path);
        // tree folder cat/qm/z (fillers), cat/qm/a or cat/qm/b
        int treepath = ProjectData.createTreepathVector(fb, new int[] { fb.createString("cat/qm/" + path.substring(0, 1)) });
        int rowVector = ProjectData.createRowsVector(fb, rowOffsets);
        ProjectData.startProjectData(fb);
        ProjectData.addCatalogName(fb, catalog);
        ProjectData.addCatalogPath(fb, catalog);
        ProjectData.addPath(fb, prjPath);
        ProjectData.addTreepath(fb, treepath);
        ProjectData.addIndexProjectData(fb, documents != 0);
        ProjectData.addNn(fb, nn);
        if (documents != 0) {
            ProjectData.addProjectDocuments(fb, documents);
        }
        ProjectData.addRows(fb, rowVector);
        fb.finish(ProjectData.endProjectData(fb));
        return fb.sizedByteArray();
    }

    // field -> "term: doc ids" of its terms in the field infos of the given docs
    private static Map<String, List<String>> fieldInfos(int... docIds) {
        byte[] data = controller.getFieldInfos("qm", "fulltext", docIds);
        PDataStream stream = new PDataStream(data, 0, data.length);
        stream.readInt();
        stream.readInt();
        Map<String, List<String>> fields = new HashMap<>();
        for (int f = stream.readInt(); f > 0; f--) {
            List<String> terms = fields.computeIfAbsent(stream.readString(), k -> new ArrayList<>());
            for (int t = stream.readInt(); t > 0; t--) {
                StringBuilder term = new StringBuilder(stream.readString()).append(':');
                for (int d = stream.readInt(); d > 0; d--) {
                    term.append(' ').append(stream.readInt());
                    stream.readInt();
                    for (int p = 2 * stream.readInt(); p > 0; p--) {
                        stream.readInt();
                    }
                }
                terms.add(term.toString());
            }
        }
        return fields;
    }

    private static Query query(String text, boolean searchDocuments) throws Exception {
        return QueryFactory.createQuery(text, List.of("english"), null, searchDocuments);
    }

    // line ids of the hits, best first (equal scores by line)
    private static List<Integer> lines(Query query) throws Exception {
        List<Integer> lines = new ArrayList<>();
        for (ScoreDoc hit : searcher.search(query, 20).scoreDocs) {
            lines.add(hit.doc - FILLERS + 1);
        }
        return lines;
    }

    private static List<Integer> lines(String text) throws Exception {
        return lines(query(text, false));
    }

    private static Set<Integer> lineSet(String text) throws Exception {
        return new TreeSet<>(lines(text));
    }

    // varset of the first hit of a search through LuceneSearchService
    private static String varset(String text) throws Exception {
        JSONObject request = new JSONObject().put("query", text).put("languages", new JSONArray().put("english"))
                .put("pathFilters", new JSONArray().put(new JSONObject().put("catalogList", new JSONArray().put("qm"))));
        JSONObject result = new JSONObject(new String(controller.executeSearchQuery(request.toString()), StandardCharsets.UTF_8));
        return result.getJSONArray("items").getJSONObject(0).getString("varset");
    }

    @Test
    void itemKindsFindTheirRows() throws Exception {
        assertEquals(List.of(4), lines("washer"));
        // prefix: also the stem of "Screwdriver"
        assertEquals(Set.of(1, 2, 3, 5, 7, 8), lineSet("screw*"));
        assertEquals(List.of(4), lines("w?sher"));
        // exact: no stemmed form ("Screws"), no longer word
        assertEquals(List.of(3, 1, 2, 8), lines("{screw}"));
        assertEquals(List.of(1), lines("\"hex screw\""));
        assertEquals(Set.of(4, 6), lineSet("washer OR nut"));
        // number: range query wrapped into the disjunction of the word
        assertEquals(List.of(6), lines("20"));
    }

    @Test
    void itemsOfAQueryAreAnded() throws Exception {
        assertEquals(Set.of(1, 3), lineSet("hex screw"));
        assertEquals(List.of(6), lines("hex 20"));
        assertEquals(List.of(), lines("hex washer"));
    }

    @Test
    void phraseFollowsPositions() throws Exception {
        // "hex screw" finds line 1 only (itemKindsFindTheirRows)
        assertEquals(List.of(3), lines("\"screw hex\""));
        assertEquals(List.of(), lines("\"screw socket\""));
    }

    @Test
    void compoundWordsMatchTheirParts() throws Exception {
        // "wälz" is in no text: the word still matches by its form without umlaut
        assertEquals(List.of(11), lines(QueryFactory.createQuery("Wälzlagerung", List.of("german"), null, false)));
        // line 13 by its parts "Sechskant Schraube" only, after "Sechskant Mutter"
        assertEquals(Set.of(12, 13), new TreeSet<>(lines(QueryFactory.createQuery("Sechskantschraube", List.of("german"), null, false))));
        // line 12 by the parts after the whole word
        assertEquals(List.of(12), lines(QueryFactory.createQuery("\"Sechskantschraube Ring\"", List.of("german"), null, false)));
    }

    @Test
    void boostsRankTheHits() throws Exception {
        // the unstemmed form and the earlier position score higher; "Screws" matches by its stem only,
        // line 8 by its best position (the second word)
        assertEquals(List.of(3, 1, 2, 8, 7), lines("screw"));
        // the query word before its stem
        assertEquals(List.of(7, 8, 3, 1, 2), lines("screws"));
        // the explanation sums the best boost of every item, as the score does
        Query query = query("hex screw", false);
        for (ScoreDoc hit : searcher.search(query, 20).scoreDocs) {
            Explanation explanation = searcher.explain(query, hit.doc);
            assertEquals(hit.score, explanation.getValue().floatValue(), 1e-5);
            assertEquals(2, explanation.getDetails().length);
        }
    }

    @Test
    void matchedValuesRestoreTheVarset() throws Exception {
        // the result line gets the value of its value range that the query matched: a word or a prefix
        assertEquals("{COLOR=blue}", varset("blue washer"));
        assertEquals("{COLOR=dark green}", varset("gre*"));
        assertEquals("{COLOR=red}", varset("washer"));
        assertEquals("{FINISH=CR}", varset("chrome"));
    }

    @Test
    void oneCollectorKeepsWhatEverySegmentFound() throws Exception {
        // a collector searched over all segments, as for the numeric sideways docs of a faceted search
        PSolTopScoreDocCollector collector = new PSolTopScoreDocCollector(20, true, true);
        collector.setChildFolderFilter("cat/qm");
        PSolQuery query = (PSolQuery) query("fasteners", false);
        query.setCheckInCommonField(true);
        searcher.search(query, collector);
        // every line has the project name
        assertEquals(FILLERS + ROWS.length + COMPOUNDS.length, collector.getTotalHits());
        assertEquals(FILLERS + ROWS.length + COMPOUNDS.length, collector.getDocsFoundInCommonField().size());
        assertEquals(Set.of("z", "a", "b"), Set.copyOf(collector.getCollectedChilds()));
    }

    @Test
    void documentMatchesMoveToTheirLine() throws Exception {
        Query query = query("torque", true);
        // once, although both documents match
        assertEquals(List.of(1), lines(query));
        PSolWeight weight = (PSolWeight) searcher.createWeight(searcher.rewrite(query), ScoreMode.COMPLETE, 1);
        PSolScorer scorer = (PSolScorer) weight.scorer(searcher.getIndexReader().leaves().get(1));
        assertEquals(0, scorer.iterator().nextDoc());
        // the document docs follow the rows in the segment
        assertEquals(List.of(ROWS.length, ROWS.length + 1), scorer.getReferencedDocList());
    }

    @Test
    void fieldInfosReadEachDocInItsSegment() throws Exception {
        // the facet LEN of the fillers, not of line 6 (LEN 20 without facet)
        assertEquals(List.of("5.0: 0"), fieldInfos(0, FILLERS + 5).get("facet_var_LEN"));
    }
}
