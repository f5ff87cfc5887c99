/*
 * Builds and maintains a Lucene index of catalog table rows, plus the text of documents attached
 * to projects. The constructor opens an IndexWriter through init. Each addData call then builds
 * one document in four steps: fillDocument adds the search fields, removeDuplicates drops repeated
 * text and number fields, fillDocumentDocValues adds facet and doc-value fields, and
 * evaluateAppendMode marks repeated text field names. A DocIdIndexBuilder hands out persistent row
 * ids and collects compressed value range data, and a TreePathIndexBuilder records tree paths for
 * those ids. close must come last: it stores the range data, merges, closes the writer and then
 * writes docids.idx and treepath.idx from the reopened index.
 */
package de.rennevio.catalogsearch.lucene.index;

import com.google.flatbuffers.StringVector;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.analysis.FieldAwareAnalyzer;
import de.rennevio.catalogsearch.lucene.fields.PSolTextField;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.DocumentData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.FacetDataItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.Flag;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.KeyAndTableRowColumnData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericValueRangeDataItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ProjectData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.StringData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowColumnVariant;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowColumnData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueDataHashItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TranslatedValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TranslatedValueRangeDataItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueRangeDataVariant;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueType;
import de.rennevio.catalogsearch.lucene.io.DocIdIndexBuilder;
import de.rennevio.catalogsearch.lucene.io.TreePathIndexBuilder;
import de.rennevio.util.NumUtils;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PFile;
import de.rennevio.util.PLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoubleRange;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.ByteBuffersDataOutput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.compress.LZ4;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;

public class CatalogIndexer {

    /**
     * Used only by indexDocument, to report files that Tika fails to parse.
     */
    private static final PLogger logger = new PLogger(CatalogIndexer.class.getSimpleName());
    
    /**
     * Directory of the Lucene index; docids.idx and treepath.idx are read from and written to this
     * same directory.
     */
    private final Path _indexPath;
    private final FieldDefinitions.IndexType _indexType;
    /**
     * Any mode other than CREATE counts as an update: init then loads the existing side files, and
     * close merges away deletions instead of skipping the merge.
     */
    private final IndexWriterConfig.OpenMode _openMode;
    /**
     * Used twice: close forces a merge into one segment while live docs stay below this count, and
     * the merge policy receives it as its maximum merge size in docs.
     */
    private final int _maxDocsPerSegment;
    /**
     * Passed unchanged to PSolMergePolicy.setMaxNumDeleteDocuments in init.
     */
    private final int _maxDeletedDocsPerIndex;
    /**
     * Not final because init creates it only after the writer config is assembled; close closes it
     * together with its directory.
     */
    private IndexWriter _indexWriter;

    /**
     * Assigns a persistent id to each row in fillDocument, keeps the compressed value range data
     * per id, is told about deletions in removeData, and builds docids.idx from the closed index
     * in close.
     */
    private DocIdIndexBuilder _docIdIndex;
    /**
     * Collects pairs of "cat" tree path and persistent id in indexPathData. In update mode it
     * first reads the existing treepath.idx, whose highest id limits where new ids start.
     */
    private TreePathIndexBuilder _treePathIndex;

    /**
     * Applied in fillDocumentDocValues to turn the SortedSetDocValuesFacetField entries into
     * indexable fields.
     */
    private final FacetsConfig _facetsConfig;

    /**
     * Resolves to "textvalues_english_lang". Plain strings that carry no language key go into this
     * full-text field, or into its group-prefixed forms.
     */
    private final String _fieldNameTextValuesDefault;
    /**
     * Inserted between a variable field name and "_lang" for plain strings, so field "x" becomes
     * "x_english_lang".
     */
    private final String _defaultLanguageName;
    /**
     * Appended to facet field names for plain string columns and text value ranges, which carry no
     * language key of their own.
     */
    private final String _defaultLanguageFieldExtension;
    /**
     * Wraps the ErpConfiguration singleton that was current at construction and decides the
     * full-text field names for column variables.
     */
    private final FieldNameProvider _nameProvider;
        
    /**
     * Picks the full-text field names for a variable. When the ERP configuration is valid and
     * returns a group set for the variable, it emits one group-prefixed name per group and skips
     * the shared name. Otherwise it emits the shared name once. Example: a variable in groups {A,
     * B} gives "A_numbervalues" and "B_numbervalues" in place of "numbervalues".
     */
    private static class FieldNameProvider {
        private final ErpConfiguration erpConfig;

        public FieldNameProvider(ErpConfiguration erpConfig) {
            this.erpConfig = erpConfig;
        }

        void createNumericFields(String varName, Consumer<String> creator)
        {
            // A null variable name, as getVariableName returns for non-column fields, always falls
            // through to the shared name.
            if (erpConfig.isValid() && varName != null) {
                Set<String> groupNames = erpConfig.getGroupsForVarName(varName);
                // A non-null but empty group set returns without calling the creator, so that
                // variable gets no full-text field at all.
                if (groupNames != null) {
                    for(String groupName : groupNames) {
                        creator.accept(groupName + "_numbervalues");
                    }
                    return;
                }
            }

            creator.accept("numbervalues");
        }

        /**
         * Same rule for text fields. Example: fieldName "textvalues_german_lang" with groups {A}
         * gives "A_textvalues_german_lang"; with no groups it stays unchanged.
         */
        void createTextualFields(String varName, String fieldName, Consumer<String> creator)
        {
            if (erpConfig.isValid() && varName != null) {
                Set<String> groupNames = erpConfig.getGroupsForVarName(varName);
                if (groupNames != null) {
                    for(String groupName : groupNames) {
                        creator.accept(groupName + "_" + fieldName);
                    }
                    return;
                }
            }

            creator.accept(fieldName);
        }
    }
    
    /**
     * DoubleRange with value equality, so the HashSet in removeDuplicates can recognise identical
     * ranges. Two fields are equal when the name and the encoded binary value match. Column
     * numbers use two dimensions, the value and a combined metadata value; topoanyvalue uses one.
     */
    private static class PSolNumberField extends DoubleRange {
        PSolNumberField(String name, double[] min, double[] max) {
            super(name, min, max);
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }

            if (other instanceof PSolNumberField otherField) {
                return this.name().equals(otherField.name())
                    && this.binaryValue().equals(otherField.binaryValue());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash mixes the name hash (times 32) with the hash of the encoded bytes, which
            // keeps it consistent with equals.
            return this.name().hashCode()*32 + this.binaryValue().hashCode();
        }        
    }
    
    /**
     * Opens or creates the index at absolutePath right away. It throws if the directory, the side
     * files or the writer cannot be opened.
     */
    public CatalogIndexer(String absolutePath, FieldDefinitions.IndexType indexType, IndexWriterConfig.OpenMode openMode, int maxDocsPerSegment, int maxDeletedDocsPerIndex) throws Exception {
        _indexPath = Paths.get(absolutePath);
        _indexType = indexType;
        _openMode = openMode;
        _maxDocsPerSegment = maxDocsPerSegment;
        _maxDeletedDocsPerIndex = maxDeletedDocsPerIndex;
        _facetsConfig = FieldDefinitions.getFacetsConfig();
        _defaultLanguageName = "_english";
        _defaultLanguageFieldExtension = "_english_lang";
        _fieldNameTextValuesDefault = "textvalues" + _defaultLanguageName + "_lang";
        _nameProvider = new FieldNameProvider(ErpConfiguration.getInstance());

        // Must run after every field above is set, because init reads the open mode, the index
        // type and both limits.
        init();
    }

    /**
     * The order of steps matters. removeDuplicates runs before the facet build because
     * FacetsConfig.build returns a new Document. evaluateAppendMode runs last so it sees the final
     * field list. Any exception from filling propagates, and nothing is added for that row. The
     * persistent id may already have been taken by then.
     */
    public void addData(ProjectData data, TableRowData row) throws Exception {
        Document doc = new Document();
        try {
            fillDocument(doc, data, row);
            doc = removeDuplicates(doc);
            doc = fillDocumentDocValues(doc, data, row);
            evaluateAppendMode(doc);
            _indexWriter.addDocument(doc);
            doc = null;
        } catch (Exception e) {
            throw e;
        } finally {
            doc = null;
        }
    }

    /**
     * Copies doc into a new Document, keeping only the first of each group of equal PSolTextField
     * or PSolNumberField entries, using the equality those classes define. All other field types
     * are copied even when repeated. Example: project and row keywords with the same value both
     * produce "keywords_exact", and only one survives.
     */
    Document removeDuplicates(Document doc) {
        Document result = new Document();

        Set<PSolTextField> textSet = new HashSet<PSolTextField>();
        Set<PSolNumberField> numSet = new HashSet<PSolNumberField>();

        for(IndexableField field : doc) {
            if (field instanceof PSolTextField textField) {
                if (textSet.add(textField)) {
                    result.add(textField);
                }
            }
            else if (field instanceof PSolNumberField numField) {
                if (numSet.add(numField)) {
                    result.add(numField);
                }
            }
            else {
                result.add(field);
            }
        }

        return result;
    }

    /**
     * The first PSolTextField with a given name is left as it is; every later one with the same
     * name gets setAppendMode(true). Example: three "exactdata" fields leave the first unset and
     * mark the second and third. Field types other than PSolTextField are not looked at.
     */
    private void evaluateAppendMode(Document doc) {
        Set<String> nameList = new HashSet<String>();

        for(IndexableField field : doc) {
            if (field instanceof PSolTextField textField) {
                String fieldName = textField.name();
                if (nameList.contains(fieldName)) {
                    textField.setAppendMode(true);
                }
                else {
                    nameList.add(fieldName);
                }
            }
        }
    }

    /**
     * Deletes by the "path" term, built as catalogName + "/" + path. A path containing '*' becomes
     * a wildcard query. With lineId -1, every document on the path matches. Otherwise a document
     * must match both the path and the exact "lineid" point. The DocIdIndexBuilder is told about
     * the same removal. The deletions become durable only on commit or close.
     */
    public void removeData(String catalogName, String path, int lineId) throws Exception {
        Query pathQuery;
        if (path.indexOf('*') != -1) {
            pathQuery = new WildcardQuery(new Term("path", catalogName + "/" + path));
        }
        else {
            pathQuery = new TermQuery(new Term("path", catalogName + "/" + path));
        }

        Query delQuery;
        if (lineId == -1) {
            delQuery = pathQuery;
        }
        else {
            Query lineIdQuery = IntPoint.newExactQuery("lineid", lineId);
	    BooleanQuery.Builder builder = new BooleanQuery.Builder();
            builder.add(pathQuery, BooleanClause.Occur.MUST);
            builder.add(lineIdQuery, BooleanClause.Occur.MUST);
            delQuery = builder.build();
        }

        _indexWriter.deleteDocuments(delQuery);
        _docIdIndex.removeData(catalogName, path, lineId);
    }

    /**
     * Makes added and deleted documents durable. The side files are not written here; only close
     * writes them.
     */
    public void commit() throws Exception {
        _indexWriter.commit();
    }

    public int numDocs() {
        // Reads the writer's own document statistics, so no reader needs to be open.
        return _indexWriter.getDocStats().numDocs;
    }

    /**
     * Order matters. Value range data is written through the writer while it is still open. Then
     * the merge runs, and then the writer and its directory are closed. Only then is the index
     * reopened to build the side files from the final doc ids. Example: a limit of 100000 with
     * 40000 live docs merges into one segment; 150000 docs merge only deletions, and only in
     * update mode. If the writer is already closed, storing and merging are skipped but the side
     * files are still rebuilt.
     */
    public synchronized void close() throws Exception {
        if (_indexWriter.isOpen()) {           
            // store the list with the data of the value range entries
            _docIdIndex.storeValueRangeData(_indexWriter);
        
            int numDocs = _indexWriter.getDocStats().numDocs;
            // Below the limit, one segment is produced whatever the open mode. Above it, a fresh
            // CREATE index is left as the merge policy shaped it.
            if (numDocs < _maxDocsPerSegment) {
                _indexWriter.forceMerge(1, true);
            } else if (_openMode != IndexWriterConfig.OpenMode.CREATE) {
                _indexWriter.forceMergeDeletes(true);
	    }
        }

        _indexWriter.close();
        _indexWriter.getDirectory().close();

        // build the doc id and tree path index files from the closed index
        try (Directory indexDirectory = FSDirectory.open(_indexPath); IndexReader reader = DirectoryReader.open(indexDirectory)) {
            Path path = Paths.get(_indexPath.toString(), "docids.idx");
            _docIdIndex.buildIndex(reader, path.toString());
            Path treepath = Paths.get(_indexPath.toString(), "treepath.idx");
            _treePathIndex.buildIndex(reader, treepath.toString());
        }
    }

    /**
     * Sets up the id builders before the writer exists. In update mode, the doc id builder is
     * seeded from the existing index and docids.idx. The tree path index is read, and its highest
     * id plus one becomes the minimum next id, so new persistent ids stay above the persisted
     * ones. Example: a stored maximum of 41 makes new ids start at 42 or higher.
     */
    private void init() throws Exception {
        Directory directory = FSDirectory.open(_indexPath);
        Analyzer analyzer = new FieldAwareAnalyzer(true);
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setOpenMode(_openMode);
        _treePathIndex = new TreePathIndexBuilder();
        // Covers both APPEND and CREATE_OR_APPEND.
        boolean updateMode = (_openMode != IndexWriterConfig.OpenMode.CREATE);
        if (updateMode) {
            Path path = Paths.get(_indexPath.toString(), "docids.idx");
            _docIdIndex = new DocIdIndexBuilder(_indexType == FieldDefinitions.IndexType.LinkDb, path.toString());
            // The reader only seeds the builder and is closed before the writer opens the same
            // directory.
            try (IndexReader reader = DirectoryReader.open(directory)) {
                _docIdIndex.initBuilder4Update(reader);
            }
            catch (Exception ignored) {
                _docIdIndex = new DocIdIndexBuilder(_indexType == FieldDefinitions.IndexType.LinkDb);
            }
            Path treepath = Paths.get(_indexPath.toString(), "treepath.idx");
            int maxPersistentId = _treePathIndex.readTreepathIndex(treepath.toString());
            _docIdIndex.setMinimumLastId(maxPersistentId + 1);
        } else {
            _docIdIndex = new DocIdIndexBuilder(_indexType == FieldDefinitions.IndexType.LinkDb);
        }
        ConcurrentMergeScheduler scheduler = new ConcurrentMergeScheduler();
        // Lets Lucene pick its default merge thread counts, passing false for the spinning-disk
        // argument.
        scheduler.setDefaultMaxMergesAndThreads(false);

        config.setMergeScheduler(scheduler);
        // Segments are written as separate files, and buffered documents are flushed after about
        // 48 MB of RAM.
        config.setUseCompoundFile(false);
        config.setRAMBufferSizeMB(48.0);
        // Merge limits come from the constructor arguments: the delete threshold per index and the
        // maximum docs per merged segment.
        PSolMergePolicy mergePolicy = new PSolMergePolicy();
        mergePolicy.setMaxNumDeleteDocuments(_maxDeletedDocsPerIndex);
        mergePolicy.setMaxMergeDocs(_maxDocsPerSegment);
        config.setMergePolicy(mergePolicy);
        _indexWriter = new IndexWriter(directory, config);
    }

    /**
     * Adds one two-dimensional range per item, from {min, meta} to {max, meta}. meta is
     * NumUtils.combine of the step, the flag ordinal with a mask bit, and the physical quantity.
     * VarIndex adds the range under fieldName; FullText adds it under the group names or
     * "numbervalues". With both flags set, both are added; with neither, nothing is added.
     * listFunc lets one loop serve both the original and the converted value lists.
     */
    private void handleValueRangeData(String fieldName, String columnName, TableRowColumnData column, Document doc, int numRangeLength, Function<Integer,NumericValueRangeDataItem> listFunc, FieldDefinitions.NumberFlag numberFlag, int physicalQuantity) {
        for(int n = 0; n < numRangeLength; ++n) {
            NumericValueRangeDataItem numItem = listFunc.apply(n);
            int mask = 0;
            // A step of exactly 0.0 ORs 16 into the flag bits; any other step leaves them as the
            // plain ordinal.
            if (numItem.step() == 0.0) {
                mask = 16;
                }
            // Both corners share the same second coordinate, so the range spans only the value
            // dimension and keeps its metadata as one exact point.
            double[] min = { numItem.min(), NumUtils.combine(numItem.step(), numberFlag.ordinal() | mask, physicalQuantity) };
            double[] max = { numItem.max(), NumUtils.combine(numItem.step(), numberFlag.ordinal() | mask, physicalQuantity) };
            if ((column.flags() & Flag.VarIndex) != 0) {
                doc.add(new PSolNumberField(fieldName, min, max));
            }
            if ((column.flags() & Flag.FullText) != 0) {
                // The lambda captures min and max, so every group field gets the same encoded
                // range as the VarIndex field.
                _nameProvider.createNumericFields(columnName, (name) -> {
                    doc.add(new PSolNumberField(name, min, max));
                });
            }
        }
    }

    /**
     * Adds the value as a point range, a range whose min equals its max. If the raw and converted
     * values are equal, one field flagged OriginalMatching is enough. Otherwise two fields go in:
     * the raw value flagged Original and the converted value flagged Converted. Both carry step
     * 0.0 and the physical quantity. Example: 5 and 5 give one field; 5 and 0.005 give two.
     */
    private void addDoubleField(Document doc, String fieldName, double value, double convertedValue, int physicalQuantity) {
        FieldDefinitions.NumberFlag flag = value == convertedValue ? FieldDefinitions.NumberFlag.OriginalMatching : FieldDefinitions.NumberFlag.Original;
        double[] val = { value, NumUtils.combine(0.0f, flag.ordinal(), physicalQuantity) };
        doc.add(new PSolNumberField(fieldName, val, val));

        if (flag != FieldDefinitions.NumberFlag.OriginalMatching) {
            double[] convertedVal = { convertedValue, NumUtils.combine(0.0f, FieldDefinitions.NumberFlag.Converted.ordinal(), physicalQuantity) };
            doc.add(new PSolNumberField(fieldName, convertedVal, convertedVal));
        }
    }

    /**
     * Fills the search fields. Without a row, only project-level fields are written: path, tree
     * paths, catalog, type, names, keywords, dates and the translated path. The persistent id then
     * stays -1, so no tree path is recorded and no value range data is attached.
     */
    private void fillDocument(Document doc, ProjectData data, TableRowData row) throws Exception {
        if (data == null
                || data.catalogName() == null
                || data.catalogPath() == null
                || data.path() == null) {
            // Validation happens before any field is added, and the caller then adds nothing.
            throw new Exception("Missing required value");
        }

        int persistentId = -1;
        if (row != null) {

            // lineid and linesubid are IntPoint fields, so removeData can match lineid exactly;
            // they are not stored.
            int lineId = row.lineId();
            doc.add(new IntPoint("lineid", lineId));
            int lineSubId = row.lineSubId();
            doc.add(new IntPoint("linesubid", lineSubId));
            String varset = row.varset();
            // The persistent id is handed out by the doc id builder and stored but not indexed, so
            // it can be read back from hits.
            persistentId = _docIdIndex.addLineData(data.catalogPath(), data.path(), lineId, lineSubId, varset);
            doc.add(new StoredField("persid", persistentId));
        }

        // Must run after the persistent id is known, because tree paths are recorded under that
        // id.
        boolean hasVisiblePath = indexPathData(data, row, doc, persistentId);

        doc.add(new StringField("catalog", data.catalogName(), Field.Store.NO));

        String type;
        // A row with no active tree path is still indexed, but under type "psol-hidden-row"
        // instead of "psol-row".
        if (hasVisiblePath) {
            type = "psol-row";
        }
        else {
            type = "psol-hidden-row";
        }
        doc.add(new StringField("type", type, Field.Store.NO));

        // Project texts use VarIndex|Exact, so they go into per-language and "_exact" fields but
        // never into the full-text fields.
        fillDocumentWithTextValueDataField(doc, "nn", data.nn(), Flag.VarIndex | Flag.Exact);
        fillDocumentWithTextValueDataField(doc, "nt", data.nt(), Flag.VarIndex | Flag.Exact);
        fillDocumentWithTextValueDataField(doc, "keywords", data.keywords(), Flag.VarIndex | Flag.Exact);

        String prjDate = data.prjDate();
        if (prjDate != null && !prjDate.isEmpty()) {
            doc.add(new StringField("prjdate", prjDate, Field.Store.NO));
        }
        String prjType = data.prjType();
        if (prjType != null && !prjType.isEmpty()) {
            // StringField is not analyzed, so project and assembly types are lowercased here to
            // match lowercase query terms exactly.
            doc.add(new StringField("prjtype", prjType.toLowerCase(), Field.Store.NO));
        }
        String assType = data.assType();
        if (assType != null && !assType.isEmpty()) {
            doc.add(new StringField("asstype", assType.toLowerCase(), Field.Store.NO));
        }

        fillDocumentWithTextValueDataField(doc, "pathtranslated", data.pathTranslated(), Flag.VarIndex | Flag.Exact);

        if (row != null) {
            fillDocumentWithTextValueDataField(doc, "nb", row.nb(), Flag.VarIndex | Flag.Exact);
            // A second "keywords" pass, for the row; values equal to the project keywords are
            // dropped later by removeDuplicates.
            fillDocumentWithTextValueDataField(doc, "keywords", row.keywords(), Flag.VarIndex | Flag.Exact);
            String orderNumber = row.orderNumber();
            if (orderNumber != null && !orderNumber.isEmpty()) {
                doc.add(new PSolTextField("ordernumber", orderNumber, Field.Store.NO));
            }
            String typeCode = row.typeCode();
            if (typeCode != null && !typeCode.isEmpty()) {
                doc.add(new PSolTextField("typecode", typeCode, Field.Store.NO));
            }
            long prio = row.prio();
            // A prio of 0 adds no doc value, so such rows simply have no "prio" value.
            if (prio != 0) {
                doc.add(new NumericDocValuesField("prio", prio));
            }
            int percentU = row.percentU(), percentO = row.percentO();
            // Both bounds are indexed only when the lower one is not -1 and the upper one is
            // positive; otherwise neither is.
            if (percentU != -1 && percentO > 0) {
                doc.add(new IntPoint("lic_low", percentU));
                doc.add(new IntPoint("lic_up", percentO));
            }
            int topoAnyValuesLength = row.topoAnyValuesLength();
            for(int i = 0; i < topoAnyValuesLength; i++) {
                double d = row.topoAnyValues(i);
                // NaN entries are skipped; the other values become one-dimensional point ranges.
                if (!Double.isNaN(d)) {
                    double[] val = { d };
                    doc.add(new PSolNumberField("topoanyvalue", val, val ));
                }
            }
            ErpConfiguration erpConfig = ErpConfiguration.getInstance();
            // The ERP fields depend on the configuration being valid at the time of this row, not
            // at construction.
            if (erpConfig.isValid()) {
                int erpVisibleGroupsLength = row.erpVisibleGroupsLength();
                for(int r = 0; r < erpVisibleGroupsLength; ++r) {
                    String erpGroup = row.erpVisibleGroups(r);
                    // Each group gets its own "<group>_erp_flag" field. A group listed as both
                    // visible and preferred carries both values.
                    String fieldName = erpGroup + "_erp_flag";
                    doc.add(new StringField(fieldName, "visible", Field.Store.NO));
                }
                int erpPreferredLineGroupsLength = row.erpPreferredLineGroupsLength();
                for(int r = 0; r < erpPreferredLineGroupsLength; ++r) {
                    String erpGroup = row.erpPreferredLineGroups(r);
                    String fieldName = erpGroup + "_erp_flag";
                    doc.add(new StringField(fieldName, "preferred", Field.Store.NO));
                }
                int erpStateLength = row.erpStatesLength();
                for(int r = 0; r < erpStateLength; ++r) {
                    String state = row.erpStates(r);
                    doc.add(new StringField("erp_state", state, Field.Store.NO));
                    // Each state is both an exact-match term and a facet value.
                    doc.add(new SortedSetDocValuesFacetField("facet_erpstate", state));
                }
            }

            // Collects every value range column of the row by name, whatever its flags. A repeated
            // column name keeps only the last range.
            Map<String,ValueRangeData> prjVrData = new HashMap<>();
            
            int columnsLength = row.columnsLength();
            for (int c = 0; c < columnsLength; ++c) {
                TableRowColumnData column = row.columns(c);
                String columnName = column.name();
                // data types: 1 = string, 2 = numeric, 3 = text value, 4 = value range
                switch (column.dataType()) {
                    case TableRowColumnVariant.StringData -> {
                        String fieldName = FieldDefinitions.getIndexFieldNameForVariable(columnName, false);
                        // The StringData union member is unpacked through a fresh holder object;
                        // its flags decide between the variable field and the full-text field.
                        fillDocumentWithTextValue(doc, fieldName, ((StringData) column.data(new StringData())).value(), column.flags());
                    }
                    case TableRowColumnVariant.NumericData -> {
                        // A numeric column that has neither VarIndex nor FullText adds no search
                        // field, though it may still get a facet later.
                        if ((column.flags() & (Flag.VarIndex | Flag.FullText)) != 0) {
                            NumericData numericData = (NumericData) column.data(new NumericData());
                            if (numericData != null) {
                                String fieldName = FieldDefinitions.getIndexFieldNameForVariable(columnName, true);
                                double val = numericData.value();
                                double convertedVal = numericData.convertedValue();
                                if ((column.flags() & Flag.VarIndex) != 0) {
                                    addDoubleField(doc, fieldName, val, convertedVal, numericData.physicalQuantity());
                                }
                                if ((column.flags() & Flag.FullText) != 0) {
                                    // The lambda reuses the captured numericData, so every group
                                    // field gets the same raw and converted pair.
                                    _nameProvider.createNumericFields(columnName, (name) -> {
                                        addDoubleField(doc, name, val, convertedVal, numericData.physicalQuantity());
                                    });
                                }
                            }
                        }

                    }
                    case TableRowColumnVariant.TextValueData -> {
                        String fieldName = FieldDefinitions.getIndexFieldNameForVariable(columnName, false);
                        fillDocumentWithTextValueDataField(doc, fieldName, (TextValueData) column.data(new TextValueData()), column.flags());
                    }
                    case TableRowColumnVariant.ValueRangeData -> {
                        ValueRangeData vrData = (ValueRangeData) column.data(new ValueRangeData());
                        if (vrData != null) {
                            // Stored before the range is indexed, so the serialized data below
                            // covers text, translated and numeric ranges alike.
                            prjVrData.put(columnName, vrData);
                            // range types: 1 = text, 2 = translated, 3 = numeric
                            switch (vrData.dataType()) {
                                case ValueRangeDataVariant.TextValueRangeData -> {
                                    String fieldName = FieldDefinitions.getIndexFieldNameForVariable(columnName, false);
                                    fillDocumentWithValueRangeData(doc, fieldName, ((TextValueRangeData) vrData.data(new TextValueRangeData())).valueVector(), column.flags());
                                }
                                case ValueRangeDataVariant.TranslatedValueRangeData -> {
                                    String fieldName = FieldDefinitions.getIndexFieldNameForVariable(columnName, false);
                                    fillDocumentWithValueRangeData(doc, fieldName, (TranslatedValueRangeData) vrData.data(new TranslatedValueRangeData()), column.flags());
                                }
                                case ValueRangeDataVariant.NumericValueRangeData -> {
                                    String fieldName = FieldDefinitions.getIndexFieldNameForVariable(columnName, true);
                                    NumericValueRangeData numRange = (NumericValueRangeData) vrData.data(new NumericValueRangeData());
                                    int convLength = numRange.convertedValueLength();
                                    // With converted values present, the originals are flagged
                                    // Original and the converted list is added as Converted;
                                    // otherwise the originals are flagged OriginalMatching.
                                    FieldDefinitions.NumberFlag flag = convLength > 0 ? FieldDefinitions.NumberFlag.Original : FieldDefinitions.NumberFlag.OriginalMatching;
                                    handleValueRangeData(fieldName, columnName, column, doc, numRange.valueLength(), numRange::value, flag, numRange.physicalQuantity());
                                    if (convLength > 0) {
                                        handleValueRangeData(fieldName, columnName, column, doc, convLength, numRange::convertedValue, FieldDefinitions.NumberFlag.Converted, numRange.physicalQuantity());
                                    }
                                }
                                default -> {
                                }
                            }
                        }
                    }
                    default -> {
                    }
                }
            }

            // Serializes the row's ranges as an int count followed, per entry, by the column name
            // and ValueRangeData.storeToStream. The result is wrapped as a VInt raw length
            // followed by LZ4-compressed bytes, so the reader knows the decompressed size. The
            // blob is keyed by persistent id and written out in close. If an IOException occurs,
            // the row gets no range data.
            if (!prjVrData.isEmpty()) {
                ByteBuffersDataOutput stream = new ByteBuffersDataOutput();
                try {
                    stream.writeInt(prjVrData.size());
                    for(Map.Entry<String,ValueRangeData> item : prjVrData.entrySet()) {
                        stream.writeString(item.getKey());
                        de.rennevio.catalogsearch.lucene.index.valuerange.ValueRangeData.storeToStream(stream, item.getValue());
                    }
                    byte[] rawData = stream.toArrayCopy();
                    stream = new ByteBuffersDataOutput();
                    stream.writeVInt(rawData.length);
                    LZ4.compress(rawData, 0, rawData.length, stream, new LZ4.FastCompressionHashTable());
                    rawData = stream.toArrayCopy();
                    _docIdIndex.setValueRangeData(persistentId, rawData);
                }
                catch(IOException ignored) {
                }
            }

            int classIdsLength = row.classIdsLength();
            for (int c = 0; c < classIdsLength; ++c) {
                String s = row.classIds(c);
                // Class ids are added as PSolTextFields, one field per id, under the shared name
                // "classid".
                doc.add(new PSolTextField("classid", s, Field.Store.NO));
            }

            for (int c = 0; c < row.clsSystemShortDescLength(); ++c) {
                // Classification descriptions use FullText|Exact, so they go into the language
                // full-text fields and "exactdata" but not into a "textvalues_<lang>_lang"
                // variable field.
                fillDocumentWithTextValueDataField(doc, "textvalues", row.clsSystemShortDesc(c), Flag.FullText | Flag.Exact);
            }
            for(int c = 0; c < row.clsSystemDescLength(); ++c) {
                fillDocumentWithTextValueDataField(doc, "textvalues", row.clsSystemDesc(c), Flag.FullText | Flag.Exact);
            }

            // Classification system columns take their field names from the key and column name,
            // and they ignore the column flags. Strings use VarIndex|FullText, text values use
            // VarIndex only, and numbers go to both their own field and "numbervalues" directly,
            // without group routing. Value range columns are not indexed here.
            int clsSysLen = row.clsSystemColumnsLength();
            for (int c = 0; c < clsSysLen; ++c) {
                KeyAndTableRowColumnData kdata = row.clsSystemColumns(c);
                String eClass = kdata.key();
                int valueLen = kdata.valueLength();
                for (int v = 0; v < valueLen; ++v) {
                    TableRowColumnData column = kdata.value(v);
                    switch (column.dataType()) {
                        case TableRowColumnVariant.StringData -> {
                            String fieldName = FieldDefinitions.getIndexFieldNameForEClassVariable(eClass, column.name(), false);
                            fillDocumentWithTextValue(doc, fieldName, ((StringData) column.data(new StringData())).value(), Flag.VarIndex | Flag.FullText);
                        }
                        case TableRowColumnVariant.NumericData -> {
                            String fieldName = FieldDefinitions.getIndexFieldNameForEClassVariable(eClass, column.name(), true);
                            NumericData numData = (NumericData) column.data(new NumericData());
                            if (numData != null) {
                                double val = numData.value();
                                double convertedVal = numData.convertedValue();
                                addDoubleField(doc, fieldName, val, convertedVal, numData.physicalQuantity());
                                addDoubleField(doc, "numbervalues", val, convertedVal, numData.physicalQuantity());
                            }
                        }
                        case TableRowColumnVariant.TextValueData -> {
                            String fieldName = FieldDefinitions.getIndexFieldNameForEClassVariable(eClass, column.name(), false);
                            fillDocumentWithTextValueDataField(doc, fieldName, (TextValueData) column.data(new TextValueData()), Flag.VarIndex);
                        }
                        default -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one separate Lucene document per attached project document whose text Tika can extract;
     * failed or empty parses add nothing. These documents skip removeDuplicates, the facet build
     * and append-mode marking. facet_document_id holds, via PDataStream, the catalog path, the
     * path, the line count and then each line id.
     */
    public void fillDocumentsDoc(ProjectData data) throws Exception {
        int length = data.projectDocumentsLength();
        for(int i = 0; i < length; ++i) {
            DocumentData dd = data.projectDocuments(i);

            Document docDoc = new Document();
            if (indexDocument(docDoc, dd)) {
                // Uses the same catalogPath/path value as the "path" field of the row documents.
                docDoc.add(new StringField("path", data.catalogPath() + "/" + data.path(), Field.Store.NO));
                String columnName = dd.columnName();
                if (columnName != null && !columnName.isEmpty()) {
                    docDoc.add(new StoredField("column", columnName));
                }
                String relBasePath = dd.relBasePath();
                if (relBasePath != null && !relBasePath.isEmpty()) {
                    docDoc.add(new StoredField("docbasepath", relBasePath));
                    // The relative path is stored only alongside a non-empty base path.
                    docDoc.add(new StoredField("docrelpath", dd.documentRelPath()));
                }
                int lineIdListLength = dd.lineIdListLength();
                if (lineIdListLength > 0) {
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    PDataStream stream = new PDataStream(outStream);
                    stream.write(data.catalogPath());
                    stream.write(data.path());
                    stream.write(lineIdListLength);
                    for(int l = 0; l < lineIdListLength; ++l) {
                        stream.write(dd.lineIdList(l));
                    }
                    docDoc.add(new BinaryDocValuesField("facet_document_id", new BytesRef(outStream.toByteArray())));
                }
                _indexWriter.addDocument(docDoc);
            }
        }
    }

    /**
     * Always adds "path". Each tree path is then indexed as all its prefixes, unless the row marks
     * it inactive. Tree paths beyond the row's linkActive list count as active. Paths starting
     * with "cat" are also recorded under the persistent id. Returns whether any tree path was
     * indexed. Example: three tree paths with linkActive [true, false] index paths 0 and 2.
     */
    private boolean indexPathData(ProjectData data, TableRowData row, Document doc, int persistentId) {
        boolean hasVisiblePath = false;
        doc.add(new StringField("path", data.catalogPath() + "/" + data.path(), Field.Store.NO));

        int treepathLength = data.treepathLength();
        int linkActiveLength = 0;
        if (row != null) {
            linkActiveLength = row.linkActiveLength();
        }

        for (int t = 0; t < treepathLength; ++t) {
            // linkActiveLength is 0 without a row, so row is only dereferenced when it is
            // non-null.
            if (t < linkActiveLength) {
                if (!row.linkActive(t)) {
                    continue; // current treepath is not active, so it is ignored
                }
            }
            addElementsOfPathField(doc, "treepath", data.treepath(t), Field.Store.NO);
            if (persistentId != -1) {
                String treepath = data.treepath(t);
                // Only "cat" tree paths of rows with a persistent id end up in treepath.idx.
                if (treepath.startsWith("cat")) {
                    _treePathIndex.addLineData(treepath, persistentId);
                }
            }
            hasVisiblePath = true;
        }
        
        return hasVisiblePath;
    }
    
    /**
     * Reads the union type twice, once for the column and once for its range, and checks both
     * levels.
     */
    private boolean isNumericRange(TableRowColumnData column) {
        if (column.dataType() == TableRowColumnVariant.ValueRangeData) {
            ValueRangeData data = (ValueRangeData)column.data(new ValueRangeData());
            if (data.dataType() == ValueRangeDataVariant.NumericValueRangeData) {
                return true;
            }
        }

        return false;
    }

    /**
     * One closed interval of a numeric value range, with mutable public bounds.
     */
    public static class Range {
        public double min;
        public double max;

        public Range(double min, double max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * List of intervals that also tracks the overall minimum and maximum. The infinite starting
     * values make the first added interval set both. Only add(Range) updates these bounds.
     */
    public static class NumericRange extends ArrayList<Range> {
        public double min = Double.POSITIVE_INFINITY;
        public double max = Double.NEGATIVE_INFINITY;

        /**
         * Uses the converted values when any exist, otherwise the original ones, never both, so
         * all intervals share one unit basis.
         */
        public void fromSerializedData(NumericValueRangeData data) {
            if (data.convertedValueLength() > 0) {
                for(int v = 0; v < data.convertedValueLength(); ++v) {
                    NumericValueRangeDataItem item = data.convertedValue(v);
                    add(new Range(item.min(), item.max()));
                }
            }
            else {
                for(int v = 0; v < data.valueLength(); ++v) {
                    NumericValueRangeDataItem item = data.value(v);
                    add(new Range(item.min(), item.max()));
                }
            }
        }

        /**
         * Layout: count, overall min, overall max, then min and max for each interval. Example:
         * [1,2] and [5,8] give 2, 1, 8, 1, 2, 5, 8. Returns null if writing throws, and the caller
         * then skips the facet.
         */
        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                PDataStream stream = new PDataStream(outStream);
                stream.write(size());
                stream.write(min);
                stream.write(max);
                for(Range range : this) {
                    stream.write(range.min);
                    stream.write(range.max);
                }

                return outStream.toByteArray();
            }
            catch(Exception e) {
                return null;
            }
        }

        @Override
        public boolean add(Range item) {
            if (item.min < min) {
                min = item.min;
            }
            if (item.max > max) {
                max = item.max;
            }

            return super.add(item);
        }
    }

    /**
     * Adds one facet value per language entry under "<facet>_<key>_lang". Empty values are
     * skipped. An entry is also skipped silently when the field name plus the value length reaches
     * 8191 characters. Example: facet "facet_text_color" and key "german" give
     * "facet_text_color_german_lang".
     */
    private void addToFacetDocument(Document doc, String fieldFacet, TextValueData textValue) {
        int vlength = textValue.valuesLength();
        for(int v = 0; v < vlength; ++v) {
            TextValueDataHashItem entry = textValue.values(v);
            String entryValue = entry.value();
            if (!entryValue.isEmpty()) {
                StringBuilder langDependentField = new StringBuilder();
                langDependentField.append(fieldFacet);
                langDependentField.append('_');
                langDependentField.append(entry.key());
                langDependentField.append("_lang");
                if ((langDependentField.length() + entryValue.length()) < 8191) {
                    doc.add(new SortedSetDocValuesFacetField(langDependentField.toString(), entryValue));
                }
            }
        }
    }

    /**
     * Adds each key/value pair as a facet under "facet_" + key, using the same 8191-character
     * limit on name plus value. listFunc lets project and row facet lists share this loop.
     */
    private void processFacetData(Document doc, int facetLen, Function<Integer,FacetDataItem> listFunc) {
        for(int f = 0; f < facetLen; ++f) {
            FacetDataItem facetValue = listFunc.apply(f);
            String facetKey = facetValue.first();
            String facetVal = facetValue.second();
            if (("facet_".length() + facetKey.length() + facetVal.length()) < 8191) {
                doc.add(new SortedSetDocValuesFacetField("facet_" + facetKey, facetVal));
            }
        }
    }

    /**
     * Adds facet and doc-value fields for the project, the row columns and the classification
     * columns. FacetsConfig.build runs only when this method added at least one field, because it
     * returns a new Document. Otherwise the input is returned unchanged. The count taken first
     * includes all search fields, so only the growth matters.
     */
    private Document fillDocumentDocValues(Document doc, ProjectData data, TableRowData row) throws Exception
    {
        int fieldCountBefore = doc.getFields().size();

        processFacetData(doc, data.facetDataLength(), data::facetData);

        if (row != null) {
            // facet values of the row columns
            int columnLength = row.columnsLength();
            for(int ci = 0; ci < columnLength; ++ci) {
                TableRowColumnData c = row.columns(ci);
                fillDocumentDocValuesForColumnData(doc, c);
            }

            processFacetData(doc, row.facetDataLength(), row::facetData);

            // facet values of the classification system columns
            int clsSysLen = row.clsSystemColumnsLength();
            for(int c = 0; c < clsSysLen; ++c) {
                KeyAndTableRowColumnData kdata = row.clsSystemColumns(c);
                int valueLen = kdata.valueLength();
                for(int v = 0; v < valueLen; ++v) {
                    TableRowColumnData column = kdata.value(v);
                    fillDocumentDocValuesForColumnData(doc, column);
                }
            }
        }

        if (fieldCountBefore < doc.getFields().size()) {
            return _facetsConfig.build(doc);
        }
        else {
            return doc;
        }
    }

    private void fillDocumentDocValuesForColumnData(Document doc, TableRowColumnData c) {
        // Only columns with the Facet flag get facets. The prefix is chosen in a fixed order:
        // numeric range, then Number type, then the Erp flag, then text. So a Number column with
        // the Erp flag gets "facet_var_" and not "facet_erp_".
        if ((c.flags() & Flag.Facet) != 0) {
            String fieldFacet;
            if (c.type() == ValueType.ValueRange && isNumericRange(c)) {
                fieldFacet = "facet_range_" + c.name();
            }
            else if (c.type() == ValueType.Number) {
                fieldFacet = "facet_var_" + c.name();
            }
            else if ((c.flags() & Flag.Erp) != 0) {
                fieldFacet = "facet_erp_" + c.name();
            }
            else {
                fieldFacet = "facet_text_" + c.name();
            }

            switch (c.dataType()) {
                case TableRowColumnVariant.StringData -> {
                    StringData textValue = (StringData) c.data(new StringData());
                    String facetValue = textValue.value();
                    // The limit counts the full field name with the "_english_lang" suffix plus
                    // the value; longer combinations get no facet.
                    if ((fieldFacet.length() + _defaultLanguageFieldExtension.length() + facetValue.length()) < 8191) {
                        doc.add(new SortedSetDocValuesFacetField(fieldFacet + _defaultLanguageFieldExtension, textValue.value()));
                    }
                }
                // Two fields go in. The column name becomes a facet value under facet_numvar or
                // facet_erp_numvar, and the converted value becomes a double doc value under the
                // column's facet name. Example: column "len" with physical quantity 3 gives the
                // facet value "len@3" and the doc value field "facet_var_len@3".
                case TableRowColumnVariant.NumericData -> {
                    NumericData numValue = (NumericData) c.data(new NumericData());
                    String facetFieldName = (c.flags() & Flag.Erp) != 0
                            ? "facet_erp_numvar"
                            : "facet_numvar";
                    String facetColName = c.name();
                    int pq = numValue.physicalQuantity();
                    // A physical quantity of 0 or less adds no "@" suffix to either name.
                    if (pq > 0) {
                        facetColName = facetColName + "@" + pq;
                        fieldFacet = fieldFacet + "@" + pq;
                    }
                    doc.add(new SortedSetDocValuesFacetField(facetFieldName, facetColName));
                    doc.add(new DoubleDocValuesField(fieldFacet, numValue.convertedValue()));
                }
                case TableRowColumnVariant.TextValueData -> {
                    TextValueData textValue = (TextValueData) c.data(new TextValueData());
                    addToFacetDocument(doc, fieldFacet, textValue);
                }
                case TableRowColumnVariant.ValueRangeData -> {
                    ValueRangeData vrData = (ValueRangeData) c.data(new ValueRangeData());
                    switch (vrData.dataType()) {
                        case ValueRangeDataVariant.TextValueRangeData -> {
                            // Text ranges have no language keys, so every value shares the single
                            // "_english_lang" field, subject to the 8191 limit.
                            String indexFieldName = fieldFacet + _defaultLanguageFieldExtension;
                            TextValueRangeData textRange = (TextValueRangeData) vrData.data(new TextValueRangeData());
                            int length = textRange.valueLength();
                            for (int l = 0; l < length; ++l) {
                                String facetValue = textRange.value(l);
                                if ((indexFieldName.length() + facetValue.length()) < 8191) {
                                    doc.add(new SortedSetDocValuesFacetField(indexFieldName, facetValue));
                                }
                            }
                        }
                        // Each translated entry's TextValueData is split per language exactly as
                        // for text value columns.
                        case ValueRangeDataVariant.TranslatedValueRangeData -> {
                            TranslatedValueRangeData translatedRange = (TranslatedValueRangeData) vrData.data(new TranslatedValueRangeData());
                            int tlength = translatedRange.valueLength();
                            for (int t = 0; t < tlength; ++t) {
                                TranslatedValueRangeDataItem titem = translatedRange.value(t);
                                TextValueData textValue = titem.second();
                                addToFacetDocument(doc, fieldFacet, textValue);
                            }
                        }
                        // The whole numeric range is stored as one binary doc value built by
                        // NumericRange. The column name is registered under facet_rangevar or
                        // facet_erp_rangevar, with the same "@" quantity suffix rule.
                        case ValueRangeDataVariant.NumericValueRangeData -> {
                            NumericValueRangeData numRange = (NumericValueRangeData) vrData.data(new NumericValueRangeData());
                            NumericRange nRange = new NumericRange();
                            nRange.fromSerializedData(numRange);
                            // A range with no items adds neither the name facet nor the binary
                            // value.
                            if (!nRange.isEmpty()) {
                                byte[] rawData = nRange.toByteArray();
                                if (rawData != null) {                                    
                                    String facetFieldName = (c.flags() & Flag.Erp) != 0
                                            ? "facet_erp_rangevar"
                                            : "facet_rangevar";
                                    String facetColName = c.name();
                                    int pq = numRange.physicalQuantity();                                    
                                    if (pq > 0) {
                                        facetColName = facetColName + "@" + pq;
                                        fieldFacet = fieldFacet + "@" + pq;
                                    }
                                    doc.add(new SortedSetDocValuesFacetField(facetFieldName, facetColName));
                                    doc.add(new BinaryDocValuesField(fieldFacet, new BytesRef(rawData)));
                                }
                            }
                        }
                        default -> {
                        }
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Indexes a language-keyed text. For each entry, VarIndex adds "<field>_<lang>_lang", and
     * Exact additionally adds "<field>_exact". FullText adds "textvalues_<lang>_lang",
     * group-prefixed for column variables, and with Exact also "exactdata". Null data or null
     * entries add nothing. Example: field "nn" with key "german" gives "nn_german_lang" and
     * "nn_exact".
     */
    private void fillDocumentWithTextValueDataField(Document doc, String fieldName, TextValueData data, int flags) {
        if (data == null) {
            return;
        }

        int valuesLength = data.valuesLength();
        for(int v = 0; v < valuesLength; ++v) {
            TextValueDataHashItem valueItem = data.values(v);
            if (valueItem != null) {
                if ((flags & Flag.VarIndex) != 0) {
                    String langFieldName = fieldName + "_" + valueItem.key() + "_lang";
                    doc.add(new PSolTextField(langFieldName, valueItem.value(), Field.Store.NO));
                    if ((flags & Flag.Exact) != 0) {
                        String exactFieldName = fieldName + "_exact";
                        doc.add(new PSolTextField(exactFieldName, valueItem.value(), Field.Store.NO));
                    }
                }

                if ((flags & Flag.FullText) != 0) {
                    String langFieldName = "textvalues_" + valueItem.key() + "_lang";
                    // getVariableName gives null for non-column fields such as "nn", which keeps
                    // the shared name.
                    _nameProvider.createTextualFields(getVariableName(fieldName), langFieldName, (name) -> {
                        doc.add(new PSolTextField(name, valueItem.value(), Field.Store.NO));
                    });
                    if ((flags & Flag.Exact) != 0) {
                        doc.add(new PSolTextField("exactdata", valueItem.value(), Field.Store.NO));
                    }
                }
            }
        }
    }

    /**
     * Same rules as fillDocumentWithTextValueDataField for a plain string with no language key,
     * using the English default names. Example: field "x" gives "x_english_lang", and full text
     * goes into "textvalues_english_lang" or its group forms. A null string adds nothing.
     */
    private void fillDocumentWithTextValue(Document doc, String fieldName, String textValue, int flags) {
        if (textValue != null) {
            if ((flags & Flag.VarIndex) != 0) {
                String langFieldName = fieldName + _defaultLanguageName + "_lang";
                doc.add(new PSolTextField(langFieldName, textValue, Field.Store.NO));
                if ((flags & Flag.Exact) != 0) {
                    doc.add(new PSolTextField(fieldName + "_exact", textValue, Field.Store.NO));
                }
            }
            if ((flags & Flag.FullText) != 0) {
                _nameProvider.createTextualFields(getVariableName(fieldName), _fieldNameTextValuesDefault, (name) -> {
                    doc.add(new PSolTextField(name, textValue, Field.Store.NO));
                });
                if ((flags & Flag.Exact) != 0) {
                    doc.add(new PSolTextField("exactdata", textValue, Field.Store.NO));
                }
            }
        }
    }

    // the variable of a column field (ERP variables get the fields of their groups), null for the other fields
    private static String getVariableName(String fieldName) {
        // Strips the column text prefix, so a prefixed field returns the bare column name, which
        // FieldNameProvider then looks up in the ERP groups.
        if (fieldName.startsWith(FieldDefinitions.FIELD_COLUMN_TEXT_PREFIX)) {
            return fieldName.substring(FieldDefinitions.FIELD_COLUMN_TEXT_PREFIX.length());
        }
        return null;
    }

    /**
     * Each string of a text range is indexed as a separate plain value with the column's flags.
     */
    private void fillDocumentWithValueRangeData(Document doc, String fieldName, StringVector data, int flags) {
        for(int i = 0; i < data.length(); ++i) {
            fillDocumentWithTextValue(doc, fieldName, data.get(i), flags);
        }
    }

    /**
     * Each translated entry is indexed through its language-keyed TextValueData with the column's
     * flags.
     */
    private void fillDocumentWithValueRangeData(Document doc, String fieldName, TranslatedValueRangeData data, int flags) {
        int length = data.valueLength();
        for(int i = 0; i < length; ++i) {
            fillDocumentWithTextValueDataField(doc, fieldName, data.value(i).second(), flags);
        }
    }

    /**
     * Parses the file with Tika's auto-detecting parser, with no write-out limit (-1) and the OCR
     * settings applied to the context. Trimmed, non-empty text goes into an analyzed per-language
     * field and is also stored with its language and path. Any failure, including a missing file,
     * is logged and returns false, so the caller adds nothing. A new Tika instance is created per
     * call.
     */
    private boolean indexDocument(Document doc, DocumentData documentData) throws Exception {
        Tika tika = new Tika();
        String documentPath = PFile.buildAbsolutePath(documentData.relBasePath(), documentData.documentRelPath());
        try (InputStream stream = new FileInputStream(documentPath)) {
            ParseContext context = new ParseContext();
            // With -1, the handler collects the whole text instead of stopping at a character
            // limit.
            WriteOutContentHandler handler = new WriteOutContentHandler(-1);
            Parser parser = tika.getParser();
            context.set(Parser.class, parser);
            OcrConfig.getInstance().configureContext(context);
            parser.parse(stream, new BodyContentHandler(handler), new Metadata(), context);

            String parsedData = handler.toString();
            if (parsedData != null) {
                parsedData = parsedData.trim();
            }
            if (parsedData != null && !parsedData.isEmpty()) {
                String fieldName = "document_" + documentData.language() + "_lang";
                doc.add(new PSolTextField(fieldName, parsedData, Field.Store.NO));
                doc.add(new StoredField("document", parsedData));
                doc.add(new StoredField("document_language", documentData.language()));
                doc.add(new StoredField("docpath", documentPath));
                return true;
            }
        } catch (Exception e) {
            logger.error("Failed to parse: " + documentPath);
            logger.error(e);
        }
        return false;
    }
    
    /**
     * Adds every prefix of the path as its own untokenized term, so a search on any ancestor
     * category matches.
     */
    private void addElementsOfPathField(Document doc, String fieldName, String path, Field.Store store) {
        Set<String> pathElements = getElementsFromPath(path);
        if (pathElements != null) {
            for (String s : pathElements) {
                doc.add(new StringField(fieldName, s, store));
            }
        }
    }

    /**
     * Builds every prefix of the slash-separated path; the set removes duplicates. Example:
     * "a/b/c" gives "a", "a/b" and "a/b/c". A leading slash yields an empty first element, so "/a"
     * gives "" and "/a". Trailing empty parts are dropped by String.split.
     */
    private Set<String> getElementsFromPath(String path) {
        Set<String> categories = new HashSet<String>();
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            StringBuilder category = new StringBuilder();
            for (int k = 0; k < i + 1; k++) {
                if (k > 0) {
                    category.append("/");
                }
                category.append(parts[k]);
            }
            categories.add(category.toString());
        }
        return categories;
    }
}
