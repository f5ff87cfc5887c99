/*
 * Keeps the current index data for one catalog and replaces it when load is asked for a different
 * index path. The first load opens the data while holding the container's monitor and then wakes
 * any waiting readers. Later loads open the new data outside the lock, so readers keep getting the
 * old data until the swap, and the replaced data is closed afterwards. Each valid data is added to
 * a shared reader-to-data map with a close listener that, once its reader closes, removes the
 * entry, clears its facet cache and returns its doc-id range.
 */
package de.rennevio.catalogsearch.lucene.io;

import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.util.PLogger;

import java.util.Map;

import org.apache.lucene.index.IndexReader;

/**
 * Holds the IndexReaderData of a catalog and replaces it when an index with
 * a different path is loaded.
 */
public class IndexReaderContainer implements IIndexManager.IIndexReaderContainer {
    /**
     * Results of load and unload; the loadingState field also uses them, and getReaderData stops
     * waiting only once it sees Unloaded.
     */
    enum LoadingState {
        None,
        UpToDate,
        Loaded,
        Reloaded,
        Unloaded
    }

    /**
     * Lucene calls onClose when the watched reader is closed; the listener keeps what it needs to
     * undo registerDataReader: the shared map, the reader used as key and the range provider.
     */
    static class CloseListener implements IndexReader.ClosedListener {
        private Map<IndexReader,IndexReaderData> dataByReader;
        private IndexReader reader;
        private final IIndexManager.IIndexIDRangeProvider docIdRangeProvider;

        CloseListener(Map<IndexReader,IndexReaderData> dataByReader, IndexReader reader, IIndexManager.IIndexIDRangeProvider docIdRangeProvider) {
            this.dataByReader = dataByReader;
            this.reader = reader;
            this.docIdRangeProvider = docIdRangeProvider;
        }

        @Override
        public void onClose(IndexReader.CacheKey key) {
            if (dataByReader != null) {
                IndexReaderData readerData;

                // The map is shared between containers, so removal locks it the same way
                // registerDataReader does for insertion.
                synchronized (dataByReader) {
                    readerData = dataByReader.remove(reader);
                }

                // Cleanup runs only for an entry still in the map, and the map reference is
                // cleared after the first call, so the facet cache and doc-id range are released
                // at most once per listener.
                if (readerData != null) {
                    logger.info("Unload: " + readerData.getIndexPath());
                    readerData.cleanupFacetCache();
                    docIdRangeProvider.freeRange(readerData.getBaseDocId(), readerData.getMaxReservedDocIds());
                }

                dataByReader = null;
            }

            reader = null;
        }
    }

    private final String catalogName;
    /**
     * Current data handed out to readers; null before the first load and after unload.
     */
    private IndexReaderData readerData;
    /**
     * Path of a reload in progress, so a second load of the same path returns at once instead of
     * opening the index twice.
     */
    private String loadingPath;
    private LoadingState loadingState;

    private static final PLogger logger = new PLogger(de.rennevio.catalogsearch.lucene.io.IndexManager.class.getSimpleName());

    IndexReaderContainer(String catalogName) {
        this.catalogName = catalogName;
        this.readerData = null;
        this.loadingPath = null;
        this.loadingState = LoadingState.None;
    }

    /**
     * The data is keyed by its main reader; the close listener is attached only when that reader
     * and its cache helper exist.
     */
    void registerDataReader(Map<IndexReader,IndexReaderData> dataByReader, IndexReaderData readerData, IIndexManager.IIndexIDRangeProvider docIdRangeProvider) {
        synchronized (dataByReader) {
            dataByReader.put(readerData.getIndexReader(), readerData);
        }

        IndexReader reader = readerData.getIndexReader();
        if (reader != null) {
            IndexReader.CacheHelper cacheHelper = reader.getReaderCacheHelper();

            if (cacheHelper != null) {
                cacheHelper.addClosedListener(new CloseListener(dataByReader, reader, docIdRangeProvider));
            }
        }
    }

    /**
     * Load or reload index.
     */
    LoadingState load(String indexPath, boolean preload, boolean onlySearchIndex, float boost, IIndexManager.IIndexIDRangeProvider docIdRangeProvider, Map<IndexReader,IndexReaderData> dataByReader) {
        IndexReaderData data = null;

        // The first load runs inside the lock, so threads in getReaderData wait until the data is
        // set and opened.
        synchronized (this) {
            data = readerData;

            if (data == null) {
                readerData = new IndexReaderData(catalogName, indexPath, boost);
                loadingState = LoadingState.Loaded;

                boolean valid = readerData.load(preload, onlySearchIndex, docIdRangeProvider);

                // An index that failed to open is still kept as current data but is not
                // registered, so it gets no close listener.
                if (valid) registerDataReader(dataByReader, readerData, docIdRangeProvider);

                // Wakes threads sleeping in getReaderData's wait(500) so they see the new data
                // without waiting out the timeout.
                notifyAll();
                logger.info("Load: " + readerData.getIndexPath());

                return LoadingState.Loaded;
            }
        }

        // Compared outside the lock against the snapshot taken above; a load of the path already
        // in use changes nothing.
        if (data.getIndexPath().equals(indexPath)) return LoadingState.UpToDate;

        synchronized (this) {
            // Another thread is already reloading this path, so this call leaves it to that
            // thread.
            if (loadingPath != null && loadingPath.equals(indexPath)) {
                logger.info("Already loading: " + loadingPath);
                return LoadingState.UpToDate;
            }

            loadingPath = indexPath;
        }

        // The new index is opened without the lock, so readers keep using the old data meanwhile.
        IndexReaderData loading = new IndexReaderData(catalogName, indexPath, boost);

        boolean lvalid = loading.load(preload, onlySearchIndex, docIdRangeProvider);
        logger.info("Load: " + loading.getIndexPath());

        IndexReaderData oldReader;
        synchronized (this) {
            // On success the old data becomes the one to close; on failure the new data is closed
            // and the current one kept.
            oldReader = lvalid ? readerData : loading;
            if (lvalid) readerData = loading;
            loadingPath = null;
            loadingState = LoadingState.Loaded;

            if (lvalid) registerDataReader(dataByReader, readerData, docIdRangeProvider);
        }

        if (oldReader != null) {
            logger.info("Close: " + oldReader.getIndexPath());
            oldReader.close();
        }

        // A failed reload reports UpToDate because the previous data is still in use.
        return lvalid ? LoadingState.Reloaded : LoadingState.UpToDate;
    }

    /**
     * Clears the data first, then closes it outside the lock; closing its reader is what triggers
     * the close listener cleanup.
     */
    LoadingState unload() {
        IndexReaderData oldReader;
        synchronized (this) {
            oldReader = readerData;
            readerData = null;
            loadingPath = null;
            loadingState = LoadingState.Unloaded;
        }

        if (oldReader != null) {
            logger.info("Close: " + oldReader.getIndexPath());
            oldReader.close();
        }

        return LoadingState.Unloaded;
    }

    /**
     * Waits in 500 ms steps until some load sets the data; returns null only after unload or when
     * interrupted, and then restores the interrupt flag for the caller.
     */
    private synchronized IndexReaderData getReaderData() {
        while (readerData == null) {
            // Not loaded, not in the process of being loaded
            if (loadingState == LoadingState.Unloaded) return null;
            // Not loaded yet, wait for the loading thread
            try {
                wait(500);
            } catch(InterruptedException ie) {
                logger.error(ie.getMessage());
                Thread.currentThread().interrupt();
                return null;
            }
        }

        return readerData;
    }

    @Override
    public String getCatalogName() {
        return catalogName;
    }

    @Override
    public String getIndexPath() {
        IndexReaderData data = getReaderData();
        if (data != null) return data.getIndexPath();
        return null;
    }

    @Override
    public IndexReader getIndexReader() {
        IndexReaderData data = getReaderData();
        if (data != null) return data.getIndexReader();
        return null;
    }

    /**
     * Same data as getIndexReader, but returns null at once instead of waiting for a load.
     */
    public synchronized IndexReader getIndexReaderNoWait() {
        if (readerData != null) return readerData.getIndexReader();
        return null;
    }

    @Override
    public IndexReader getSpellReader() {
        IndexReaderData data = getReaderData();
        if (data != null) return data.getSpellReader();
        return null;
    }

    @Override
    public IndexReader getRelatedReader() {
        IndexReaderData data = getReaderData();
        if (data != null) return data.getRelatedReader();
        return null;
    }

    /**
     * Uses getReaderData, so it can block until the first load finishes.
     */
    public void close() {
        IndexReaderData data = getReaderData();
        if (data != null) data.close();
    }
}
