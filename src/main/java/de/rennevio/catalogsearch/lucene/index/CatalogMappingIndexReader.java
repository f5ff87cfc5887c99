package de.rennevio.catalogsearch.lucene.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.CompiledAutomaton;

/**
 * MultiReader whose sub-readers line up with catalog names: sub-reader i holds the documents of
 * catalogMappings.get(i). Docids passed to this class are global across all sub-readers.
 */
public class CatalogMappingIndexReader extends MultiReader {
    private final List<String> catalogMappings;
    private final CacheHelperImpl cacheHelper;

    /**
     * Its key is always null and added closed listeners are discarded.
     */
    private static class CacheHelperImpl implements IndexReader.CacheHelper {

        @Override
        public IndexReader.CacheKey getKey() {
            return null;
        }

        @Override
        public void addClosedListener(IndexReader.ClosedListener listener) {

        }
    }

    /**
     * The order of subReaders must match the order of catalogs. The list is stored as given, not
     * copied. closeSubReaders decides whether closing this reader also closes the sub-readers.
     */
    public CatalogMappingIndexReader(IndexReader[] subReaders, List<String> catalogs, boolean closeSubReaders)
            throws IOException {
        super(subReaders, closeSubReaders);
        this.catalogMappings = catalogs;
        this.cacheHelper = new CacheHelperImpl();
    }

    /**
     * Returns the reader cache helper.
     *
     * @return CacheHelper
     */
    @Override
    public IndexReader.CacheHelper getReaderCacheHelper() {
        return this.cacheHelper;
    }

    /**
     * Returns list of catalogs where index of list is catalog id.
     *
     * @return list of catalog name
     */
    public List<String> getCatalogList() {
        return this.catalogMappings;
    }

    /**
     * get catalog name to specific doc id.
     *
     * @param docId the docid
     * @return catalog name
     */
    public String getCatalogForDocId(int docId) {
        int index = this.readerIndex(docId);
        // A name is returned only when the sub-reader index has an entry in the list; otherwise
        // the result is an empty string.
        if (index >= 0 && index < this.catalogMappings.size()) {
            return this.catalogMappings.get(index);
        }

        return "";
    }

    /**
     * get underlaying reader at specific docid.
     * @param docId the docid
     * @return IndexReader at position of docid
     */
    public IndexReader readerByDocId(int docId) {
        int index = this.readerIndex(docId);
        // Precondition: docId lies in [0, maxDoc()).
        return this.getSequentialSubReaders().get(index);
    }

    /**
     * First global docid of the sub-reader holding docId; subtract it to get the local docid. With
     * sub-readers of 10 and 5 docs, docId 12 gives base 10 and local docid 2.
     */
    public int docIdBase(int docId) {
        int ri = this.readerIndex(docId);
        return this.readerBase(ri);
    }

    /**
     * Half-open docid interval: lowBorder inclusive, upperBorder exclusive.
     */
    public static class Range {
        public int lowBorder;
        public int upperBorder;

        public Range() {
            lowBorder = 0;
            upperBorder = 0;
        }

        public Range(int lowBorder, int upperBorder) {
            this.lowBorder = lowBorder;
            this.upperBorder = upperBorder;
        }
    }

    /**
     * Returns the docid range associate to a catalog name
     * @param catalog      the catalog name
     * @param byPrefix     detect catalog name only by prefix
     * @return the docid range for the catalog
     */
    public List<Range> getDocIdRange(String catalog, boolean byPrefix) {
        // The upper border is the next sub-reader's base, or maxDoc() for the last one. With
        // sub-readers of 10, 5 and 7 docs, catalog index 1 gives [10, 15). An exact match stops at
        // the first hit. A prefix match returns one range per matching catalog, in list order, and
        // an empty prefix matches every catalog.
        List<Range> rangeList = new ArrayList<>();

        for (int i = 0; i < this.catalogMappings.size(); i++) {
            String catalogName = this.catalogMappings.get(i);
            boolean found = false;
            if (byPrefix) {
                found = catalogName.startsWith(catalog);
            } else {
                found = catalogName.equals(catalog);
            }

            if (found) {
                Range range = new Range();
                range.lowBorder = this.readerBase(i);
                if ((i + 1) < this.catalogMappings.size()) {
                    range.upperBorder = this.readerBase(i + 1);
                } else {
                    range.upperBorder = this.maxDoc();
                }
                rangeList.add(range);
                if (!byPrefix) {
                    break;
                }
            }
        }

        return rangeList;
    }

    /**
     * Collect the doc id ranges of documents matching a term / key
     *
     * @param readerIndex the reader index
     * @param field       the field name
     * @param value       the field value
     * @param byPrefix    match the field value only by prefix
     * @return doc id range
     */
    public List<Range> getDocIdRange(int readerIndex, String field, String value, boolean byPrefix) throws IOException {
        // Docids in the result are local to the chosen sub-reader, because ctx.docBase comes from
        // that sub-reader's own context. Add readerBase(readerIndex) to make them global.
        List<Range> rangeList = new ArrayList<>();

        BytesRef keyToFind = new BytesRef(value);
        CompiledAutomaton compiled = null;
        if (byPrefix) {
            compiled = new CompiledAutomaton(PrefixQuery.toAutomaton(keyToFind), null, true, Integer.MAX_VALUE, true);
        }

        IndexReader reader = this.getSequentialSubReaders().get(readerIndex);
        List<LeafReaderContext> leafContexts = reader.getContext().leaves();
        for (LeafReaderContext ctx : leafContexts) {
            LeafReader leafReader = ctx.reader();
            Terms fieldTerms = leafReader.terms(field);
            // Leaves without this field return null terms and are skipped.
            if (fieldTerms != null) {
                if (byPrefix) {
                    TermsEnum te = compiled.getTermsEnum(fieldTerms);
                    BytesRef bytes = te.next();
                    while (bytes != null) {
                        // Each matching term adds its own ranges; ranges from different terms are
                        // neither merged nor sorted.
                        collectDocIdRange(te, ctx.docBase, rangeList);
                        bytes = te.next();
                    }
                } else {
                    TermsEnum te = fieldTerms.iterator();
                    if (te != null) {
                        if (te.seekExact(keyToFind)) {
                            collectDocIdRange(te, ctx.docBase, rangeList);
                        }
                    }
                }
            }
        }

        return rangeList;
    }

    /**
     * Collect doc id range from term
     * @param te the term enum to operate on
     * @param docBase the current doc base bias
     * @param rangeList list range of doc ids
     * @throws IOException throws exception on error
     */
    private void collectDocIdRange(TermsEnum te, int docBase, List<Range> rangeList) throws IOException {
        // MIN_VALUE marks that no doc has been seen yet, since docids are never negative.
        int rangeBegin = Integer.MIN_VALUE;
        int rangeEnd = Integer.MIN_VALUE;
        PostingsEnum docIterator = te.postings(null, PostingsEnum.NONE);
        // A docid equal to rangeEnd extends the current run, and a gap closes it. Docs 3, 4, 5, 9
        // with docBase 100 give [103, 106) and [109, 110).
        for (int docID = docIterator.nextDoc(); docID != PostingsEnum.NO_MORE_DOCS; docID = docIterator.nextDoc()) {
            if (rangeBegin == Integer.MIN_VALUE) {
                rangeBegin = docID;
                rangeEnd = docID + 1;
            } else {
                if (rangeEnd != docID) {
                    rangeList.add(new Range(rangeBegin + docBase, rangeEnd + docBase));
                    rangeBegin = docID;
                    rangeEnd = docID + 1;
                } else {
                    rangeEnd = docID + 1;
                }
            }
        }
        // Emits the last open run; a term without postings adds nothing.
        if (rangeBegin != Integer.MIN_VALUE) {
            rangeList.add(new Range(rangeBegin + docBase, rangeEnd + docBase));
        }
    }

    /**
     * The position of the exact name, which is also its sub-reader index. With duplicate names the
     * first one wins; -1 means not found.
     */
    public int findCatalog(String catalog) {
        for (int i = 0; i < catalogMappings.size(); i++) {
            if (catalogMappings.get(i).equals(catalog)) {
                return i;
            }
        }
        return -1;
    }
}
