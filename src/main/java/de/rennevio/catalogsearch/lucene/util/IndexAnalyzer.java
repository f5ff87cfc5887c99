package de.rennevio.catalogsearch.lucene.util;

import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ServiceFactory;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.index.FieldInfoData;
import de.rennevio.catalogsearch.lucene.index.ProjectInfoData;
import de.rennevio.util.Containers;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PLogger;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * Dumps index contents for a caller-chosen set of top-level doc ids: per-field terms with their
 * matching documents, and per-project line and document entries for live documents.
 */
public class IndexAnalyzer {

    private static final PLogger logger = new PLogger(IndexAnalyzer.class.getSimpleName());

    private final IndexReader reader;

    public IndexAnalyzer(IndexReader reader) {
        this.reader = reader;
    }

    /**
     * Terms that are not valid UTF-8, such as encoded numeric terms, throw here and fall back to
     * BytesRef.toString, which prints the raw bytes.
     */
    private String bytesRefToString(BytesRef ref) {
        try {
            return ref.utf8ToString();
        } catch (Exception e) {
            return ref.toString();
        }
    }

    /**
     * docFilter holds top-level doc ids and should be ascending. The postings cursor only moves
     * forward, so an id below the current cursor is skipped: for filter {3, 7, 5}, id 5 is dropped
     * once the cursor has reached 7.
     */
    private void processTextualColumn(FieldInfoData.Item item, Terms terms, int[] docFilter) throws IOException {
        item.terms = new ArrayList<>();
        TermsEnum termsEnum = terms.iterator();

        for (BytesRef termRef = termsEnum.next(); termRef != null; termRef = termsEnum.next()) {
            FieldInfoData.Term termData = null;

            // Positions and payloads are read below, so the enum is requested with POSITIONS.
            PostingsEnum postings = termsEnum.postings(null, PostingsEnum.POSITIONS);
            int currentDoc = -1;

            for (int nextDoc : docFilter) {
                if (nextDoc < currentDoc) {
                    // unsorted input Doc-Ids
                    continue;
                }

                try {
                    // advance() needs a target beyond the current doc. Here nextDoc is never below
                    // currentDoc, so "not equal" means "strictly ahead".
                    if (currentDoc != nextDoc) {
                        currentDoc = postings.advance(nextDoc);
                    }

                    // Postings are exhausted, so no later filter id can contain this term.
                    if (currentDoc == DocIdSetIterator.NO_MORE_DOCS) {
                        break;
                    }

                    // The term is absent from nextDoc. The cursor stays where it landed because a
                    // later filter id may equal it.
                    if (currentDoc > nextDoc) {
                        continue;
                    }
                } catch (Exception ignored) {
                    // A failing advance skips only this filter id. The remaining ids are still
                    // tried.
                    continue; // expected
                }

                // Created lazily, so a term that occurs in none of the filtered documents is left
                // out of item.terms.
                if (termData == null) {
                    termData = new FieldInfoData.Term();
                    termData.documents = new ArrayList<>();
                    termData.term = bytesRefToString(termRef);
                }

                FieldInfoData.Doc doc = new FieldInfoData.Doc();
                doc.id = nextDoc;
                doc.freq = postings.freq();

                if (doc.freq > 0) {
                    doc.positions = new Containers.IntList();
                    doc.positions.ensureCapacity(doc.freq);
                    doc.payloads = new Containers.IntList();
                    doc.payloads.ensureCapacity(doc.freq);

                    for (int freqIndex = 0; freqIndex < doc.freq; freqIndex++) {
                        int pos = postings.nextPosition();
                        doc.positions.add(pos);

                        int docPayload = 0;
                        BytesRef payload = postings.getPayload();
                        // Only one-byte payloads are recorded. The byte is signed, so values range
                        // from -128 to 127. Any other payload is stored as 0.
                        if (payload != null && payload.length == 1) {
                            docPayload = payload.bytes[payload.offset];
                        }

                        doc.payloads.add(docPayload);
                    }
                }

                termData.documents.add(doc);
            }

            if (termData != null) {
                item.terms.add(termData);
            }
        }
    }

    /**
     * Reads point-indexed fields. Returns false, which drops the field, when no filtered document
     * has a point value, because item.terms then stays null. The filter goes into a hash set
     * because point visiting is not in doc order.
     */
    private boolean processNumericColumn(FieldInfoData.Item item, IndexReader reader, String field, int[] docFilter) throws IOException {
        final IntSet filter = new IntOpenHashSet(docFilter); // preprocess docfilter to allow fast contains

        for (LeafReaderContext ctx : reader.leaves()) {
            PointValues values = ctx.reader().getPointValues(field);

            if (values == null) {
                continue;
            }

            // One collector per leaf, each with its own maps. A value present in two leaves
            // therefore becomes two separate Term entries.
            class DocCollector implements PointValues.IntersectVisitor {

                private final FieldInfoData.Item item;
                private final Map<BytesRef, IntList> doubleValuesToDocs = new HashMap<>();
                private final Int2ObjectMap<IntList> intValuesToDocs = new Int2ObjectOpenHashMap<>();
                private final IntSet docFilter;
                private final boolean intMode;
                private final int docBase;

                public DocCollector(FieldInfoData.Item item, IntSet docFilter, int docBase, boolean intMode) {
                    this.item = item;
                    this.docFilter = docFilter;
                    this.intMode = intMode;
                    this.docBase = docBase;
                }

                void commit() {
                    if (!intMode) {
                        createTermList(item, doubleValuesToDocs);
                    } else {
                        createTermList(item, intValuesToDocs);
                    }
                }

                /**
                 * Only called for cells reported as fully inside the query. compare() never
                 * reports that, so every doc arrives through the packed-value overload.
                 */
                @Override
                public void visit(int i) {
                    //noop
                }

                @Override
                public void visit(int docID, byte[] packedValue) {
                    // Converts the leaf-local id to the top-level id that docFilter uses.
                    docID += docBase;
                    if (docFilter != null && !docFilter.contains(docID)) {
                        return;
                    }

                    if (intMode) {
                        // Only the first dimension is decoded. Further dimensions are ignored.
                        int val = IntPoint.decodeDimension(packedValue, 0);
                        IntList docList = intValuesToDocs.computeIfAbsent(val, k -> new IntArrayList());
                        docList.add(docID);
                    } else {
                        // Copied so the map key keeps its bytes after this callback returns.
                        BytesRef ref = new BytesRef(Arrays.copyOf(packedValue, packedValue.length));
                        IntList docList = doubleValuesToDocs.computeIfAbsent(ref, k -> new IntArrayList());
                        docList.add(docID);
                    }
                }

                @Override
                public PointValues.Relation compare(byte[] minPackedValue, byte[] maxPackedValue) {
                    return PointValues.Relation.CELL_CROSSES_QUERY;
                }
            }

            // 8-byte dimensions are keyed by bytes and later rendered with DoublePoint decoding.
            // 4-byte dimensions are keyed as ints. Other widths add nothing.
            if (values.getBytesPerDimension() == Double.BYTES) {
                DocCollector collector = new DocCollector(item, filter, ctx.docBase, false);
                values.intersect(collector);
                collector.commit();
            } else if (values.getBytesPerDimension() == Integer.BYTES) {
                DocCollector collector = new DocCollector(item, filter, ctx.docBase, true);
                values.intersect(collector);
                collector.commit();
            }
        }

        return item.terms != null;
    }

    /**
     * Reads numeric doc values. It always returns true, so the field is kept even when no filtered
     * document has a value; item.terms is then null.
     */
    private boolean processDocValueColumn(FieldInfoData.Item item, IndexReader reader, String field, int[] docFilter) throws IOException {
        final Map<BytesRef, IntList> valuesToDocs = new HashMap<>();

        for (LeafReaderContext ctx : reader.leaves()) {
            // One iterator per leaf. Its position carries over between filter ids, and
            // advanceExact only moves forward, so ids should be ascending within each leaf.
            NumericDocValues docValues = org.apache.lucene.index.DocValues.getNumeric(ctx.reader(), field);
            if (docValues == null) {
                continue;
            }

            int docBase = ctx.docBase;
            for (int docId : docFilter) {
                try {
                    // The top-level id is used only by the leaf whose range [docBase, docBase +
                    // maxDoc) contains it. Example: docBase 100 and maxDoc 50 accept ids 100 to
                    // 149 as local ids 0 to 49.
                    if (docId < docBase || docId - docBase >= ctx.reader().maxDoc() || !docValues.advanceExact(docId - docBase)) {
                        continue;
                    }
                } catch (Exception ignored) {
                    continue; // expected
                }

                long val = docValues.longValue();
                byte[] data = new byte[Long.BYTES];
                // Stored as 8 sortable bytes. createTermList renders every key shorter than 32
                // bytes as a double.
                NumericUtils.longToSortableBytes(val, data, 0);
                BytesRef ref = new BytesRef(data);

                IntList docList = valuesToDocs.computeIfAbsent(ref, k -> new IntArrayList());
                docList.add(docId);
            }
        }

        createTermList(item, valuesToDocs);
        return true;
    }

    /**
     * Only fields named with the "facet_range_" prefix are read. For any other binary field this
     * returns false and the field is dropped.
     */
    private boolean processRangeValueColumn(FieldInfoData.Item item, IndexReader reader, String field, int[] docFilter) throws IOException {
        if (!item.fieldName.startsWith("facet_range_")) {
            return false;
        }

        final Map<BytesRef, IntList> valuesToDocs = new HashMap<>();

        for (LeafReaderContext ctx : reader.leaves()) {
            BinaryDocValues docValues = org.apache.lucene.index.DocValues.getBinary(ctx.reader(), field);
            if (docValues == null) {
                continue;
            }

            int docBase = ctx.docBase;
            for (int docId : docFilter) {
                try {
                    if (docId < docBase || docId - docBase >= ctx.reader().maxDoc() || !docValues.advanceExact(docId - docBase)) {
                        continue;
                    }
                } catch (Exception ignored) {
                    continue; // expected
                }

                BytesRef val = docValues.binaryValue();

                PDataStream stream = new PDataStream(val);
                // Value layout: an int count, two doubles that are skipped here, then count pairs
                // of (min, max) doubles.
                int size = stream.readInt();
                stream.readDouble();
                stream.readDouble();

                for (int i = 0; i < size; i++) {
                    double min = stream.readDouble();
                    double max = stream.readDouble();

                    // A range narrower than 1e-5 is treated as a single value and gets an 8-byte
                    // key, so it prints like a plain number.
                    if (Math.abs(min - max) < 1e-5) {
                        byte[] data = new byte[Long.BYTES];
                        NumericUtils.longToSortableBytes(NumericUtils.doubleToSortableLong(min), data, 0);
                        BytesRef ref = new BytesRef(data);

                        IntList docList = valuesToDocs.computeIfAbsent(ref, k -> new IntArrayList());
                        docList.add(docId);
                    } else {
                        // 32-byte key: min at offset 0, a flag long at 8, max at 16, and bytes 24
                        // to 31 left zero. The length of 32 is what selects range rendering in
                        // createTermList.
                        byte[] data = new byte[32];
                        NumericUtils.longToSortableBytes(NumericUtils.doubleToSortableLong(min), data, 0);
                        // From 14 in the flag slot, createTermList reads step 0 (not printed),
                        // number flag 14 (14 & 15) and qualifier 0 (14 >> 8).
                        NumericUtils.longToSortableBytes(14L, data, 8);
                        NumericUtils.longToSortableBytes(NumericUtils.doubleToSortableLong(max), data, 16);
                        BytesRef ref = new BytesRef(data);

                        IntList docList = valuesToDocs.computeIfAbsent(ref, k -> new IntArrayList());
                        docList.add(docId);
                    }
                }
            }
        }

        createTermList(item, valuesToDocs);
        return true;
    }

    /**
     * Turns collected byte keys into terms. Keys shorter than 32 bytes print as one double. Longer
     * keys print as "min - max /step [flag, qualifier]".
     */
    private void createTermList(FieldInfoData.Item item, Map<BytesRef, IntList> valuesToDocs) {
        if (!valuesToDocs.isEmpty()) {
            if (item.terms == null) {
                item.terms = new ArrayList<>();
            }

            for (Map.Entry<BytesRef, IntList> entry : valuesToDocs.entrySet()) {
                FieldInfoData.Term term = new FieldInfoData.Term();

                BytesRef key = entry.getKey();
                if (key.length < 32) {
                    term.term = String.valueOf(DoublePoint.decodeDimension(key.bytes, 0));
                } else {
                    // The high 32 bits hold the step as float bits. In the low int, bits 0 to 3
                    // hold the number flag and bits 8 and up hold the qualifier. Example:
                    // 0x3F000000_00000203 gives step 0.5, flag 3 and qualifier 2.
                    long longValue = NumericUtils.sortableBytesToLong(key.bytes, 8);

                    int rightHalf = (int) longValue;
                    int numberFlag = rightHalf & ((1 << 4) - 1);
                    // This is an arithmetic shift, so a set sign bit gives a negative qualifier,
                    // and only positive qualifiers are printed.
                    int qualifier = rightHalf >> 8;
                    float step = Float.intBitsToFloat((int) (longValue >> 32));

                    double valueMin = DoublePoint.decodeDimension(key.bytes, 0);
                    double valueMax = DoublePoint.decodeDimension(key.bytes, 16);

                    StringBuilder sb = new StringBuilder();
                    sb.append(valueMin);
                    if (valueMax - valueMin > 1e-5) {
                        sb.append(" - ");
                        sb.append(valueMax);
                    }

                    if (step != 0f) {
                        sb.append(" /");
                        sb.append(step);
                    }

                    // A flag at or beyond the enum size suppresses the whole bracket, qualifier
                    // included. A flag in range that matches none of the four names leaves the
                    // bracket without a label.
                    if (numberFlag < FieldDefinitions.NumberFlag.values().length) {
                        sb.append(" [");
                        if (numberFlag == FieldDefinitions.NumberFlag.Original.ordinal()) {
                            sb.append("stored");
                        } else if (numberFlag == FieldDefinitions.NumberFlag.Converted.ordinal()) {
                            sb.append("converted");
                        } else if (numberFlag == FieldDefinitions.NumberFlag.OriginalMatching.ordinal()) {
                            sb.append("matching");
                        } else if (numberFlag == FieldDefinitions.NumberFlag.NoUnit.ordinal()) {
                            sb.append("no unit");
                        }

                        if (qualifier > 0) {
                            sb.append(", ");
                            sb.append(qualifier);
                        }

                        sb.append("]");
                    }

                    term.term = sb.toString();
                }

                fillTermData(item, term, entry.getValue());
            }
        }
    }

    /**
     * Int-keyed variant: each key is printed as a decimal integer.
     */
    private void createTermList(FieldInfoData.Item item, Int2ObjectMap<IntList> valuesToDocs) {
        if (!valuesToDocs.isEmpty()) {
            if (item.terms == null) {
                item.terms = new ArrayList<>();
            }

            valuesToDocs.forEach((k, v) -> {
                FieldInfoData.Term term = new FieldInfoData.Term();
                term.term = String.valueOf(k);

                fillTermData(item, term, v);
            });
        }
    }

    /**
     * Point, doc-value and range terms carry no positions or payloads, so each document gets freq
     * 1. item.terms must already exist.
     */
    private void fillTermData(FieldInfoData.Item item, FieldInfoData.Term term, IntList value) {
        term.documents = new ArrayList<>();

        for (int docID : value) {
            FieldInfoData.Doc doc = new FieldInfoData.Doc();
            doc.id = docID;
            doc.freq = 1;
            term.documents.add(doc);
        }

        item.terms.add(term);
    }

    /**
     * Returns null when there is no reader or no field infos. A field with indexed terms is always
     * read as text. Otherwise it is read by its doc-values type: NONE means points, NUMERIC means
     * numeric doc values, BINARY means range values. Any other type is listed with no terms.
     */
    public FieldInfoData retrieveFieldInfos(int[] docFilter) {
        FieldInfoData ret = null;

        if (reader != null) {
            FieldInfos infos;
            // A leaf reader exposes its field infos directly. A composite reader needs them merged
            // across its leaves.
            if (reader instanceof LeafReader) {
                infos = ((LeafReader) reader).getFieldInfos();
            } else {
                infos = FieldInfos.getMergedFieldInfos(reader);
            }

            if (infos != null) {
                ret = new FieldInfoData();
                // numDocs excludes deleted documents. They are counted separately.
                ret.numDocs = reader.numDocs();
                ret.numDeletedDocs = reader.numDeletedDocs();

                if (infos.size() > 0) {
                    ret.fields = new ArrayList<>();
                }

                for (int i = 0; i < infos.size(); i++) {
                    FieldInfo info = infos.fieldInfo(i);

                    FieldInfoData.Item item = new FieldInfoData.Item();
                    item.fieldName = info.name;
                    try {
                        Terms terms;
                        if (reader instanceof LeafReader) {
                            terms = ((LeafReader) reader).terms(info.name);
                        } else {
                            terms = MultiTerms.getTerms(reader, info.name);
                        }

                        if (terms != null) {
                            processTextualColumn(item, terms, docFilter);
                        } else {
                            DocValuesType dvType = info.getDocValuesType();
                            if (dvType == DocValuesType.NONE) {
                                if (!processNumericColumn(item, reader, info.name, docFilter)) {
                                    item = null;
                                }
                            } else if (dvType == DocValuesType.NUMERIC) {
                                if (!processDocValueColumn(item, reader, info.name, docFilter)) {
                                    item = null;
                                }
                            } else if (dvType == DocValuesType.BINARY) {
                                if (!processRangeValueColumn(item, reader, info.name, docFilter)) {
                                    item = null;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failing field is still added below, holding whatever was collected
                        // before the exception.
                        logger.trace(e.getMessage());
                    }

                    if (item == null) {
                        continue;
                    }

                    ret.fields.add(item);
                }
            }
        }

        return ret;
    }

    /**
     * Groups live documents by project path. A document with a line entry becomes a Line. A
     * document without one is decoded from "facet_document_id" into a DocInfo. Returns an empty
     * list when the index manager has no data or doc-id index for this reader.
     */
    public List<ProjectInfoData> retrieveProjectInfos() {
        List<ProjectInfoData> projects = new ArrayList<>();

        if (reader != null) {
            Bits bits = MultiBits.getLiveDocs(reader);
            Map<String, ProjectInfoData> prjLookup = new HashMap<>();
            Map<String, List<ProjectInfoData.DocInfo>> docLookup = new HashMap<>();
            BinaryDocValues docValues = null;

            try {
                // Merged view with top-level doc ids. The loop below visits ids in ascending
                // order, as advanceExact requires.
                docValues = org.apache.lucene.index.MultiDocValues.getBinaryValues(reader, "facet_document_id");
            } catch (IOException e) {
                // not existing
            }

            int docCount = reader.maxDoc();
            IIndexManager indexManager = ServiceFactory.getIndexManager();
            IIndexManager.IIndexReaderData readerData = indexManager.findReaderData(reader);
            if (readerData == null) {
                return projects;
            }

            IDocIdIndex docIdIndex = readerData.getDocIdIndex();
            if (docIdIndex == null) {
                return projects;
            }

            for (int d = 0; d < docCount; d++) {
                try {
                    // A null live-docs value means the reader has no deletions.
                    if (bits != null && !bits.get(d)) {
                        continue;
                    }

                    IDocIdIndex.LineData lineData = docIdIndex.findLineData(d);
                    if (lineData == null) {
                        if (docValues != null) {
                            Document doc = reader.document(d);
                            String contents = doc.get("document");

                            if (docValues.advanceExact(d)) {
                                BytesRef data = docValues.binaryValue();
                                if (data != null) {
                                    try {
                                        PDataStream stream = new PDataStream(data);
                                        // Value layout: one string that is skipped, the project
                                        // path string, an int count, then count int line ids. A
                                        // malformed value drops only this document.
                                        stream.readString();
                                        String prjPath = stream.readString();

                                        int lineCount = stream.readInt();
                                        IntArrayList lineIds = new IntArrayList(lineCount);
                                        for (int i = 0; i < lineCount; i++) {
                                            int lineId = stream.readInt();
                                            lineIds.add(lineId);
                                        }

                                        ProjectInfoData.DocInfo docData = new ProjectInfoData.DocInfo();
                                        docData.docId = d;
                                        docData.column = doc.get("column");
                                        docData.lineIds = lineIds;
                                        docData.content = contents;

                                        List<ProjectInfoData.DocInfo> itemList = docLookup.computeIfAbsent(prjPath, k -> new ArrayList<>());
                                        itemList.add(docData);
                                    } catch (Exception ignored) {
                                        //expected
                                    }
                                }
                            }
                        }

                        continue;
                    }

                    String path = lineData.path;
                    ProjectInfoData prjInfo = prjLookup.get(path);
                    if (prjInfo == null) {
                        prjInfo = new ProjectInfoData();
                        prjInfo.path = path;
                        prjLookup.put(path, prjInfo);
                    }

                    int lineId = lineData.lineId;
                    int lineSubId = lineData.lineSubId;
                    String varset = lineData.varset;
                    ProjectInfoData.Line line = null;

                    if (prjInfo.lines == null) {
                        prjInfo.lines = new ArrayList<>();
                    } else {
                        // Lines are identified by (lineId, lineSubId, varset), with two null
                        // varsets counted as equal. The search is linear over the project's lines.
                        line = prjInfo.lines.stream().filter(l -> l.lineId == lineId && l.lineSubId == lineSubId && ((l.varset == null && varset == null) || (l.varset != null && l.varset.equals(varset)))).findAny().orElse(null);
                    }

                    if (line == null) {
                        line = new ProjectInfoData.Line();
                        line.docId = d;
                        line.lineId = lineId;
                        line.lineSubId = lineSubId;
                        line.varset = varset;
                        prjInfo.lines.add(line);
                    } else {
                        // When several documents share a line key, the last one visited keeps the
                        // line, which is the highest doc id.
                        line.docId = d;
                    }
                } catch (Exception e) {
                }
            }

            // Project order follows HashMap iteration and is unspecified. DocInfos are attached
            // only to projects that also have at least one Line; other DocInfos are dropped.
            for (Map.Entry<String, ProjectInfoData> entry : prjLookup.entrySet()) {
                List<ProjectInfoData.DocInfo> docInfos = docLookup.get(entry.getKey());
                if (docInfos != null) {
                    entry.getValue().documents = docInfos;
                }

                projects.add(entry.getValue());
            }
        }

        return projects;
    }
}
