/*
 * Keeps one reader container per catalog name and builds cached objects on top of those readers:
 * merged searchers for a list of catalogs, spell and related-word searchers, and facet reader
 * states. Reader containers live in a map guarded by a read-write lock, and each cache is guarded
 * by synchronizing on the cache map itself. load() reloads or unloads a single catalog and then
 * evicts every cached searcher and reader state whose key names that catalog, so the next create
 * call rebuilds them from the current readers. load() also keeps a reverse map from each catalog
 * an index reports as used to the catalogs whose index uses it, and mapToContainingCatalogs reads
 * that map.
 */
package de.rennevio.catalogsearch.lucene.io;

import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.index.CatalogMappingIndexReader;
import de.rennevio.catalogsearch.lucene.search.PSolIndexSearcher;
import de.rennevio.util.PLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.similarities.BooleanSimilarity;
import org.jetbrains.annotations.Nullable;

class IndexTypeContainer {
    /**
     * Access-ordered map: a get or put moves the entry to the end, so the eldest entry is the one
     * touched least recently. Example with cacheSize 2: put A, put B, get A, put C evicts B.
     */
    private static class LruCache extends LinkedHashMap<Collection<String>, SortedSetDocValuesReaderState[]> {
        private final int cacheSize;

        public LruCache(int cacheSize) {
            // Initial capacity 1, load factor 0.8, and true selects access order instead of
            // insertion order.
            super(1, 0.8f, true);
            this.cacheSize = cacheSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Collection<String>, SortedSetDocValuesReaderState[]> eldest) {
            // LinkedHashMap calls this after each insertion and drops only the eldest entry, so
            // size stays at most cacheSize. With cacheSize 0 the entry just inserted is removed
            // again at once.
            return size() > cacheSize;
        }
    }

    /**
     * Catalog name to container; every access goes through readersLock.
     */
    private final Map<String, IndexReaderContainer> indexReaders = new HashMap<>();
    /**
     * Handed to IndexReaderContainer.load, which fills it. Here it is read under the read lock of
     * readersLock and emptied in shutdown.
     */
    private final Map<IndexReader, IndexReaderData> dataByReader = new HashMap<>();
    private final ReadWriteLock readersLock = new ReentrantReadWriteLock();
    /**
     * Keyed by the catalog names that actually had a reader, in request order. List equality
     * depends on order, so [a, b] and [b, a] get separate searchers.
     */
    private final Map<List<String>, IIndexManager.IndexSearcherContainer> indexSearchers = new HashMap<>();
    /**
     * Each value holds one reader state per FacetType ordinal, keyed by the same kind of catalog
     * list as the searchers.
     */
    private final LruCache readerStates = new LruCache(FieldDefinitions.readerStateCacheSize);
    /**
     * Used catalog to the set of catalogs whose loaded index reports it as used; maintained by
     * load().
     */
    private final Map<String, Set<String>> catalogToContainingCatalogs = new HashMap<>();
    /**
     * Spell and related-word searchers are cached separately, but both go through getIndexSearcher
     * and updateSearchers.
     */
    private final Map<List<String>, IndexSearcher> spellSearchers = new HashMap<>();
    private final Map<List<String>, IndexSearcher> relatedSearchers = new HashMap<>();

    private static final PLogger logger = new PLogger(IndexManager.class.getSimpleName());


    /**
     * Double-checked lookup. A ReentrantReadWriteLock cannot upgrade a read lock to a write lock,
     * so the read lock is released first. The map is checked again under the write lock because
     * another thread may have added the same catalog in between. Returns null when the catalog is
     * absent and create is false.
     */
    IndexReaderContainer createIndexReaderContainer(String catalogName, boolean create) {
        readersLock.readLock().lock();
        IndexReaderContainer result = indexReaders.get(catalogName);
        readersLock.readLock().unlock();

        if ((result == null) && create) {
            readersLock.writeLock().lock();

            result = indexReaders.get(catalogName);
            if (result == null) {
                result = new IndexReaderContainer(catalogName);
                indexReaders.put(catalogName, result);
            }
            readersLock.writeLock().unlock();
        }

        return result;
    }


    void removeIndexReaderContainer(String catalogName) {
        readersLock.writeLock().lock();
        indexReaders.remove(catalogName);
        readersLock.writeLock().unlock();
    }


    IndexReaderContainer getIndexReaderContainer(String catalogName) {
        IndexReaderContainer result;
        readersLock.readLock().lock();
        result = indexReaders.get(catalogName);
        readersLock.readLock().unlock();
        return result;
    }


    /**
     * Catalogs without a container are skipped, so the result can be shorter than the input; it
     * keeps the input order.
     */
    private Collection<IndexReaderContainer> getIndexReaderContainer(Collection<String> catalogNames) {
        List<IndexReaderContainer> result = new ArrayList<>();
        readersLock.readLock().lock();
        for (String catalogName : catalogNames) {
            IndexReaderContainer container = indexReaders.get(catalogName);
            if (container != null)
                result.add(container);
        }
        readersLock.readLock().unlock();
        return result;
    }


    IndexReaderData getIndexReaderData(IndexReader indexReader) {
        IndexReaderData result;
        readersLock.readLock().lock();
        result = dataByReader.get(indexReader);
        readersLock.readLock().unlock();
        return result;
    }


    /**
     * Snapshot taken under the read lock. Containers that currently hold no reader add nothing.
     */
    Collection<IndexReader> getAllIndexReaders() {
        List<IndexReader> readers = new ArrayList<>();

        readersLock.readLock().lock();
        for (IndexReaderContainer readerContainer : indexReaders.values()) {
            IndexReader reader = readerContainer.getIndexReader();

            if (reader != null)
                readers.add(reader);
        }
        readersLock.readLock().unlock();

        return readers;
    }

    /**
     * Copies the keys so callers can iterate after the lock is released.
     */
    Collection<String> getAllLoadedCatalogs() {
        List<String> catalogs = new ArrayList<>();
        readersLock.readLock().lock();
        indexReaders.forEach((k, v) -> catalogs.add(k));
        readersLock.readLock().unlock();
        return catalogs;
    }



    /**
     * Adds catalog boosting to the shared searcher container. It uses the boost settings in
     * FieldDefinitions and the document-ID ranges that a CatalogMappingIndexReader reports for
     * each catalog.
     */
    private static class IndexSearcherContainer extends IIndexManager.IndexSearcherContainer {
        @Override
        public IIndexManager.BoostRange[] getCatalogBoosts() {
            // Each configured boost turns every doc-ID range found for its catalog (exact name, or
            // prefix when byPrefix is set) into one BoostRange with the same boost value. If the
            // reader is not a CatalogMappingIndexReader, the result is an empty array.
            List<IIndexManager.BoostRange> boostList = new ArrayList<>();

            if (multiReader instanceof CatalogMappingIndexReader mappingIndexReader) {
                FieldDefinitions.CatalogBoost[] catalogBoosts = FieldDefinitions.catalogBoost;
                if ((catalogBoosts != null) && (catalogBoosts.length != 0)) {
                    for (FieldDefinitions.CatalogBoost catBoost : catalogBoosts) {
                        if (catBoost != null) {
                            List<CatalogMappingIndexReader.Range> rangeList = mappingIndexReader.getDocIdRange(catBoost.catalog, catBoost.byPrefix);
                            for (CatalogMappingIndexReader.Range range : rangeList) {
                                IIndexManager.BoostRange boostRange = new IIndexManager.BoostRange();
                                boostRange.low = range.lowBorder;
                                boostRange.up = range.upperBorder;
                                boostRange.boost = catBoost.boost;
                                boostList.add(boostRange);
                            }
                        }
                    }
                }
            }

            IIndexManager.BoostRange[] boostArray = boostList.toArray(new IIndexManager.BoostRange[0]);
            // Sorts by the natural ordering of BoostRange, which must therefore be Comparable.
            Arrays.sort(boostArray);
            return boostArray;
        }

        /**
         * Returns true as soon as one non-null boost matches any catalog of the reader. For
         * example, a prefix boost for "shoe" matches catalog "shoes-de". A reader of another type
         * gives false.
         */
        public boolean hasCatalogBoosts() {
            if (multiReader instanceof CatalogMappingIndexReader mappingIndexReader) {
                FieldDefinitions.CatalogBoost[] catalogBoosts = FieldDefinitions.catalogBoost;
                if (catalogBoosts != null) {
                    for (FieldDefinitions.CatalogBoost boost : catalogBoosts) {
                        if (boost != null) {
                            for (String catalog : mappingIndexReader.getCatalogList()) {
                                boolean matches;

                                if (boost.byPrefix)
                                    matches = catalog.startsWith(boost.catalog);
                                else
                                    matches = catalog.equals(boost.catalog);

                                if (matches)
                                    return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }


    /**
     * Only catalogs with a container and a loaded reader take part, and their names form the cache
     * key. Example: for a request [a, b, c] where b has no reader, the key is [a, c]. Each call
     * returns a new locked wrapper and a new searcher over the cached shared reader.
     */
    IIndexManager.IndexSearcherContainerLocked createIndexSearcher(List<String> catalogList, FieldDefinitions.IndexType indexType, ExecutorService executor) throws IOException {
        Collection<IndexReader> col = new ArrayList<>();
        List<String> catalogCol = new ArrayList<>();

        Collection<IndexReaderContainer> containerList = getIndexReaderContainer(catalogList);
        for (IndexReaderContainer readerContainer : containerList) {
            if (readerContainer != null) {
                IndexReader reader = readerContainer.getIndexReader();
                if (reader != null) {
                    col.add(reader);
                    catalogCol.add(readerContainer.getCatalogName());
                }
            }
        }

        // Returns null when no requested catalog has a reader loaded.
        if (catalogCol.isEmpty())
            return null;

        // ermittle die entsprechende IndexSearcher Instanz
        IIndexManager.IndexSearcherContainerLocked lockedContainer = null;
        try {
            // Lookup and creation share one monitor, so concurrent callers cannot build two merged
            // readers for the same key.
            synchronized (indexSearchers) {
                IIndexManager.IndexSearcherContainer searcherContainer = indexSearchers.get(catalogCol);
                if (searcherContainer == null) {
                    // The key is wrapped unmodifiable so it cannot change after it is stored as a
                    // hash key.
                    List<String> catalogs = Collections.unmodifiableList(catalogCol);
                    IndexReader[] readers = col.toArray(new IndexReader[0]);
                    CatalogMappingIndexReader multiReader = null;
                    try {
                        multiReader = new CatalogMappingIndexReader(readers, catalogs, false);

                        searcherContainer = new IndexSearcherContainer();
                        searcherContainer.multiReader = multiReader;
                        // Computed once, when the container is created. Boost settings changed
                        // later are not seen by a container that is already cached.
                        searcherContainer.hasCatalogBoosts = ((IndexSearcherContainer) searcherContainer).hasCatalogBoosts();
                        searcherContainer.indexType = indexType;
                        indexSearchers.put(catalogs, searcherContainer);

                        // After put, the map owns the reader, and load() closes it on eviction.
                        multiReader = null; // prevent multiReader beeing closed in finally block
                    } finally {
                        if (multiReader != null) {
                            //  wenn MultiReader nicht in die Map aufgenommen wurde, Fehler ist irgendwo aufgetreten
                            multiReader.close();
                        }
                    }
                }
                // Wrapping happens while the monitor is still held, so load() cannot evict and
                // close this container between the lookup and the wrapping.
                lockedContainer = new IIndexManager.IndexSearcherContainerLocked(searcherContainer);
            }

            // BooleanSimilarity scores a matching term by its query boost alone and ignores term
            // statistics.
            PSolIndexSearcher indexSearcher = new PSolIndexSearcher(lockedContainer.getContainer().getIndexReader().getContext(), executor);
            indexSearcher.setSimilarity(new BooleanSimilarity());
            lockedContainer.setIndexSearcher(indexSearcher);

            return lockedContainer;
        } catch (Exception e) {
            // On any failure the wrapper is closed before the exception is rethrown, so a
            // half-built result is never handed out.
            if (lockedContainer != null)
                lockedContainer.close();
            throw e;
        }
    }

    /**
     * Returns null for a null reader, an empty reader, or a reader whose catalogs cannot be
     * determined. FacetVariable states are built again on every call; other facet types are cached
     * per catalog list.
     */
    SortedSetDocValuesReaderState createReaderState(IndexReader reader, FieldDefinitions.FacetType facetType) throws IOException {
        if (reader == null)
            return null;

        if (facetType == FieldDefinitions.FacetType.FacetVariable) {
            try {
                // When the reader has no documents, control falls through to the final return
                // null.
                if (reader.numDocs() > 0) {
                    return new DefaultSortedSetDocValuesReaderState(reader, FieldDefinitions.FacetType.toIndexName(facetType));
                }
            } catch (IllegalArgumentException e) {
                // there are no facets defined in the reader
                return null;
            }
        } else {
            SortedSetDocValuesReaderState readerState = null;
            List<String> catalogs = null;
            // A merged reader supplies its own catalog list; a single reader is mapped back to its
            // catalog through its reader data.
            if (reader instanceof CatalogMappingIndexReader) {
                catalogs = ((CatalogMappingIndexReader) reader).getCatalogList();
            } else {
                IndexReaderData readerData = getIndexReaderData(reader);
                if (readerData != null) {
                    catalogs = Collections.singletonList(readerData.getCatalogName());
                }
            }

            if ((catalogs != null) && (!catalogs.isEmpty())) {

                synchronized (readerStates) {
                    // A get on the access-ordered cache also marks the entry as recently used.
                    SortedSetDocValuesReaderState[] readerStateList = readerStates.get(catalogs);
                    if (readerStateList != null) {
                        readerState = readerStateList[facetType.ordinal()];
                    }
                }
                // The state is built outside the monitor, so two threads can build it at the same
                // time; the later store wins.
                if (readerState == null) {
                    try {
                        // On failure null is stored. A null slot looks the same as a slot never
                        // filled, so the next call tries again.
                        if (reader.numDocs() > 0) {
                            readerState = new DefaultSortedSetDocValuesReaderState(reader, FieldDefinitions.FacetType.toIndexName(facetType));
                        }
                    } catch (IllegalArgumentException e) {
                        logger.error("Failed to create reader state for " + String.join(",", catalogs));
                        logger.error(e);
                    }

                    synchronized (readerStates) {
                        // One slot per FacetType ordinal. An ordinal of 3 or above would throw
                        // ArrayIndexOutOfBoundsException.
                        SortedSetDocValuesReaderState[] readerStateList = readerStates.computeIfAbsent(catalogs, k -> new SortedSetDocValuesReaderState[3]);
                        readerStateList[facetType.ordinal()] = readerState;
                    }
                }

                return readerState;
            }
        }

        return null;
    }


    void clearReaderStateCache() {
        synchronized (readerStates) {
            readerStates.clear();
        }
    }


    /**
     * Returns null for a null or empty list, or when none of the catalogs has a spell reader.
     */
    IndexSearcher createSpellSearcher(List<String> catalogList, ExecutorService executor) throws IOException {
        if ((catalogList != null) && (!catalogList.isEmpty())) {
            Collection<IndexReader> spellReaders = new ArrayList<>();
            List<String> catalogCol = new ArrayList<>();

            Collection<IndexReaderContainer> containerList = getIndexReaderContainer(catalogList);
            for (IndexReaderContainer readerContainer : containerList) {
                IndexReader reader = readerContainer.getSpellReader();
                if (reader != null) {
                    spellReaders.add(reader);
                    catalogCol.add(readerContainer.getCatalogName());
                }
            }

            return getIndexSearcher(executor, spellReaders, catalogCol, spellSearchers);
        }
        return null;
    }


    @Nullable
    private IndexSearcher getIndexSearcher(ExecutorService executor, Collection<IndexReader> subReaders, List<String> catalogCol, Map<List<String>, IndexSearcher> searchers) throws IOException {
        if (catalogCol.isEmpty())
            return null;

        List<String> catalogs = Collections.unmodifiableList(catalogCol);

        IndexSearcher searcher;
        synchronized (searchers) {
            IndexSearcher cachedSearcher = searchers.get(catalogs);
            if (cachedSearcher == null) {
                IndexReader[] readers = subReaders.toArray(new IndexReader[0]);
                MultiReader multiReader = new MultiReader(readers, false);
                cachedSearcher = new IndexSearcher(multiReader, executor);
                cachedSearcher.setSimilarity(new BooleanSimilarity());
                searchers.put(catalogs, cachedSearcher);
            }
            searcher = cachedSearcher;
        }

        return searcher;
    }


    /**
     * Same flow as createSpellSearcher, but uses each container's related-words reader and its own
     * cache.
     */
    IndexSearcher createRelatedWordsSearcher(List<String> catalogList, ExecutorService executor) throws IOException {
        if ((catalogList != null) && (!catalogList.isEmpty())) {
            Collection<IndexReader> relatedReaders = new ArrayList<>();
            List<String> catalogCol = new ArrayList<>();

            Collection<IndexReaderContainer> containerList = getIndexReaderContainer(catalogList);
            for (IndexReaderContainer readerContainer : containerList) {
                IndexReader reader = readerContainer.getRelatedReader();
                if (reader != null) {
                    relatedReaders.add(reader);
                    catalogCol.add(readerContainer.getCatalogName());
                }
            }

            return getIndexSearcher(executor, relatedReaders, catalogCol, relatedSearchers);
        }
        return null;
    }


    /**
     * Works only on catalogs that already have a container and returns None otherwise. An empty
     * indexPath means unload. The old entries in the reverse catalog map are removed first and
     * re-added from the new reader afterwards, so that map never keeps entries for an index that
     * has been replaced.
     */
    IndexReaderContainer.LoadingState load(String catalogName, String indexPath, boolean preload, boolean onlySearchIndex, float boost, IIndexManager.IIndexIDRangeProvider indexIDRangeProvider) {
        IndexReaderContainer.LoadingState state = IndexReaderContainer.LoadingState.None;

        IndexReaderContainer container = getIndexReaderContainer(catalogName);
        if (container != null) {
            // Reads the data of the reader that was loaded before, through the no-wait accessor.
            IndexReaderData oldReaderData = getIndexReaderData(container.getIndexReaderNoWait());
            if (oldReaderData != null) {
                Set<String> usedCatalogs = oldReaderData.getUsedCatalogNames();
                synchronized (catalogToContainingCatalogs) {
                    for (String catalog : usedCatalogs) {
                        Set<String> usedIn = catalogToContainingCatalogs.get(catalog);
                        if (usedIn != null) {
                            usedIn.remove(oldReaderData.getCatalogName());
                            if (usedIn.isEmpty())
                                catalogToContainingCatalogs.remove(catalog);
                        }
                    }
                }
            }

            if (indexPath.isEmpty())
                state = container.unload();
            else
                state = container.load(indexPath, preload, onlySearchIndex, boost, indexIDRangeProvider, dataByReader);

            // Only a reload or an unload makes the cached objects built on the old reader stale.
            // Other states leave all caches untouched.
            if ((state == IndexReaderContainer.LoadingState.Reloaded) || (state == IndexReaderContainer.LoadingState.Unloaded)) {
                synchronized (readerStates) {
                    // Drops every reader-state entry whose catalog list contains this catalog,
                    // including merged lists.
                    readerStates.entrySet().removeIf(entry -> entry.getKey().contains(catalogName));
                }
                synchronized (indexSearchers) {
                    Iterator<Map.Entry<List<String>, IIndexManager.IndexSearcherContainer>> iter = indexSearchers.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<List<String>, IIndexManager.IndexSearcherContainer> entry = iter.next();
                        for (String catalog : entry.getKey()) {
                            if (catalog.equals(catalogName)) {
                                // Cached containers are closed when they are evicted. Locked
                                // wrappers created earlier stay as they are.
                                entry.getValue().close();
                                iter.remove();
                                break;
                            }
                        }
                    }
                }
                synchronized (spellSearchers) {
                    updateSearchers(catalogName, spellSearchers);
                }
                synchronized (relatedSearchers) {
                    updateSearchers(catalogName, relatedSearchers);
                }
            }
            // Also runs when the old reader stays in place, which restores the entries removed
            // above.
            if (state != IndexReaderContainer.LoadingState.Unloaded) {
                IndexReaderData readerData = getIndexReaderData(container.getIndexReader());
                if (readerData != null) {
                    Set<String> usedCatalogs = readerData.getUsedCatalogNames();
                    synchronized (catalogToContainingCatalogs) {
                        for (String catalog : usedCatalogs) {
                            Set<String> usedIn = catalogToContainingCatalogs.computeIfAbsent(catalog, k -> new HashSet<>());
                            usedIn.add(readerData.getCatalogName());
                        }
                    }
                }
            }
        }

        return state;
    }


    /**
     * Catalogs with no entry pass through unchanged. A catalog used by several indexes is replaced
     * by all of them. Example: with A mapped to {A, X}, input [A] gives [X]; with A mapped to {X},
     * it gives [X]; with A mapped to {A}, it gives [A]. The result has no duplicates, and its
     * order is not the input order.
     */
    public List<String> mapToContainingCatalogs(List<String> catalogs) {
        Set<String> mappedCatalogs = new HashSet<>();
        synchronized (catalogToContainingCatalogs) {
            for (String catalog : catalogs) {
                Set<String> usedIn = catalogToContainingCatalogs.get(catalog);
                if (usedIn != null) {
                    mappedCatalogs.addAll(usedIn);
                    if (usedIn.size() > 1)
                        mappedCatalogs.remove(catalog);
                } else {
                    mappedCatalogs.add(catalog);
                }
            }
        }
        // Stream.toList returns an unmodifiable list.
        return mappedCatalogs.stream().toList();
    }


    /**
     * The caller must hold the monitor of searchers. Closing the MultiReader leaves the
     * sub-readers open. An IOException is only logged, and the entry is removed anyway.
     */
    private void updateSearchers(String catalogName, Map<List<String>, IndexSearcher> searchers) {
        Iterator<Map.Entry<List<String>, IndexSearcher>> iter = searchers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<List<String>, IndexSearcher> entry = iter.next();
            for (String catalog : entry.getKey()) {
                if (catalog.equals(catalogName)) {
                    try {
                        entry.getValue().getIndexReader().close();
                    } catch (IOException e) {
                        logger.error(e.toString());
                    }
                    iter.remove();
                    break;
                }
            }
        }
    }


    /**
     * Closes and drops every reader container under the write lock. The searcher and reader-state
     * caches are not touched here.
     */
    synchronized void shutdown() {
        readersLock.writeLock().lock();
        for (IndexReaderContainer ir : indexReaders.values()) {
            ir.close();
        }
        indexReaders.clear();
        readersLock.writeLock().unlock();
        synchronized (dataByReader) {
            dataByReader.clear();
        }
    }
}
