package de.rennevio.catalogsearch.lucene.facet;

import de.rennevio.util.Containers;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * Container for a term reference map which can be used as fast access for mapping all local int based ords which relate to the indexed terms
 * to the global int based ords used for facet results
 */
public class PFacetMap {
    /**
     * Created lazily on the first getInstance call. Every caller then shares this one map, so
     * global ords stay consistent across all segments.
     */
    private static PFacetMap instance = null;

    /**
     * The write lock covers the whole walk over a segment's terms. Without it, two segments could
     * read the same lastOrd and hand out the same global ord for different terms.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Long based map from term to a packed value: the lower 32 bits hold the global ord of the term,
     * the upper 32 bits count how often the term has been seen. A value of 0 marks an unknown term.
     */
    private final Object2LongMap<BytesRef> facetMap = new Object2LongOpenHashMap<>();
    /**
     * Next global ord to hand out, starting at 0. It is only increased under the write lock.
     */
    private int lastOrd = 0;

    private PFacetMap() {
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot create two
     * instances.
     */
    public static synchronized PFacetMap getInstance() {
        if (instance == null) {
            instance = new PFacetMap();
        }
        return instance;
    }

    /**
     * Maps the local ords of the given terms enum to the global facet ords, registering terms not seen before.
     * @param termsEnum terms enum of current segment to be mapped
     * @return array indexed by local ord holding the global ord
     * @throws IOException if the terms can't be read
     */
    public int[] createIndexMapping(TermsEnum termsEnum) throws IOException {
        long v;
        int id;

        lock.writeLock().lock();

        Containers.IntList ordMap = new Containers.IntList();
        try {
            // TermsEnum may reuse the BytesRef it returns on the next call, so the map key is
            // stored as a deep copy.
            for (BytesRef term = termsEnum.next(); term != null; term = termsEnum.next()) {
                // get the existing entry; unknown term = 0
                v = facetMap.getOrDefault(term, 0L);
                // 4294967296L is 1L << 32, one unit of the usage count. A stored value always has
                // a count of at least 1, so ord 0 is stored as 1 << 32 and 0 can only mean an
                // absent term. Example: a term with ord 5 seen twice holds 2 * 2^32 + 5.
                if (v == 0L) {
                    // new global ord
                    id = lastOrd++;
                    // usage count of 1 in the upper 32 bits
                    v = 4294967296L;
                    // and register global ord in lower 32 bits
                    v |= id;
                } else {
                    // just increment the usage count in the upper 32 bits
                    v += 4294967296L;
                    // read the global ord from the lower 32 bits
                    id = (int) v;
                }

                // update mapping
                facetMap.put(BytesRef.deepCopyOf(term), v);

                // fill ordMap
                int ord = (int) termsEnum.ord();
                // The result is indexed by local ord, so the list is grown to reach that ord
                // before it is set.
                ordMap.ensureCapacity(ord);
                ordMap.set(ord, id);
            }
        } finally {
            lock.writeLock().unlock();
        }
        // return array
        return ordMap.toIntArray();
    }
}
