/*
 * Opens the main, spell and related Lucene readers of one index directory, reserves a block of
 * global doc ids for the main index and numbers its leaves. On request it walks the main reader's
 * doc values and pushes caches to PFacetEvaluator, keyed by global doc id: numeric and range facet
 * values, and per leaf the facet ordinals of the $facets field together with dimension ranges and
 * virtual facet ordinals. Global ids are local doc id plus leaf base plus the reserved base.
 * Caching needs a successful load, since it checks that baseDocId is no longer -1, and
 * cleanupFacetCache removes the cached numeric fields over the same id span.
 */
package de.rennevio.catalogsearch.lucene.io;

import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ITreePathIndex;
import de.rennevio.catalogsearch.lucene.index.GlobalTagMapper;
import de.rennevio.catalogsearch.lucene.index.VirtualFacetMapper;
import de.rennevio.util.Containers;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PFacetEvaluator;
import de.rennevio.util.PLogger;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.IOUtils;

public class IndexReaderData implements IIndexManager.IIndexReaderData {
    private final String catalogName;
    /**
     * Filled lazily from the doc-id index by getUsedCatalogNames.
     */
    private Set<String> usedCatalogNames;
    private final String indexPath;
    private final float boost;

    private IndexReader reader = null;
    private DocIdIndex docIdIndex = null;
    private TreePathIndex treePathIndex = null;
    /**
     * Start of the reserved global doc-id block; stays -1 until load reserves a range, and the
     * facet caching methods do nothing while it is -1.
     */
    private int baseDocId = -1;
    /**
     * Leaf number in the order of reader.leaves(); readers not in the map yield 0 because of the
     * default set in the constructor.
     */
    private final Object2IntMap<LeafReader> leafReaderIds = new Object2IntOpenHashMap<>();
    private int maxDoc = 0;
    /**
     * Size of the reserved range as reported by the provider, returned to it when the reader
     * closes.
     */
    private int maxReservedDoc = 0;

    private IndexReader spellReader = null;
    private IndexReader relatedReader = null;

    /**
     * One-time flags, guarded together with globalFacetMapping by the numericDocFields lock.
     */
    private boolean cachedNumericFacets = false;
    private boolean cachedOrds = false;
    private int[] globalFacetMapping = null;
    /**
     * Field names, prefix removed, pushed to the numeric or range cache; cleanupFacetCache uses
     * them to clear those caches. It also serves as the lock for caching.
     */
    private final List<String> numericDocFields = new ArrayList<>();

    private static final PLogger logger = new PLogger(de.rennevio.catalogsearch.lucene.io.IndexManager.class.getSimpleName());

    /**
     * Inclusive ordinal span of one facet dimension within a leaf's $facets ordinals.
     */
    private static class OrdRange {
        public String dimName;
        public int start;
        public int end;

        public OrdRange(String dimName, int start, int end) {
            this.dimName = dimName;
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return dimName + ": " + start + " - " + end;
        }
    }

    /**
     * Dimension ranges per leaf id, in ascending ordinal order, filled by updateFieldCache and
     * read by getDimName.
     */
    private final Int2ObjectMap<List<OrdRange>> dimListsPerSegment = new Int2ObjectOpenHashMap<>();

    IndexReaderData(String catalogName, String indexPath, float boost) {
        this.catalogName = catalogName;
        this.indexPath = indexPath;
        this.boost = boost;
        leafReaderIds.defaultReturnValue(0);
    }

    /**
     * Opens the index readers and reserves a doc id range for the main index.
     */
    boolean load(boolean preload, boolean onlySearchIndex, IIndexManager.IIndexIDRangeProvider docIdCounter) {
        // Returns true only when the main reader opened; spell and related readers are optional
        // and stay null if their directories are missing.
        boolean valid = false;

        try {
            reader = openIndexReader(catalogName, indexPath, preload);

            if (reader != null) {
                maxDoc = reader.maxDoc();

                // The reserved block is sized by maxDoc, so every doc of the main reader, deleted
                // ones included, gets its own global id.
                IIndexManager.IIndexIDRangeProvider.IRange range = docIdCounter.getRange(maxDoc);
                baseDocId = range.base();
                maxReservedDoc = range.size();

                int leafId = 0;
                for (LeafReaderContext leafContext : reader.leaves()) {
                    leafReaderIds.put(leafContext.reader(), leafId++);
                }

                valid = true;
            } else {
                logger.warn("Can not open IndexReader (path=" + indexPath + "): Index does not exist");
            }

            // The spell and related indexes live in subdirectories of the main index and are
            // opened even when the main index is missing.
            if (!onlySearchIndex) {
                spellReader = openIndexReader(catalogName, indexPath + "/spell", false);
                relatedReader = openIndexReader(catalogName, indexPath + "/related", false);
            }
        } catch(IOException e) {
            logger.error("Can not open IndexReader (path=" + indexPath + "): " + e.toString());
            valid = false;
        }

        return valid;
    }

    /**
     * Returns null with a warning when the path is not a directory; a directory without a valid
     * index makes DirectoryReader.open throw an IOException.
     */
    private IndexReader openIndexReader(String catalogName, String indexPath, boolean preload) throws IOException {
        IndexReader reader = null;

        Path absoluteIndexPath = Paths.get(indexPath);

        if (!Files.isDirectory(absoluteIndexPath)) {
            logger.warn("Catalog index directory doesn't exist (catalog=" + catalogName + "; index=" + indexPath + ")");
        } else {
            Directory indexDirectory = FSDirectory.open(absoluteIndexPath);

            if (preload) {
                // Preloading applies only when FSDirectory.open picked a memory-mapped directory.
                if (indexDirectory instanceof MMapDirectory) ((MMapDirectory)indexDirectory).setPreload(true);
            }

            reader = DirectoryReader.open(indexDirectory);
            logger.info("IndexReader loaded (path=" + indexPath + ")");
        }

        return reader;
    }

    @Override
    public String getCatalogName() {
        return catalogName;
    }

    @Override
    public synchronized Set<String> getUsedCatalogNames() {
        // Cached only once non-null, so it is looked up again while the doc-id index yields no
        // names.
        if (usedCatalogNames == null) {
            IDocIdIndex docIdIndex = getDocIdIndex();
            if (docIdIndex != null) usedCatalogNames = docIdIndex.getUsedCatalogNames();
        }
        return usedCatalogNames;
    }

    @Override
    public String getIndexPath() {
        return indexPath;
    }

    /**
     * Returns an empty string when the leaf has no cached dimensions or dimIndex is outside its
     * list; dimIndex counts dimensions in ascending ordinal order.
     */
    @Override
    public String getDimName(int dimIndex, int segmentId) {
        List<OrdRange> dimList = dimListsPerSegment.get(segmentId);
        if (dimList == null) return "";

        if (dimIndex < 0 || dimIndex >= dimList.size()) return "";
        return dimList.get(dimIndex).dimName;
    }

    @Override
    public IndexReader getIndexReader() {
        return reader;
    }

    @Override
    public IndexReader getSpellReader() {
        return spellReader;
    }

    @Override
    public IndexReader getRelatedReader() {
        return relatedReader;
    }

    @Override
    public synchronized IDocIdIndex getDocIdIndex() {
        // Created on first use; when the file is missing the index is returned without loading
        // anything.
        if (docIdIndex == null) {
            Path path = Paths.get(indexPath, "docids.idx");

            docIdIndex = new DocIdIndex(catalogName);
            if (Files.exists(path)) docIdIndex.load(path.toString());
        }

        return docIdIndex;
    }

    @Override
    public synchronized ITreePathIndex getTreePathIndex() {
        if (treePathIndex == null) {
            Path path = Paths.get(indexPath, "treepath.idx");

            treePathIndex = new TreePathIndex(catalogName);
            if (Files.exists(path)) treePathIndex.load(path.toString());
        }

        return treePathIndex;
    }

    @Override
    public int getBaseDocId() {
        return baseDocId;
    }

    @Override
    public float getBoost() {
        return boost;
    }

    @Override
    public int getLeafId(LeafReader reader) {
        return leafReaderIds.getInt(reader);
    }

    public int getMaxReservedDocIds() {
        return maxReservedDoc;
    }

    @Override
    public void cacheFacets() {
        synchronized (numericDocFields) {
            // baseDocId above -1 means load reserved a range; the flag is set before the work, so
            // a failed attempt is not repeated.
            if (baseDocId > -1 && !cachedNumericFacets) {
                cachedNumericFacets = true;
                updateNumericCache();
            }
        }
    }

    @Override
    public void cacheOrds() {
        synchronized (numericDocFields) {
            if (baseDocId > -1 && !cachedOrds) {
                logger.info("cacheOrds :" + indexPath + "," + String.valueOf(baseDocId) + " - " + String.valueOf(baseDocId + maxDoc));
                cachedOrds = true;
                updateOrdCache();
            }
        }
    }

    @Override
    public int[] getGlobalFacetMapping() {
        synchronized (numericDocFields) {
            return globalFacetMapping;
        }
    }

    /**
     * A multi-leaf reader gets merged field infos, so every doc-values field of any leaf is found.
     */
    private void updateNumericCache() {
        FieldInfos infos;

        if (reader instanceof LeafReader) {
            infos = ((LeafReader)reader).getFieldInfos();
        } else {
            infos = FieldInfos.getMergedFieldInfos(reader);
        }

        try {

            if (infos != null) {
                for (int i = 0; i < infos.size(); i++) {
                    FieldInfo info = infos.fieldInfo(i);
                    DocValuesType dvType = info.getDocValuesType();

                    if (dvType == DocValuesType.NUMERIC) {
                        Containers.IntList idList = new Containers.IntList();
                        Containers.DoubleList valueList = new Containers.DoubleList();
                        String field = info.name;

                        for (LeafReaderContext ctx : reader.leaves()) {
                            NumericDocValues docValues = DocValues.getNumeric(ctx.reader(), field);

                            if (docValues != null) {
                                int parentBase = ctx.docBaseInParent;

                                // For example with baseDocId 1000 and a leaf starting at 500,
                                // local doc 3 is cached as global id 1503.
                                for (int docId = docValues.nextDoc(); docId != DocIdSetIterator.NO_MORE_DOCS; docId = docValues.nextDoc()) {
                                    long val = docValues.longValue();
                                    // Numeric facet values hold the raw bits of a double in the
                                    // long.
                                    double d = Double.longBitsToDouble(val);

                                    idList.add(docId + baseDocId + parentBase);
                                    valueList.add(d);
                                }
                            }
                        }

                        if (!idList.isEmpty()) {
                            int[] idArray = idList.getData();
                            double[] valueArray = valueList.getData();

                            // The cache key is the field name without its prefix, and the same
                            // stripped name is kept for cleanup.
                            field = field.replace("facet_var_", "");
                            PFacetEvaluator.pushCacheData(field, idArray, valueArray, idList.size());
                            numericDocFields.add(field);
                        }
                    } else if (dvType == DocValuesType.BINARY) {
                        String field = info.name;

                        // Only range facet fields are cached; other binary fields are ignored.
                        if (field.startsWith("facet_range_")) {
                            Containers.IntList idList = new Containers.IntList();
                            Containers.IntList indexList = new Containers.IntList();
                            Containers.DoubleList valueList = new Containers.DoubleList();

                            for (LeafReaderContext ctx : reader.leaves()) {
                                BinaryDocValues docValues = DocValues.getBinary(ctx.reader(), field);

                                if (docValues != null) {
                                    for (int docId = docValues.nextDoc(); docId != DocIdSetIterator.NO_MORE_DOCS; docId = docValues.nextDoc()) {
                                        BytesRef val = docValues.binaryValue();
                                        PDataStream stream = new PDataStream(val);

                                        // Value layout: an int count, min and max as two doubles,
                                        // then count pairs of doubles (pair start, pair end, in
                                        // stream order).
                                        int size = stream.readInt();
                                        // skip min and max
                                        stream.readDouble();
                                        stream.readDouble();
                                        for (int j = 0; j < size; j++) {
                                            valueList.add(stream.readDouble());
                                            valueList.add(stream.readDouble());
                                        }
                                        // Offsets are cumulative ends in valueList: a doc with 2
                                        // pairs after one with 1 pair records 2 then 6, so doc i's
                                        // values lie between entry i-1 and entry i.
                                        indexList.add(valueList.size());
                                        idList.add(docId + baseDocId + ctx.docBaseInParent);
                                    }
                                }
                            }

                            if (!idList.isEmpty()) {
                                int[] idArray = idList.getData();
                                int[] indexArray = indexList.getData();
                                double[] valueArray = valueList.getData();

                                field = field.replace("facet_range_", "");
                                PFacetEvaluator.pushRangeData(field, idArray, indexArray, valueArray, idList.size());
                                numericDocFields.add(field);
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            logger.error("Can not cache numeric facets (path=" + indexPath + "): " + e.toString());
        }
    }

    /**
     * Each leaf is cached separately, since ordinals of the $facets field are local to a leaf.
     */
    private void updateOrdCache() {
        try {
            for (LeafReaderContext ctx : reader.leaves()) {
                LeafReader leafReader = ctx.reader();
                FieldInfos infos = leafReader.getFieldInfos();
                if (infos != null) {
                    FieldInfo info = infos.fieldInfo("$facets");

                    if (info != null) {
                        updateFieldCache(leafReader, info);
                    }
                }
            }
        } catch(Exception e) {
            logger.error("Can not cache facet ords (path=" + indexPath + "): " + e.toString());
        }
    }

    private static class Seen {
        int docId = -1;
    }

    /**
     * Three passes over one leaf's sorted-set ordinals: grouping tag ordinals that mean the same
     * tag, writing each doc's ordinals, and finding dimension ranges and virtual facets.
     */
    private void updateFieldCache(LeafReader leafReader, FieldInfo info) throws IOException {
        if (info.getDocValuesType() == DocValuesType.SORTED_SET) {
            SortedSetDocValues docValues = leafReader.getSortedSetDocValues(info.name);

            Containers.IntList docIds = new Containers.IntList();
            Containers.IntList indexList = new Containers.IntList();
            Containers.IntList ordList = new Containers.IntList();

            byte[] facetTagsPrefix = { 102, 97, 99, 101, 116, 95, 116, 97, 103, 115, 95 };
            int prefixLen = facetTagsPrefix.length;

            int valueCount = (int) docValues.getValueCount();
            boolean doublets = false;

            Seen[] valueSeen = null;
            GlobalTagMapper tagMapper = null;

            if (valueCount > 0) {
                Object2ObjectMap<String, Seen> seenByKey = new Object2ObjectOpenHashMap<>();

                for(int ord = 0; ord < valueCount; ord++) {

                    BytesRef term = docValues.lookupOrd(ord);

                    // Only terms longer than the facetTagsPrefix bytes that start with them are
                    // tag terms.
                    if (term.length <= prefixLen || !Arrays.equals(term.bytes, term.offset, term.offset + prefixLen, facetTagsPrefix, 0, prefixLen)) continue;

                    String facetName = term.utf8ToString();
                    int lpos = facetName.indexOf("_lang", prefixLen);

                    if (lpos == -1) continue;

                    // The language is the text between the prefix and the following "_lang"; the
                    // tag is what follows the first delimiter after it.
                    String language = facetName.substring(prefixLen, lpos);
                    int spos = facetName.indexOf(FacetsConfig.DELIM_CHAR, lpos + 1);
                    if (spos == -1) continue;

                    String tag = facetName.substring(spos + 1).toLowerCase();

                    if (valueSeen == null) {
                        valueSeen = new Seen[valueCount];
                        tagMapper = GlobalTagMapper.getInstance();
                    }

                    // A tag with a synonym is grouped under the synonym, so different tags can
                    // share one key.
                    String syn = tagMapper.getSynonymForTag(tag, language);
                    if (syn != null) tag = syn.toLowerCase();

                    String key = language+tag;
                    // Ordinals with the same language and tag share one Seen object; doublets
                    // records whether any key occurs twice.
                    Seen seen = seenByKey.get(key);

                    if (seen == null) {
                        seen = new Seen();
                        seenByKey.put(key, seen);
                    } else {
                        doublets = true;
                    }

                    valueSeen[ord] = seen;
                }
            }

            // Without duplicates there is nothing to merge, so the second pass keeps every
            // ordinal.
            if (!doublets) valueSeen = null;

            for (int docId = docValues.nextDoc(); docId != DocIdSetIterator.NO_MORE_DOCS; docId = docValues.nextDoc()) {
                int lastIndex = ordList.size();
                for (long ord = docValues.nextOrd(); ord != SortedSetDocValues.NO_MORE_ORDS; ord = docValues.nextOrd()) {

                    // Of ordinals sharing a Seen, only the first one met in a doc is kept: if ords
                    // 5 and 9 share a key and doc 12 has both, only 5 is added.
                    if (valueSeen != null && valueSeen[(int) ord] != null) {
                        if (valueSeen[(int) ord].docId != docId) {
                            ordList.add((int)ord);
                            valueSeen[(int) ord].docId = docId;
                        }
                    } else {
                        ordList.add((int)ord);
                    }
                }
                // Docs without kept ordinals are left out; indexList holds cumulative ends into
                // ordList, as in the range cache.
                if (ordList.size() > lastIndex) {
                    docIds.add(docId);
                    indexList.add(ordList.size());
                }
            }

            int segmentId = leafReaderIds.getInt(leafReader);
            PFacetEvaluator.pushOrdCache(info.name, baseDocId, segmentId, docIds.getData(), indexList.getData(), ordList.getData(), docIds.size());

            VirtualFacetMapper mapper = VirtualFacetMapper.getInstance();

            List<OrdRange> dimList = new ArrayList<OrdRange>();
            dimListsPerSegment.put(segmentId, dimList);
            int startOrd = -1;
            String lastDim = null;

            boolean checkVirtualFacetsForCategory = false;

            // Assumes each dimension's terms form a run of consecutive ordinals; a range ends at
            // the ordinal before the next dimension starts.
            for (int ord = 0; ord < valueCount; ord++) {
                BytesRef term = docValues.lookupOrd(ord);
                String[] components = FacetsConfig.stringToPath(term.utf8ToString());

                // Only terms with exactly a dimension and one value are counted; other terms fall
                // inside the surrounding range.
                if (components.length == 2) {
                    if (!components[0].equals(lastDim)) {
                        String facetCategory = mapper.getCategoryPrefix();

                        // Virtual facet lookup is done only for dimensions that start with the
                        // mapper's category prefix, and never when that prefix is empty.
                        checkVirtualFacetsForCategory = ( ! facetCategory.isEmpty() && components[0].startsWith(facetCategory) );
                        if (lastDim != null) dimList.add(new OrdRange(lastDim, startOrd, ord - 1));
                        startOrd = ord;
                        lastDim = components[0];
                    }


                    if (checkVirtualFacetsForCategory) {
                        String value = components[1];

                        int colonIndex = value.indexOf(':');

                        // Only the text after the first colon is used as the lookup value when one
                        // is present.
                        if (colonIndex != -1) {
                            value = value.substring(colonIndex+1);
                        }

                        IntArrayList virtualFacets = mapper.getVirtualFacet(value);
                        if (virtualFacets != null) PFacetEvaluator.pushVirtualOrds(info.name, baseDocId, segmentId, ord, virtualFacets.elements(), virtualFacets.size());
                    }
                }
            }

            // Closes the last open dimension at the final ordinal.
            if (lastDim != null) dimList.add(new OrdRange(lastDim, startOrd, valueCount - 1));

            if (!dimList.isEmpty()) {
                // Ranges are flattened as start, end pairs: dimensions at ordinals 0-2 and 3-4
                // give {0, 2, 3, 4} with length 4.
                int[] categoryRanges = new int[dimList.size() * 2];

                for (int i = 0; i < dimList.size(); i++) {
                    OrdRange r = dimList.get(i);

                    categoryRanges[i*2] = r.start;
                    categoryRanges[i*2+1] = r.end;
                }

                PFacetEvaluator.pushOrdDims(info.name, baseDocId, segmentId, categoryRanges, categoryRanges.length);
            }

        }
    }

    void cleanupFacetCache() {
        synchronized (numericDocFields) {
            String[] fieldNames = numericDocFields.toArray(new String[0]);
            // Removes the numeric and range caches of this index over its global id span,
            // baseDocId up to baseDocId + maxDoc.
            PFacetEvaluator.cleanupIndexReader(fieldNames, baseDocId, baseDocId + maxDoc);
        }
    }

    public void close() {
        try {
            // Lucene's IOUtils.close skips null readers and tries to close every reader before
            // rethrowing the first failure.
            IOUtils.close(reader, spellReader, relatedReader);
        } catch(IOException e) {
            logger.error("Can not close IndexReader appropriately (path=" + indexPath + "): " + e.toString());
        }
    }
}
