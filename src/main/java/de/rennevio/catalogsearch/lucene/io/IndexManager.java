/*
 * Holds one container of index readers per index type and routes load, lookup and searcher
 * requests to the container for the type's index. loadIndex first registers a reader container for
 * each request, then loads them in parallel on a fixed pool. All load tasks draw document ID
 * blocks from one shared IndexIDRangeProvider. Any load failure shuts the whole manager down
 * before the exception is passed on. The request-based createIndexSearcher picks a catalog list
 * from the path filters and drops catalogs the project filter does not touch before building the
 * searcher.
 */
package de.rennevio.catalogsearch.lucene.io;

import de.rennevio.catalogsearch.api.IIndexLoadRequest;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ISearchRequest;
import de.rennevio.catalogsearch.api.ISearchRequest.PathFilter;
import de.rennevio.catalogsearch.lucene.FieldDefinitions.FacetType;
import de.rennevio.catalogsearch.lucene.FieldDefinitions.IndexType;
import de.rennevio.catalogsearch.lucene.search.SearchResultFilter;
import de.rennevio.util.PLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class IndexManager implements IIndexManager {

  private static final PLogger logger = new PLogger(IndexManager.class.getSimpleName());
  /**
   * Two slots, filled in the constructor and addressed by IndexType.getIndex(), so every type
   * index must be 0 or 1.
   */
  private final IndexTypeContainer[] typeContainers = new IndexTypeContainer[2];
  private final IndexIDRangeProvider docIdRangeProvider= new IndexIDRangeProvider();
  private final long            startTime                            = System.currentTimeMillis();
  /**
   * One thread per available processor; shutdown terminates this pool and nothing here recreates
   * it, so later loads on the same instance are rejected by the pool.
   */
  private final ExecutorService pool                                 = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

  private class LoadIndexTask implements Callable<Void> {
    private final IIndexLoadRequest req;
    LoadIndexTask(IIndexLoadRequest req) {
      this.req = req;
    }
 
    @Override
    public Void call() {
      // Loads one catalog into the container for its type; a load that ends in the Unloaded state
      // removes the container that loadIndex registered for it.
      IndexTypeContainer typeContainer = typeContainers[req.getIndexType().getIndex()];
      final IndexReaderContainer.LoadingState state = typeContainer.load(req.getCatalogName(), req.getIndexPath(), req.getPreload(), req.getLoadOnlySearchIndex(), req.getBoost(), docIdRangeProvider);
      if (state == IndexReaderContainer.LoadingState.Unloaded)
        typeContainer.removeIndexReaderContainer(req.getCatalogName());
      return null;
    }
  }

  public IndexManager() {
    typeContainers[0] = new IndexTypeContainer();
    typeContainers[1] = new IndexTypeContainer();
  }

  /**
   * load a list of index for search usage
   *
   * @param reqList list of initialisation requests
   * @throws Exception if some serious problem had occurred, index access should be denied
   */
  @Override
  synchronized public void loadIndex(List<IIndexLoadRequest> reqList) throws Exception {
    if (reqList.isEmpty()) 
      return;
    logger.info("Start-up IndexManager implementation");
    try {
       final List<LoadIndexTask> tasks = new ArrayList<>();
       for (IIndexLoadRequest req : reqList) {
         IndexTypeContainer typeContainer = typeContainers[req.getIndexType().getIndex()];
         // Containers are registered up front for every request, with a flag that is true when the
         // request has a non-empty index path.
         typeContainer.createIndexReaderContainer( req.getCatalogName(), !req.getIndexPath().isEmpty() );
         tasks.add(new LoadIndexTask(req));
       }
       try {
          // invokeAll waits for all tasks; get then rethrows any task's failure wrapped in an
          // ExecutionException, which the outer catch turns into a shutdown.
          for (Future<Void> loaded : pool.invokeAll(tasks))
            loaded.get();
       }
       catch (@SuppressWarnings("squid:S2142") InterruptedException e) {
          logger.error("Index loading aborted: " + e.toString());
          throw e;
       }
       // Elapsed time is measured from the construction of the manager, not from this call.
       final long elapsed = System.currentTimeMillis() - startTime;
       logger.info("Start-up done (elapsed=" + String.valueOf(elapsed) + "ms; indexes=" + reqList.size() + ")");
    }
    catch (Exception ex) {
       logger.error("Start-up failed, search should not be used: " + ex.toString());
       // Releases the pool and all containers, then rethrows the original exception to the caller.
       this.shutdown();
       throw ex;
    }
  }

  /**
   * shutdown all index resources
   *
   * @throws Exception that should not happen
   */
  @Override
  synchronized public void shutdown() throws Exception {
      logger.info("Shutting down IndexManager implementation");
      // Waits up to 30 seconds for running loads, then interrupts them and waits up to 60 seconds
      // more before only logging.
      pool.shutdown();
      try {
          if (!pool.awaitTermination(30, TimeUnit.SECONDS)) {
              pool.shutdownNow();
              if (!pool.awaitTermination(60, TimeUnit.SECONDS)) 
                  logger.error("Pool did not terminate");
          }
      }
      catch (@SuppressWarnings("squid:S2142") InterruptedException ie) {
          pool.shutdownNow();
          // Restores the interrupt flag after forcing the pool down, then still shuts the
          // containers down.
          Thread.currentThread().interrupt();
      }
      // Local start time used to time the container shutdown; it hides the field of the same name.
      long startTime = System.currentTimeMillis();
      try {
          for (final IndexTypeContainer typeContainer : typeContainers) {
            // A failing container stops the loop and its exception propagates, after the finally
            // block has logged the elapsed time.
            typeContainer.shutdown();
          }
      }
      catch (Exception ex) {
          throw ex;
      }
      finally {
         final long elapsed = System.currentTimeMillis() - startTime;
         logger.info("Shutdown complete, holding no more resources (elapsed=" + String.valueOf(elapsed) + "ms)");
      }
  }
  
  @Override
  public IndexReader getIndexReader( IndexType type, String path ) {
    // Returns null when no container is registered under that catalog path.
    final IndexTypeContainer container = typeContainers[type.getIndex()];
    final IndexReaderContainer readerContainer = container.getIndexReaderContainer(path);
    if( readerContainer != null)
      return readerContainer.getIndexReader();
    return null;
  }

  @Override
  public Collection<IndexReader> getReadersByType(IndexType type) {
    final IndexTypeContainer container = typeContainers[type.getIndex()];
    return container.getAllIndexReaders();
  }

  @Override
  public Collection<String> getAllLoadedCatalogsByType(IndexType type) {
    final IndexTypeContainer container = typeContainers[type.getIndex()];
    return container.getAllLoadedCatalogs();
  }

  @Override
  public List<String> mapToContainingCatalogs(List<String> catalogs) {
    // Catalog mapping always uses the full-text containers, whatever type the caller searches
    // later.
    final IndexTypeContainer container = typeContainers[IndexType.Fulltext.getIndex()];
    return container.mapToContainingCatalogs(catalogs);
  }

  @Override
  public IIndexReaderData findReaderData(IndexReader reader) {
    // Asks each type's container in order and returns the first match, or null if none matches.
    for (IndexTypeContainer typeContainer : typeContainers ) {
      final IndexReaderData data = typeContainer.getIndexReaderData(reader);
      if( data != null ) return data;
    }
    return null;
  }

  @Override
  public IndexSearcherContainerLocked createIndexSearcher(ISearchRequest searchRequest, IndexType indexType,
                                                          ExecutorService executor) throws IOException {
    List<PathFilter> pathFilters = searchRequest.getPathFilters();
    List<String>     catalogList = null; 
    if (pathFilters != null && !pathFilters.isEmpty()) {
      // With several path filters, a LinkDb search uses the second filter's catalogs, and every
      // other case uses the first filter's.
      if (pathFilters.size() > 1 && indexType == IndexType.LinkDb)
        catalogList = pathFilters.get(1).getCatalogList();
      else
        catalogList = pathFilters.get(0).getCatalogList();
    }
    if (catalogList != null && !catalogList.isEmpty()) {
      SearchResultFilter filter = searchRequest.getByProjectFilter();
      if (filter != null) {
        // Walks backwards so that removing index c does not shift catalogs still to be checked. A
        // catalog is dropped from the filter's own list only when its full-text reader is found
        // and none of the catalogs it contains has a project filter entry.
        for (int c = catalogList.size() - 1; c >= 0; c--) {
          IndexReader reader = getIndexReader(IndexType.Fulltext, catalogList.get(c));
          if (reader != null) {
            IIndexReaderData readerData = findReaderData(reader);
            if (readerData != null) {
              final Set<String> usedCatalogs = readerData.getUsedCatalogNames();
              if (usedCatalogs.stream().noneMatch(cat -> filter.getCatalogFilter(cat) != null))
                catalogList.remove(c);
            }
          }
        }
      }
      // An empty list after pruning is still passed on; null is returned only when the filters
      // gave no catalogs in the first place.
      final IndexTypeContainer container = typeContainers[indexType.getIndex()];
      return container.createIndexSearcher(catalogList, indexType, executor);
    }
    else
       return null; // nothing found
  }

  @Override
  public IndexSearcherContainerLocked createIndexSearcher(List<String> catalogs, IndexType indexType,
          ExecutorService executor) throws IOException {
    final IndexTypeContainer container = typeContainers[indexType.getIndex()];
    return container.createIndexSearcher(catalogs, indexType, executor);
  }
  
  @Override
  public SortedSetDocValuesReaderState createReaderState(IndexReader reader, IndexType indexType, 
          FacetType facetType) throws IOException {
    final IndexTypeContainer container = typeContainers[indexType.getIndex()];
    return container.createReaderState(reader, facetType);
  }

  @Override
  public void clearReaderStateCache() {
    // Clears the cached facet reader states of both containers.
    for (final IndexTypeContainer container : typeContainers) {
      container.clearReaderStateCache();
    }
  }

  @Override
  public IndexSearcher createSpellSearcher(List<String> catalogList, ExecutorService executor) throws IOException {
    // Spelling and related-word searchers are built only from full-text containers.
    final IndexTypeContainer typeContainer = typeContainers[IndexType.Fulltext.getIndex()];
    return typeContainer.createSpellSearcher(catalogList, executor);
  }

  @Override
  public IndexSearcher createRelatedWordsSearcher(List<String> catalogList, ExecutorService executor) throws IOException {
    final IndexTypeContainer typeContainer = typeContainers[IndexType.Fulltext.getIndex()];
    return typeContainer.createRelatedWordsSearcher(catalogList, executor);
  }
}
