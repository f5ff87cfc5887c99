/*
 * Declares how indexes are loaded and how searchers over them are handed out, with reference
 * counting keeping a shared reader open while it is in use. loadIndex takes load requests.
 * createIndexSearcher returns an IndexSearcherContainerLocked that holds one reference to an
 * IndexSearcherContainer until it is closed. A container starts with one reference of its own and
 * closes its multiReader when the count falls to zero. So each locked wrapper must be closed, and
 * the container's own close drops the initial reference.
 */
package de.rennevio.catalogsearch.api;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.search.IndexSearcher;

public interface IIndexManager
{
    /**
     * A range from low to up with a boost; sorting orders by low only, so for lows 7 and 3 the
     * range starting at 3 comes first.
     */
    public class BoostRange implements Comparable<BoostRange>
    {
        public int low;
        public int up;
        public float boost;

        @Override
        public int compareTo( BoostRange o )
        {
            return this.low - o.low;
        }
    }

    public interface IIndexIDRangeProvider
    {
        public interface IRange
        {
            int base();

            int size();
        }

        /**
         * requests a continuous range of unassigned ids. Can return less
         */
        IRange getRange( int count );

        void freeRange( int base, int size );
    }

    public interface IIndexReaderContainer
    {
        String getCatalogName();

        String getIndexPath();

        IndexReader getIndexReader();
         
        IndexReader getSpellReader();
        
        IndexReader getRelatedReader();
    }

    public interface IIndexReaderData
    {
        String getCatalogName();
        
        Set<String> getUsedCatalogNames();

        String getIndexPath();

        IndexReader getIndexReader();

        IndexReader getSpellReader();
        
        IndexReader getRelatedReader();

        IDocIdIndex getDocIdIndex();

        ITreePathIndex getTreePathIndex();

        int getBaseDocId();

        int getLeafId( LeafReader leafReader );

        void cacheFacets();

        void cacheOrds();

        int[] getGlobalFacetMapping();

        String getDimName( int leafId, int ord );
        
        float getBoost();
    }

    void shutdown() throws Exception;

    void loadIndex( List<IIndexLoadRequest> loadRequests ) throws Exception;

    IndexReader getIndexReader( FieldDefinitions.IndexType indexType, String catalogName );

    IIndexReaderData findReaderData( IndexReader indexReader );

    Collection<IndexReader> getReadersByType( FieldDefinitions.IndexType indexType );

    Collection<String> getAllLoadedCatalogsByType( FieldDefinitions.IndexType indexType );

    List<String> mapToContainingCatalogs( List<String> catalogNames );

    /**
     * Shares one reader among searchers. refCount starts at 1 for the creator, incRef and decRef
     * adjust it, and close only calls decRef, dropping that first reference.
     */
    abstract class IndexSearcherContainer
    {
        public IndexReader multiReader = null;
        public FieldDefinitions.IndexType indexType;
        public boolean hasCatalogBoosts = false;
        private final AtomicInteger refCount = new AtomicInteger(1);

        /**
         * An IOException while closing is swallowed, and a null reader is skipped.
         */
        private void doClose()
        {
            try
            {
                if (multiReader != null)
                    multiReader.close();
            }
            catch (IOException e)
            {
            }
        }

        public void close()
        {
            decRef();
        }

        public void incRef()
        {
            refCount.incrementAndGet();
        }

        public void decRef()
        {
            // Only the step to exactly zero closes the reader; further decRef calls take the count
            // below zero and close nothing again.
            if (refCount.decrementAndGet() == 0)
            {
                doClose();
            }
        }

        public IndexReader getIndexReader()
        {
            return multiReader;
        }

        abstract public BoostRange[] getCatalogBoosts();
    }

    /**
     * The returned wrapper holds a container reference and must be closed to release it.
     */
    IndexSearcherContainerLocked createIndexSearcher( ISearchRequest searchRequest, FieldDefinitions.IndexType indexType, ExecutorService threadPool ) throws IOException;
    
    IndexSearcherContainerLocked createIndexSearcher( List<String> catalogs, FieldDefinitions.IndexType indexType, ExecutorService threadPool ) throws IOException;

    SortedSetDocValuesReaderState createReaderState( IndexReader reader, FieldDefinitions.IndexType indexType, FieldDefinitions.FacetType facetType ) throws IOException;

    void clearReaderStateCache();
    
    /**
     * Takes one container reference at construction and gives it back on the first close. The flag
     * and the synchronized close make repeated or concurrent closes release it just once. As a
     * Closeable it fits try-with-resources.
     */
    class IndexSearcherContainerLocked implements Closeable
    {
        private final IndexSearcherContainer container;
        private IndexSearcher indexSearcher;
        private boolean closed = false;

        public IndexSearcherContainerLocked( IndexSearcherContainer container )
        {
            this.container = container;
            this.container.incRef();
        }

        /**
         * The searcher is set after construction, so getIndexSearcher returns null until this is
         * called.
         */
        public void setIndexSearcher( IndexSearcher searcher )
        {
            indexSearcher = searcher;
        }

        @Override
        public synchronized void close() throws IOException
        {
            if (!closed)
            {
                container.decRef();
                closed = true;
            }
        }

        public IndexSearcherContainer getContainer()
        {
            return container;
        }
        
        public IndexSearcher getIndexSearcher()
        {
            return indexSearcher;
        }
    }
    
    IndexSearcher createSpellSearcher( List<String> catalogNames, ExecutorService threadPool ) throws IOException;
    
    IndexSearcher createRelatedWordsSearcher( List<String> catalogNames, ExecutorService threadPool ) throws IOException;
}
