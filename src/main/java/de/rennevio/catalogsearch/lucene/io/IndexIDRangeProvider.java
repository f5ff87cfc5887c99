/*
 * Hands out blocks of consecutive document IDs, reusing freed blocks before growing a shared
 * counter. Free blocks are kept sorted by size so that a request can binary-search for one that
 * fits.
 */
package de.rennevio.catalogsearch.lucene.io;

import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.util.PLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IndexIDRangeProvider implements IIndexManager.IIndexIDRangeProvider {

    private static PLogger logger = new PLogger(IndexManager.class.getSimpleName());

    class Range implements IRange {
        private int base;
        private int size;

        Range(int base, int size) {
            this.base = base;
            this.size = size;
        }
 
        public int base() {
            return base;
        }

        public int size() {
            return size;
        }
    };

    /**
     * Compares by size only, which keeps freeList in ascending size order.
     */
    class RangeComparator implements Comparator<Range> {
        public int compare(Range o1, Range o2) {
            return o1.size() - o2.size();
        }
    };

    private int             docIdCounter            = 0;
    private final List<Range> freeList         = new ArrayList<>();
    private final RangeComparator comparator  = new RangeComparator();

    public synchronized IRange getRange(int size) {
        Range range = new Range(0, size);
        // The match or insertion point is a block at least as large as the request, and the whole
        // block is returned, so it can be larger than asked; for example, free sizes 10 and 50
        // with a request of 20 return the 50 block.
        int pos = Collections.binarySearch(freeList, range, comparator);
        if (pos < 0) 
            pos = - (pos + 1);
        if (pos < freeList.size()) 
            return freeList.remove(pos);
        // No free block is large enough, so a new block starts at the counter, which then advances
        // by the requested size.
        int baseDocId = docIdCounter;
        docIdCounter += size;
        range.base = baseDocId;
        if (docIdCounter < 0) 
            logger.error("docId overflow");
        return range;
    }

    public synchronized void freeRange(int baseId, int size) {
        Range range = new Range(baseId, size);
        int pos = Collections.binarySearch(freeList, range, comparator);
        if (pos < 0) 
            pos = - (pos + 1);
        // Inserting at the search position keeps the list sorted by size.
        freeList.add(pos, range); // insert
    }

}
