/*
 * Runs searches over Lucene indexes. It handles full-text and link-db searches with facets, paging
 * from cached search state, facet-only retrieval for given parts, hit counting, highlighting,
 * score explanations, spelling suggestions and related words. executeSearch opens up to two locked
 * searchers, runs doSearch on each in order, merges the per-index results and then builds facets
 * from the per-index SearchState objects. When keepSearch is set, those states are stored under a
 * new search id. A later request carrying that id is then answered by handleCachedSearch without
 * querying again, until releaseSearch drops the states. The executors created in the constructor
 * are shared by all calls unless a request asks for its own thread count.
 */
package de.rennevio.catalogsearch.lucene;

import de.rennevio.catalogsearch.HighlightingRequest;
import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.catalogsearch.api.IFacetsResult;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ISearchRequest;
import de.rennevio.catalogsearch.api.ISearchResult;
import de.rennevio.catalogsearch.api.ISearchResultItem;
import de.rennevio.catalogsearch.api.ISearchServiceApi;
import de.rennevio.catalogsearch.api.impl.FacetsRequestImpl;
import de.rennevio.catalogsearch.api.impl.FacetsResultImpl;
import de.rennevio.catalogsearch.api.impl.SearchRequestImpl;
import de.rennevio.catalogsearch.api.impl.SearchResultImpl;
import de.rennevio.catalogsearch.api.impl.SearchResultItemImpl;
import de.rennevio.catalogsearch.lucene.analysis.FieldAwareAnalyzer;
import de.rennevio.catalogsearch.lucene.exceptions.UserInputException;
import de.rennevio.catalogsearch.lucene.exceptions.VariableNotAllowedException;
import de.rennevio.catalogsearch.lucene.facet.DefaultFacetListBuilder;
import de.rennevio.catalogsearch.lucene.facet.FacetStateProvider;
import de.rennevio.catalogsearch.lucene.facet.IFacetListBuilder;
import de.rennevio.catalogsearch.lucene.highlighting.HighlightingInfoReceiverImpl;
import de.rennevio.catalogsearch.lucene.highlighting.HighlightingScorer;
import de.rennevio.catalogsearch.lucene.index.CatalogMappingIndexReader;
import de.rennevio.catalogsearch.lucene.index.ExplanationData;
import de.rennevio.catalogsearch.lucene.queryparser.LexerToken;
import de.rennevio.catalogsearch.lucene.queryparser.QueryLexer;
import de.rennevio.catalogsearch.lucene.queryparser.QueryParser;
import de.rennevio.catalogsearch.lucene.queryparser.TokenType;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQuery;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolWeight;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PostingsEnumData;
import de.rennevio.catalogsearch.lucene.related.RelatedWord;
import de.rennevio.catalogsearch.lucene.related.RelatedWords;
import de.rennevio.catalogsearch.lucene.related.RelatedWordsRequest;
import de.rennevio.catalogsearch.lucene.search.CatalogBoostQuery;
import de.rennevio.catalogsearch.lucene.search.CountingCollectorManager;
import de.rennevio.catalogsearch.lucene.search.DocumentResolveCollector;
import de.rennevio.catalogsearch.lucene.search.DocumentResolveCollectorManager;
import de.rennevio.catalogsearch.lucene.search.FacetCountingFilter;
import de.rennevio.catalogsearch.lucene.search.FilteringCollectorManager;
import de.rennevio.catalogsearch.lucene.search.PSolDrillSideways;
import de.rennevio.catalogsearch.lucene.search.PSolTopScoreDocCollector;
import de.rennevio.catalogsearch.lucene.search.PSolTopScoreDocCollectorManager;
import de.rennevio.catalogsearch.lucene.search.QueryFactory;
import de.rennevio.catalogsearch.lucene.search.ResultVarsetBuilder;
import de.rennevio.catalogsearch.lucene.search.SearchResultBuilder;
import de.rennevio.catalogsearch.lucene.search.ValueRangeQuery;
import de.rennevio.catalogsearch.lucene.spell.SpellCheckRequest;
import de.rennevio.catalogsearch.lucene.spell.SpellChecker;
import de.rennevio.catalogsearch.lucene.util.DirectExecutorService;
import de.rennevio.util.PConfig;
import de.rennevio.util.PGenericPair;
import de.rennevio.util.PLogger;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.lucene.document.Document;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.index.CompositeReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.search.spell.LuceneLevenshteinDistance;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.DocIdSetBuilder;
import org.apache.lucene.util.NumericUtils;
import org.apache.lucene.util.ThreadInterruptedException;

public class LuceneSearchService implements ISearchServiceApi
{
    /**
     * Per-index record of one search, kept so the next page can be produced without searching
     * again. Each executed index contributes one state. executeSearch clears facetListBuilder and
     * countedProjects before caching, so only the collector, query, offset and referenced
     * documents survive.
     */
    private static class SearchState
    {
        FieldDefinitions.IndexType indexType;
        PSolTopScoreDocCollector collector;
        Query query;
        /**
         * Number of entries of the collector's score array already delivered. A cached request
         * with line offset -1 starts from here, and every delivery overwrites it with the array
         * length.
         */
        int lineOffset = 0;
        /**
         * Maps a hit's top-level doc id to the doc ids of the documents it references, as gathered
         * by DocumentResolveCollector; null when documents were not searched.
         */
        Int2ObjectMap<IntList> referencedDocs;
        IFacetListBuilder facetListBuilder = null;
        /**
         * Set handed to getTopProjects when projects are counted across more than one index. The
         * same instance is shared by all states of one executeSearch call.
         */
        Set<String> countedProjects = null;
    }

    private static final PLogger logger = new PLogger(LuceneSearchService.class.getSimpleName());
    /**
     * Default executors for searcher creation and leaf-level work. ddqExecutorService is a
     * separate pool that is passed only to the drill-sideways searches.
     */
    private final ExecutorService executorService;
    private final ExecutorService ddqExecutorService;
    /**
     * Always true after construction; forwarded to every facet list builder and drill-sideways
     * search.
     */
    private final boolean optimizedFacetCounter;

    /**
     * Cached states by search id, guarded by synchronizing on the map itself, which also guards
     * lastSearchId. Entries live until releaseSearch removes them.
     */
    private final Int2ObjectMap<List<SearchState>> searchStates = new Int2ObjectOpenHashMap<>();
    /**
     * Ids are handed out by pre-incrementing, so the first kept search gets id 0 and -1 stays free
     * to mean no cached search.
     */
    private int lastSearchId = -1;

    public LuceneSearchService()
    {
        // Falls back to two threads, which selects the work-stealing pools, when the setting is
        // missing, empty or not an integer.
        int threadCount = 2;
        try (PConfig partsol = new PConfig("$CADENAS_SETUP/partsol.cfg"))
        {
            optimizedFacetCounter = true;
            // threadcount:
            try
            {
                // Reads the thread count from the FULLTEXTSEARCH section. The config is closed by
                // try-with-resources before the pools are created.
                String strValue = partsol.getValue("SearchThreadCount", "FULLTEXTSEARCH");
                if (strValue != null && !strValue.isEmpty())
                {
                    threadCount = Integer.parseInt(strValue);
                }
            } catch (NumberFormatException ignored)
            {
            }
        }
        // Any value above one creates two work-stealing pools sized by the available processors,
        // so the exact number only matters as more than one or not. Zero, one or negative values
        // use DirectExecutorService instances instead.
        if (threadCount > 1)
        {
            executorService = Executors.newWorkStealingPool();
            ddqExecutorService = Executors.newWorkStealingPool();
        } else
        {
            executorService = new DirectExecutorService();
            ddqExecutorService = new DirectExecutorService();
        }
    }

    /**
     * Answers a request that carries the id of a kept search by reading the next page out of the
     * stored collectors instead of querying again. Returns null for id -1 or an unknown id, which
     * makes executeSearch run a fresh search. Results of later states are merged into the first
     * one produced, and the search id is written onto the merged result.
     */
    private ISearchResult handleCachedSearch(ISearchRequest req, IIndexManager indexManager)
    {
        int searchId = req.getSearchId();
        if (searchId == -1)
            return null;
        List<SearchState> stateList;
        // Only the lookup is done under the lock; the list itself is read afterwards.
        synchronized (searchStates)
        {
            stateList = searchStates.get(searchId);
        }
        if (stateList == null)
            return null;
        SearchResultImpl lastResult = null;
        for (SearchState state : stateList)
        {
            SearchResultImpl searchResult = new SearchResultImpl();
            long[] scoreDocs = null;
            // A request offset of -1 means continue where the last page of this state stopped.
            int offset = req.getLineOffset();
            if (offset == -1)
                offset = state.lineOffset;
            // Tree view pages by project through getTopProjects with the offset. The flat view
            // takes the top docs for the limit, and fillSearchResult then skips the first offset
            // entries.
            if (req.isTreeView())
            {
                PSolTopScoreDocCollector.TopProjects result = state.collector.getTopProjects(req.getLimit(), offset, false, null);
                scoreDocs = result.scoreDocs();
            } else
            {
                scoreDocs = state.collector.getTopDocs(req.getLimit());
            }
            if (scoreDocs == null)
                continue;
            // A fresh searcher of the same index type is opened per state, because the searcher of
            // the original search was closed when executeSearch left its try-with-resources block.
            // An IOException drops only this state's contribution.
            try (IIndexManager.IndexSearcherContainerLocked lockedContainer = indexManager.createIndexSearcher(req, state.indexType, executorService))
            {
                if (lockedContainer == null)
                    continue;
                IIndexManager.IndexSearcherContainer container = lockedContainer.getContainer();
                if (container == null)
                    continue;
                IndexSearcher indexSearcher = lockedContainer.getIndexSearcher();
                boolean linkDbIndex = container.indexType == FieldDefinitions.IndexType.LinkDb;
                fillSearchResult(searchResult, indexSearcher, state.query, scoreDocs, req, linkDbIndex, offset, state.referencedDocs,
                        state.collector.getDocsFoundInCommonField(), indexManager);
                // Remembers how far this state has been delivered, so the next request with offset
                // -1 continues after it.
                state.lineOffset = scoreDocs.length;
                if (lastResult == null)
                {
                    lastResult = searchResult;
                } else
                {
                    lastResult.merge(searchResult);
                }
            } catch (IOException ignored)
            {
            }
        }

        if (lastResult != null)
            lastResult.searchId = searchId;
        return lastResult;
    }

    /**
     * Returns the prefix of path1 up to, but excluding, the last slash both paths share. A full
     * match of the shorter path counts as ending on a slash when the longer path ends there or
     * continues with one. Example: "a/b/c" and "a/b/d" first differ at index 4 and the last shared
     * slash is at 3, giving "a/b". For "a/bc" and "a/b" the loop ends at 3, where "c" is no slash,
     * giving "a". Two paths without a common slash give an empty string.
     */
    String findCommonPathSequence(String path1, String path2)
    {
        int lastSlashPos = 0;
        int i;
        for (i = 0; i < path1.length() && i < path2.length(); ++i)
        {
            if (path1.charAt(i) != path2.charAt(i))
            {
                return path1.substring(0, lastSlashPos);
            }
            if (path1.charAt(i) == '/')
                lastSlashPos = i;
        }
        String longerString = path1.length() > path2.length() ? path1 : path2;
        // When the loop ran off the end of the shorter path, that end counts as a directory
        // boundary only if the longer path ends there too or continues with a slash.
        if (i == longerString.length() ||
                longerString.charAt(i) == '/')
            lastSlashPos = i;
        return path1.substring(0, lastSlashPos);
    }

    /**
     * Finds the deepest directory shared by the .prj paths of all hits kept for project evaluation
     * across every state. Returns null when there are none, or when two of them share no
     * directory. The document base of the first matching leaf's parent is subtracted from every
     * doc id, so the ids are resolved against that parent's doc id index.
     */
    String getCommonDirectory(List<SearchState> stateList, IIndexManager indexManager)
    {
        String bestDir = null;
        for (SearchState state : stateList)
        {
            List<FacetsCollector.MatchingDocs> matchingDocList = state.collector.getMatchingDocs();
            if (matchingDocList.isEmpty())
                continue;
            IIndexManager.IIndexReaderData readerData = indexManager.findReaderData(matchingDocList.get(0).context.parent.reader());
            if (readerData == null)
                continue;
            int docBase = matchingDocList.get(0).context.parent.docBaseInParent;
            IDocIdIndex docIdIndex = readerData.getDocIdIndex();
            LongArrayList allDocs = state.collector.getDocsForProjectEvaluation();
            // Each entry holds the negated top-level doc id in its low 32 bits. The int cast keeps
            // those bits and the multiplication by -1 restores the id.
            for (long sd : allDocs)
            {
                int doc = (int) sd * -1;
                doc -= docBase;

                String path = docIdIndex.getDocPath(doc);
                // Only project files count. Paths without a slash after the first character carry
                // no directory and are skipped.
                if (path == null || !path.endsWith(".prj"))
                    continue;
                int idx = path.lastIndexOf('/');
                if (idx < 1)
                    continue;
                String pathSequence = path.substring(0, idx);
                if (bestDir == null)
                {
                    bestDir = pathSequence;
                } else
                {
                    bestDir = findCommonPathSequence(pathSequence, bestDir);
                    // An empty common prefix cannot become longer again, so the search stops
                    // early.
                    if (bestDir == null || bestDir.isEmpty())
                        return null;
                }
            }
        }
        return bestDir;
    }

    /**
     * Turns each state's facet list builder into facets and fills them into searchResult. The
     * first state's facets go straight into it; later ones go into a new result that is then
     * merged in. It first checks whether every state with a known catalog reports the same
     * catalog; only then are variable facets loaded and, on request, the common directory
     * computed. The shared facetFilter is switched to filter mode for every list after the first,
     * so later indexes build and fill their facets through the filter set up from the first index.
     */
    void processFacetResults(ISearchRequest req,
                             IIndexManager indexManager,
                             List<SearchState> stateList,
                             FacetCountingFilter facetFilter,
                             SearchResultBuilder builder,
                             ISearchResult searchResult)
    {
        if (stateList.isEmpty())
            return;
        // evaluate whether all results belong to the same catalog

        String commonCatalog = null;
        // States whose catalog cannot be determined do not count against a match. Two different
        // names end the check with no common catalog.
        for (SearchState state : stateList)
        {
            String catalogName = FacetStateProvider.getCommonCatalogName(state.collector.getMatchingDocs(), indexManager);
            if (catalogName == null)
                continue;
            if (commonCatalog == null)
            {
                commonCatalog = catalogName;
            } else if (!commonCatalog.equals(catalogName))
            {
                commonCatalog = null;
                break;
            }
        }
        if (req.evaluateCommonDir() && commonCatalog != null && !commonCatalog.isEmpty())
            ((SearchResultImpl) searchResult).commonDirectory = getCommonDirectory(stateList, indexManager);
        List<PGenericPair<SearchState, IFacetListBuilder.Result>> statesAndFacets = new ArrayList<>();
        int idx = 0;
        for (SearchState state : stateList)
        {
            // idx counts only the states that produced facet lists, so filter mode stays off for
            // the first list that exists, even if earlier states had none.
            facetFilter.setFilterMode(idx > 0);
            if (state.facetListBuilder == null)
                continue;
            // Bit value 4 of the facet types asks for the filter assistant facets.
            boolean loadFilterFacets = (req.facetTypes() & 4) != 0;
            IFacetListBuilder.Result facetList = state.facetListBuilder.buildResults((commonCatalog != null && !commonCatalog.isEmpty()), loadFilterFacets);
            if (facetList == null)
                continue;
            statesAndFacets.add(new PGenericPair<>(state, facetList));
            ++idx;
        }
        // With exactly two facet lists, the first group of each is passed together to
        // filterLanguageDependentFacets with the requested languages. With one list, or three or
        // more, this step is skipped.
        if (statesAndFacets.size() == 2)
        {
            List<FacetResult> list1 = null;
            if (!statesAndFacets.get(0).second.facetResults.isEmpty())
            {
                list1 = statesAndFacets.get(0).second.facetResults.get(0);
            }
            List<FacetResult> list2 = null;
            if (!statesAndFacets.get(1).second.facetResults.isEmpty())
            {
                list2 = statesAndFacets.get(1).second.facetResults.get(0);
            }
            if (list1 != null && list2 != null)
                SearchResultBuilder.filterLanguageDependentFacets(list1, list2, req.getLanguageList());
        }
        int run = 0;
        for (PGenericPair<SearchState, IFacetListBuilder.Result> stateAndList : statesAndFacets)
        {
            // Filter mode has to be set again here, because the first loop left it in the state of
            // the last built list.
            facetFilter.setFilterMode(run > 0);
            SearchState state = stateAndList.first;
            IFacetListBuilder.Result facetList = stateAndList.second;
            SearchResultImpl resultImpl = (SearchResultImpl) searchResult;
            if (run > 0)
                resultImpl = new SearchResultImpl();
            for (List<FacetResult> facetResults : facetList.facetResults)
            {
                // Only the first run passes the erp group name to the min/max fill; facet filling
                // receives it on every run.
                String groupName = run == 0 ? req.getErpGroupName() : null;
                builder.fillSearchResultWithMinMax(resultImpl, facetResults, state.collector.getMatchingDocs(), facetList.numericSideways,
                        groupName);
                builder.fillSearchResultWithFacets(resultImpl, facetResults, req.getErpGroupName());
            }
            if (run > 0)
            {
                ((SearchResultImpl) searchResult).merge(resultImpl);
            }
            ++run;
        }
    }

    /**
     * Runs a search across the indexes the request selects and returns the merged result, or the
     * cached page when the request names a kept search. A positive thread count in the request
     * replaces the shared executors with ones created for this call, which are shut down in the
     * finally block; 0 or less keeps the shared ones. Errors of a single index are logged and skip
     * that index. The exception is a UserInputException anywhere in the cause chain, which
     * replaces the result with one carrying just that error.
     */
    @Override
    public ISearchResult executeSearch(ISearchRequest req, IIndexManager indexManager) throws Exception
    {
        ISearchResult res = handleCachedSearch(req, indexManager);
        if (res != null)
            return res;

        ExecutorService executorService = this.executorService;
        ExecutorService ddqExecutorService = this.ddqExecutorService;
        int threadCount = req.getThreadCount();
        if (threadCount > 0)
        {
            if (threadCount == 1)
            {
                executorService = new DirectExecutorService();
                ddqExecutorService = new DirectExecutorService();
            } else
            {
                executorService = Executors.newFixedThreadPool(threadCount);
                ddqExecutorService = Executors.newFixedThreadPool(threadCount);
            }
        }
        ISearchResult lastResult = null;
        // The link-db searcher opens only when an erp group name is given. The full-text searcher
        // opens unless a group is given and the preferred line is requested. So no group means
        // full text only, a group with preferred line means link-db only, and a group without it
        // means link-db first, then full text. Both are closed when the block ends.
        try (IIndexManager.IndexSearcherContainerLocked linkDbContainer = (req.getErpGroupName() != null && !req.getErpGroupName().isEmpty()) ?
                indexManager.createIndexSearcher(req, FieldDefinitions.IndexType.LinkDb, executorService) : null;
             IIndexManager.IndexSearcherContainerLocked fulltextContainer = (req.getErpGroupName() == null || req.getErpGroupName().isEmpty() || !req.isErpPreferredLine()) ?
                     indexManager.createIndexSearcher(req, FieldDefinitions.IndexType.Fulltext, executorService) : null;)
        {
            IIndexManager.IndexSearcherContainerLocked[] containers;
            // When neither searcher was opened, the array still holds the single null full-text
            // entry. The loop below skips it, leaving the result null.
            if (linkDbContainer != null && fulltextContainer != null)
            {
                containers = new IIndexManager.IndexSearcherContainerLocked[]{linkDbContainer, fulltextContainer};
            } else if (linkDbContainer != null)
            {
                containers = new IIndexManager.IndexSearcherContainerLocked[]{linkDbContainer};
            } else
            {
                containers = new IIndexManager.IndexSearcherContainerLocked[]{fulltextContainer};
            }

            // One filter and one builder serve all indexes of this search, so state set while
            // searching the first index carries over to the second.
            FacetCountingFilter facetFilter = new FacetCountingFilter(indexManager);
            SearchResultBuilder builder = new SearchResultBuilder(facetFilter, req.facetFilter(), req.getLanguageList());

            int varCount = req.getVariableFacetCount();
            if (varCount > 0)
                builder.setVariableFacetCount(varCount);
            if ((req.facetTypes() & 4) != 0)
                builder.setIncludeFilterAssistantFacets(true);

            List<SearchState> stateList = new ArrayList<>();
            Set<String> countedProjects = null;
            // A shared set for project counting is only created when two indexes are searched.
            if (req.countProjects() && containers.length > 1)
            {
                countedProjects = new HashSet<>();
            }

            for (int i = 0; i < containers.length; ++i)
            {
                IIndexManager.IndexSearcherContainerLocked lockedContainer = containers[i];
                if (lockedContainer == null)
                    continue;
                IIndexManager.IndexSearcherContainer container = lockedContainer.getContainer();
                if (container == null)
                    continue;
                try
                {
                    SearchState state = new SearchState();
                    state.indexType = container.indexType;
                    state.countedProjects = countedProjects;
                    res = doSearch(req, container, lockedContainer.getIndexSearcher(), indexManager, facetFilter, state, executorService,
                            ddqExecutorService);
                    // After the first of two indexes has been searched, its collector becomes the
                    // basis of the facet filter and filter mode is switched on. doSearch on the
                    // second index then recounts its hits through that filter.
                    if (i == 0 && containers.length > 1 && state.collector != null)
                    {
                        facetFilter.setupFilter(state.collector);
                        facetFilter.setFilterMode(true);
                    }
                    // A null result means this index contributed nothing, for example an empty
                    // index or erp filters on full text, and its state is then not kept. Later
                    // results are merged into the first one.
                    if (res != null)
                    {
                        stateList.add(state);
                        if (lastResult == null)
                        {
                            lastResult = res;
                        } else if (lastResult instanceof SearchResultImpl)
                        {
                            SearchResultImpl result = (SearchResultImpl) lastResult;
                            result.merge(res);
                        }
                    }
                } catch (Exception e)
                {
                    logger.error(e);
                    Throwable ep = e;
                    // Walks the cause chain. The first UserInputException found replaces any
                    // results gathered so far, while other exceptions leave them in place.
                    while (ep != null)
                    {
                        if (ep instanceof UserInputException)
                        {
                            UserInputException ue = (UserInputException) ep;
                            SearchResultImpl searchResult = new SearchResultImpl();
                            searchResult.addError(ue);
                            lastResult = searchResult;
                            break;
                        }
                        ep = ep.getCause();
                    }
                }
            }
            try
            {
                if (req.isFacetedSearch())
                {
                    // Facets are only built when there is a result with hits, unless the request
                    // forces their creation even for zero hits.
                    if (lastResult != null && (lastResult.getTotalHitCount() > 0 || req.getForceFacetCreation()))
                    {
                        processFacetResults(req, indexManager, stateList, facetFilter, builder, lastResult);
                    }
                }
            } catch (Exception e)
            {
                throw e;
            }
            if (lastResult != null && !stateList.isEmpty())
            {
                for (SearchState state : stateList)
                {
                    state.facetListBuilder = null; // dont keep too much data
                    state.countedProjects = null; // only temporary
                }
                // Kept searches are stored only when there was a result and at least one state.
                // The id is assigned and written into the result under the same lock that guards
                // the map.
                if (req.keepSearch())
                {
                    synchronized (searchStates)
                    {
                        int searchId = ++lastSearchId;
                        searchStates.put(searchId, stateList);
                        SearchResultImpl resultImpl = (SearchResultImpl) lastResult;
                        resultImpl.searchId = searchId;
                    }
                }
            }
        } finally
        {
            // the thread pools of this search end with it
            if (executorService != this.executorService)
            {
                // Only executors created for this request are shut down; comparing with the shared
                // fields tells them apart.
                executorService.shutdown();
                ddqExecutorService.shutdown();
            }
        }
        return lastResult;
    }

    /**
     * Builds facets for the requested parts when term or range filters apply. It runs an ordinary
     * faceted search restricted to the catalogs containing those parts and to the parts
     * themselves, with an empty query and no document search. Only the facet filters, the
     * more-facets flag and the common directory are copied out of the search result. Returns null
     * when executeSearch returns null.
     */
    private IFacetsResult retrieveFilteredFacets(FacetsRequestImpl req, IIndexManager indexManager) throws Exception
    {
        final SearchRequestImpl searchRequest = new SearchRequestImpl();
        searchRequest.query = "";
        searchRequest.facetedSearch = true;
        searchRequest.restoreVarsets = false;
        searchRequest.limit = 1; // just a valid value
        searchRequest.languageList = req.languageList;
        searchRequest.searchDocuments = false;
        searchRequest.erpGroupName = req.erpGroupName;
        searchRequest.erpPreferredLine = req.erpPreferredLine;
        searchRequest.termFilters = req.termFilters;
        searchRequest.rangeFilters = req.rangeFilters;

        List<String> catalogs = new ArrayList<>(req.parts.size());
        catalogs.addAll(req.parts.keySet());
        // Part keys are catalog names. They are replaced by the catalogs that contain them before
        // being used as the path filter.
        catalogs = indexManager.mapToContainingCatalogs(catalogs);
        ISearchRequest.PathFilter pathFilter = new ISearchRequest.PathFilter(catalogs, null, null, null);
        searchRequest.pathFilters.add(pathFilter);

        searchRequest.partFilter = req.parts;
        ISearchResult searchResult = executeSearch(searchRequest, indexManager);
        if (searchResult == null)
            return null;
        FacetsResultImpl ret = new FacetsResultImpl();
        ret.moreVarFacetsAvailable = searchResult.getMoreVarFacetsAvailable();
        ret.filters = searchResult.getFilters();
        ret.commonDirectory = searchResult.getCommonDirectory();
        return ret;
    }

    /**
     * Maps the erp settings to the indexes to search, in search order. A group with preferred line
     * searches only LinkDb, a group without it LinkDb then Fulltext, and a null or empty group
     * only Fulltext. This matches the containers executeSearch opens.
     */
    private FieldDefinitions.IndexType[] getSearchIndexTypes(String erpGroupName, boolean erpPreferredLine)
    {
        FieldDefinitions.IndexType[] indexTypes = null;
        if (erpGroupName != null && !erpGroupName.isEmpty())
        {
            if (erpPreferredLine)
            {
                indexTypes = new FieldDefinitions.IndexType[]{FieldDefinitions.IndexType.LinkDb};
            } else
            {
                indexTypes = new FieldDefinitions.IndexType[]{FieldDefinitions.IndexType.LinkDb, FieldDefinitions.IndexType.Fulltext};
            }
        } else
        {
            indexTypes = new FieldDefinitions.IndexType[]{FieldDefinitions.IndexType.Fulltext};
        }
        return indexTypes;
    }

    /**
     * Returns the facets for a set of parts without running a query, by turning the part ids into
     * the matching-docs lists a facet builder expects. Requests with term or range filters are
     * handed to retrieveFilteredFacets instead. Each selected index type is processed with its own
     * searcher and facet builder, and all facets go into one result. Null is returned when no
     * facet filter was produced.
     */
    @Override
    public IFacetsResult retrieveFacets(FacetsRequestImpl req, IIndexManager indexManager) throws Exception
    {
        if (!req.termFilters.isEmpty() || !req.rangeFilters.isEmpty())
            return retrieveFilteredFacets(req, indexManager);

        List<String> catalogs = new ArrayList<>(req.parts.size());
        catalogs.addAll(req.parts.keySet());
        // Variable facets are loaded only when the parts come from exactly one catalog. This is
        // decided before the catalog names are mapped to their containing catalogs.
        boolean loadVariableFacets = catalogs.size() == 1;
        catalogs = indexManager.mapToContainingCatalogs(catalogs);
        FacetCountingFilter facetFilter = new FacetCountingFilter(indexManager);
        FieldDefinitions.IndexType[] indexTypes = getSearchIndexTypes(req.erpGroupName, req.erpPreferredLine);
        SearchResultImpl resultImpl = new SearchResultImpl();
        SearchResultBuilder resultBuilder = new SearchResultBuilder(facetFilter, req.facetFilter, req.languageList);
        if (req.variableFacetCount > 0)
            resultBuilder.setVariableFacetCount(req.variableFacetCount);

        for (FieldDefinitions.IndexType indexType : indexTypes)
        {

            try (IIndexManager.IndexSearcherContainerLocked lockedContainer = indexManager.createIndexSearcher(catalogs, indexType, executorService))
            {
                if (lockedContainer == null)
                    continue;
                IIndexManager.IndexSearcherContainer container = lockedContainer.getContainer();
                if (container == null)
                    continue;
                // Doc ids are collected once per composite parent reader and cached here, since
                // they are numbered within that parent; each leaf then takes its slice.
                Map<IndexReader, IntList> docIDs = new HashMap<>();
                List<FacetsCollector.MatchingDocs> matchingDocs = new ArrayList<>();
                IndexReaderContext context = container.getIndexReader().getContext();
                List<LeafReaderContext> leaves = context.leaves();
                for (int l = 0; l < leaves.size(); ++l)
                {
                    LeafReaderContext leafReaderContext = leaves.get(l);
                    IIndexManager.IIndexReaderData readerData = indexManager.findReaderData(leafReaderContext.parent.reader());
                    IntList docIdList = docIDs.get(leafReaderContext.parent.reader());
                    if (docIdList == null)
                    {
                        docIdList = new IntArrayList();
                        if (readerData != null)
                        {
                            List<FacetsRequestImpl.PartId> partList = new ArrayList<>();
                            for (String usedCatalog : readerData.getUsedCatalogNames())
                            {
                                List<FacetsRequestImpl.PartId> catalogParts = req.parts.get(usedCatalog);
                                if (catalogParts != null)
                                    partList.addAll(catalogParts);
                            }
                            // A parent reader holding none of the requested catalogs is skipped
                            // without caching its empty list.
                            if (partList.isEmpty())
                                continue;
                            IDocIdIndex docIdIndex = readerData.getDocIdIndex();
                            for (FacetsRequestImpl.PartId partId : partList)
                            {
                                docIdIndex.collectDocIds(partId.classId, partId.lineId, partId.lineSubId, docIdList, true);
                            }
                        }
                        docIDs.put(leafReaderContext.parent.reader(), docIdList);
                    }
                    if (!docIdList.isEmpty())
                    {
                        // A leaf covers the parent's doc ids from its own base up to the next
                        // leaf's base, or to the end when it is the last leaf of that parent.
                        // Example: with leaves at bases 0 and 1000 under one parent, doc 1005 goes
                        // into the second leaf as leaf-relative id 5.
                        int rangeBegin = leafReaderContext.docBaseInParent;
                        int rangeEnd = Integer.MAX_VALUE;
                        if (l < leaves.size() - 1 && leaves.get(l).parent == leaves.get(l + 1).parent)
                            rangeEnd = leaves.get(l + 1).docBaseInParent;
                        // The builder is sized by the top-level reader's maxDoc, which bounds
                        // every leaf-relative id.
                        DocIdSetBuilder docsBuilder = new DocIdSetBuilder(context.reader().maxDoc());
                        int hitCount = 0;
                        for (int doc : docIdList)
                        {
                            if (doc >= rangeBegin && doc < rangeEnd)
                            {
                                docsBuilder.grow(1).add(doc - rangeBegin);
                                ++hitCount;
                            }
                        }
                        // Leaves with no requested doc get no entry at all, so the facet builder
                        // sees only leaves that hold parts.
                        matchingDocs.add(new FacetsCollector.MatchingDocs(leafReaderContext, docsBuilder.build(), hitCount, null));
                    }
                }
                DefaultFacetListBuilder builder = new DefaultFacetListBuilder(indexManager, container, matchingDocs, facetFilter,
                        3, optimizedFacetCounter,
                        executorService);
                // The second argument is false here; processFacetResults fills the same slot from
                // facet-type bit 4.
                IFacetListBuilder.Result facetResult = builder.buildResults(loadVariableFacets, false);
                if (facetResult == null)
                    continue;
                for (List<FacetResult> facetsResults : facetResult.facetResults)
                {
                    // The group name goes into both fill calls only for the link-db index.
                    String groupName = container.indexType == FieldDefinitions.IndexType.LinkDb ? req.erpGroupName : null;
                    resultBuilder.fillSearchResultWithMinMax(resultImpl, facetsResults, matchingDocs, null, groupName);
                    resultBuilder.fillSearchResultWithFacets(resultImpl, facetsResults, groupName);
                }
            }
        }
        // Null when no index type produced any facet filter.
        if (resultImpl.filters.isEmpty())
            return null;
        FacetsResultImpl ret = new FacetsResultImpl();
        ret.moreVarFacetsAvailable = resultImpl.moreFacetsAvailable;
        ret.filters = resultImpl.filters;
        return ret;
    }

    /**
     * Drops the cached states of a kept search; an unknown id is ignored. Later requests with that
     * id run a fresh search.
     */
    @Override
    public void releaseSearch(int searchId)
    {
        synchronized (searchStates)
        {
            searchStates.remove(searchId);
        }
    }

    /**
     * Counts hits without collecting them: first on the full-text index, then, when an erp group
     * name is set, on the link-db index with the group applied. The two counts are summed, and the
     * link-db catalogs are added to the set returned by the first count. Returns null when neither
     * searcher could be opened.
     */
    @Override
    public CountingResult estimateResultCount(ISearchRequest req, IIndexManager indexManager) throws Exception
    {
        CountingResult result = null;
        try (IIndexManager.IndexSearcherContainerLocked searcherContainer = indexManager.createIndexSearcher(req, FieldDefinitions.IndexType.Fulltext, executorService))
        {
            if (searcherContainer != null)
            {
                Query baseQuery = QueryFactory.createQuery(req, null);
                CountingCollectorManager collectorManager = new CountingCollectorManager();
                IndexSearcher indexSearcher = searcherContainer.getIndexSearcher();
                result = indexSearcher.search(baseQuery, collectorManager);
            }
        }
        // check ERP-Index as well:
        String erpGroupName = req.getErpGroupName();
        // Only null skips the link-db count here; an empty group name still triggers it, unlike
        // the checks in executeSearch.
        if (erpGroupName != null)
        {
            try (IIndexManager.IndexSearcherContainerLocked searcherContainer = indexManager.createIndexSearcher(req, FieldDefinitions.IndexType.LinkDb, executorService))
            {
                if (searcherContainer != null)
                {
                    Query baseQuery = QueryFactory.createQuery(req, erpGroupName);
                    CountingCollectorManager collectorManager = new CountingCollectorManager();
                    IndexSearcher indexSearcher = searcherContainer.getIndexSearcher();
                    CountingResult linkDbResult = indexSearcher.search(baseQuery, collectorManager);
                    if (result != null)
                    {
                        Set<String> usedCatalogs = result.usedCatalogs();
                        usedCatalogs.addAll(linkDbResult.usedCatalogs());
                        result = new CountingResult(result.totalHitCount() + linkDbResult.totalHitCount(), usedCatalogs);
                    } else
                    {
                        result = linkDbResult;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the highlighted fragments and whether highlighting finished. A query of just "*",
     * ignoring surrounding whitespace, returns the fragments unchanged and marks them finished. If
     * no query can be built, the empty list and false are returned.
     */
    @Override
    public PGenericPair<List<String>, Boolean> executeHighlighting(HighlightingRequest req, IIndexManager indexManager) throws Exception
    {
        PGenericPair<List<String>, Boolean> response = new PGenericPair<>(new ArrayList<>(), false);
        try
        {
            if (req.searchQuery.trim().compareTo("*") == 0)
            {
                for (HighlightingRequest.Fragment frag : req.fragments)
                    response.first.add(frag.value);
                response.second = true;
            } else
            {
                Query query = QueryFactory.createQuery(req.searchQuery, req.languageList, null, false);
                if (query != null)
                {
                    HighlightingInfoReceiverImpl highlightingTree = new HighlightingInfoReceiverImpl(query, req);
                    response.first = highlightingTree.getHighlightedFragments();
                    response.second = highlightingTree.highlightingFinished();
                }
            }
            return response;
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Explains the scores of one page of hits. Only one index is searched: the link-db index when
     * an erp group name is set, otherwise the full-text one, with catalog boosts applied as in a
     * normal search. Returns an empty ExplanationData when the searcher cannot be opened.
     */
    @Override
    public ExplanationData explainSearchResults(ISearchRequest req, IIndexManager indexManager) throws Exception
    {
        try (IIndexManager.IndexSearcherContainerLocked searcherContainer = (req.getErpGroupName() != null && !req.getErpGroupName().isEmpty()) ?
                indexManager.createIndexSearcher(req, FieldDefinitions.IndexType.LinkDb, executorService) :
                indexManager.createIndexSearcher(req, FieldDefinitions.IndexType.Fulltext, executorService))
        {
            if (searcherContainer == null)
                return new ExplanationData();
            Query baseQuery = QueryFactory.createQuery(req, req.getErpGroupName());
            if (searcherContainer.getContainer().hasCatalogBoosts)
            {
                baseQuery = new CatalogBoostQuery(baseQuery, searcherContainer.getContainer().getCatalogBoosts());
            }
            // Collects offset plus limit top hits and then slices the page. With offset 20 and
            // limit 10 it collects 30 and explains ranks 21 to 30. Integer.MAX_VALUE as threshold
            // makes the total hit count exact.
            TopScoreDocCollector collector = TopScoreDocCollector.create(req.getOffset() + req.getLimit(), Integer.MAX_VALUE);
            searcherContainer.getIndexSearcher().search(baseQuery, collector);
            TopDocs topDocs = collector.topDocs(req.getOffset(), req.getLimit());
            return getResultsExplanation(indexManager, searcherContainer.getIndexSearcher(), baseQuery, topDocs.scoreDocs);
        }
    }

    /**
     * Picks the collectors out of the array that FilteringCollectorManager returns, by type. A
     * collector type missing from the array leaves its fields at null or zero.
     */
    private static class ResultCollector
    {
        PSolTopScoreDocCollector docCollector = null;
        long[] scoreDocs = null;
        int totalHits = 0;
        DocumentResolveCollector docResolver = null;

        public ResultCollector(Object[] result)
        {
            for (Object res : result)
            {
                if (res instanceof PSolTopScoreDocCollector)
                {
                    PSolTopScoreDocCollector docCollectorResult = (PSolTopScoreDocCollector) res;
                    // Reads the score array and total hits once at construction, after the search
                    // has finished.
                    scoreDocs = docCollectorResult.getTopDocs();
                    totalHits = docCollectorResult.getTotalHits();
                    docCollector = docCollectorResult;
                } else if (res instanceof DocumentResolveCollector)
                {
                    docResolver = (DocumentResolveCollector) res;
                }
            }
        }
    }

    /**
     * Builds a collector manager set with a top-score collector for topDocs hits first, followed
     * by the given managers. With topDocs of 0 or less, no top-score collector is added and
     * ResultCollector will find none.
     */
    @SafeVarargs
    private FilteringCollectorManager createFilteringCollectorManager(int topDocs, boolean collectFacets, boolean boostCatalogs,
                                                                      boolean collectProjects, boolean enableCheckinCommonField,
                                                                      String childFolderFilter,
                                                                      CollectorManager<? extends Collector, ?>... collectorManagers)
    {
        if (topDocs <= 0)
            return new FilteringCollectorManager(collectorManagers);
        CollectorManager<? extends Collector, ?>[] arr = new CollectorManager[collectorManagers.length + 1];
        arr[0] = new PSolTopScoreDocCollectorManager(topDocs, collectFacets, boostCatalogs, collectProjects, enableCheckinCommonField,
                childFolderFilter);
        System.arraycopy(collectorManagers, 0, arr, 1, collectorManagers.length);
        return new FilteringCollectorManager(arr);
    }

    /**
     * Runs the search on one index and fills state for facets and later paging. Returns null when
     * the index is empty, when erp filters are set for a full-text index, or when no query can be
     * built. Invalid user input or a disallowed variable yields a result carrying that error. The
     * path depends on the request: faceted searches collect facet data, using drill sideways when
     * a separate drill-down query is returned; tree view groups hits by project; the plain path
     * collects top docs.
     */
    private ISearchResult doSearch(final ISearchRequest req,
                                   final IIndexManager.IndexSearcherContainer indexSearcherContainer,
                                   IndexSearcher indexSearcher,
                                   IIndexManager indexManager,
                                   FacetCountingFilter facetFilter,
                                   SearchState state,
                                   ExecutorService executorService,
                                   ExecutorService ddqExecutorService)
            throws IOException
    {
        // An empty index contributes nothing, so executeSearch neither keeps a state for it nor
        // merges a result.
        if (indexSearcher.getIndexReader().numDocs() == 0)
            return null;
        String erpGroup = null;
        // The erp group is applied only to link-db queries. A full-text index is left out entirely
        // if any term or range filter targets erp data.
        if (indexSearcherContainer.indexType.equals(FieldDefinitions.IndexType.LinkDb))
        {
            erpGroup = req.getErpGroupName();
        } else
        {
            // no erp filters for files
            for (ISearchRequest.TermFilter termFilter : req.getTermFilters())
            {
                if (termFilter.isErpFilter())
                    return null;
            }
            for (ISearchRequest.RangeFilter rangeFilter : req.getRangeFilters())
            {
                if (rangeFilter.isErpFilter())
                    return null;
            }
        }
        Query baseQuery = null;
        try
        {
            baseQuery = QueryFactory.createQuery(req, erpGroup);
        } catch (UserInputException e)
        {
            return new SearchResultImpl(e);
        }
        if (baseQuery == null)
            return null;
        PSolTopScoreDocCollector docCollector = null;
        long[] scoreDocs = null;
        FilteringCollectorManager collectorManager = null;
        ResultCollector resultCollector = null;
        int totalHits = 0;
        int projectCount = 0;
        Int2ObjectMap<IntList> referencedDocs = null;

        IFacetListBuilder facetListBuilder = null;

        // Without facets, the drill-down filters are folded into the base query itself (third
        // argument true). A disallowed variable means nothing can match.
        if (!req.isFacetedSearch())
        {
            try
            {
                QueryFactory.DrillDownQueryContainer ddq = QueryFactory.createDrillDownQuery(req, baseQuery, true);
                baseQuery = ddq.modifiedBaseQuery;
            } catch (VariableNotAllowedException e)
            {
                // not allowed filter: no match
                return new SearchResultImpl(e);
            }
        }

        Query executedQuery = baseQuery;
        boolean boostCatalogs = indexSearcherContainer.hasCatalogBoosts;
        int offset = req.getLineOffset();
        if (offset == -1)
            offset = 0;
        // Decided on the base query before any faceted drill-down is applied. The check also
        // switches a single multi-item PSolQuery to common-field checking as a side effect.
        boolean enableCheckInCommonField = checkIfSinglePSolQuery(baseQuery);

        if (req.isFacetedSearch())
        {
            QueryFactory.DrillDownQueryContainer ddq = null;
            try
            {
                // Built with false here. When it returns a separate drill-down query, drill
                // sideways runs it below; otherwise the modified base query is searched directly.
                ddq = QueryFactory.createDrillDownQuery(req, baseQuery, false);
            } catch (VariableNotAllowedException e)
            {
                // not allowed filter: no match
                return new SearchResultImpl(e);
            }
            baseQuery = ddq.modifiedBaseQuery;
            executedQuery = baseQuery;
            logger.debug("search (+facets): " + baseQuery.toString());
            if (req.searchDocuments())
            {
                DocumentResolveCollectorManager docResolverManager = new DocumentResolveCollectorManager();
                collectorManager = createFilteringCollectorManager(req.getLimit(), true, boostCatalogs, req.isTreeView(),
                        enableCheckInCommonField, req.getChildFolderFilter(), docResolverManager);
            } else
            {
                collectorManager = createFilteringCollectorManager(req.getLimit(), true, boostCatalogs, req.isTreeView(),
                        enableCheckInCommonField, req.getChildFolderFilter());
            }
            collectorManager.setSearchResultFilter(req.getByProjectFilter(), req.getExcludedProjectsFilter());

            if (ddq.ddq == null)
            {
                Object[] result = indexSearcher.search(baseQuery, collectorManager);
                resultCollector = new ResultCollector(result);
            } else
            {
                // The drill-down query is what actually runs, so it, not the base query, is kept
                // for varsets, highlighting, explanations and later pages.
                executedQuery = ddq.ddq;
                FacetStateProvider facetProvider = new FacetStateProvider(indexManager, indexSearcherContainer);
                PSolDrillSideways ds = new PSolDrillSideways(indexSearcher, FieldDefinitions.getFacetsConfig(), facetProvider,
                        facetFilter, ddqExecutorService, this.optimizedFacetCounter);
                // Each special numeric query is searched on its own, and its matching docs are
                // registered with drill sideways under its key before the main search.
                if (ddq.specialNumericQueries != null)
                {
                    for (Map.Entry<String, Query> item : ddq.specialNumericQueries.entrySet())
                    {
                        PSolTopScoreDocCollector collector = new PSolTopScoreDocCollector(50, true, false);
                        indexSearcher.search(item.getValue(), collector);
                        ds.addNumericSidewaysDocs(item.getKey(), collector.getMatchingDocs());
                    }
                }
                DrillSideways.ConcurrentDrillSidewaysResult<Object[]> res = ds.search(ddq.ddq, collectorManager);
                Object[] result = res.collectorResult;
                resultCollector = new ResultCollector(result);
                facetListBuilder = ds.getFacetListBuilder();
            }
            // Faceted tree view pages by project with the request offset and counts projects into
            // the shared set when asked; hit totals still come from the collector.
            if (req.isTreeView())
            {
                PSolTopScoreDocCollector.TopProjects ret = resultCollector.docCollector.getTopProjects(req.getLimit(), offset,
                        req.countProjects(), state.countedProjects);
                scoreDocs = ret.scoreDocs();
                projectCount = ret.projectCount();
            }
        } else if (req.isTreeView())
        {
            logger.debug("search (treeview): " + baseQuery.toString());
            // Non-faceted tree view collects a fixed 1000 top docs regardless of the limit, and
            // getTopProjects does the paging by project.
            if (req.searchDocuments())
                collectorManager = new FilteringCollectorManager(
                        new PSolTopScoreDocCollectorManager(1000, true, boostCatalogs, req.isTreeView(), enableCheckInCommonField,
                                req.getChildFolderFilter()),
                        new DocumentResolveCollectorManager());
            else
                collectorManager = new FilteringCollectorManager(
                        new PSolTopScoreDocCollectorManager(1000, true, boostCatalogs, req.isTreeView(), enableCheckInCommonField,
                                req.getChildFolderFilter()));
            collectorManager.setSearchResultFilter(req.getByProjectFilter(), req.getExcludedProjectsFilter());

            Object[] result = indexSearcher.search(baseQuery, collectorManager);
            resultCollector = new ResultCollector(result);
            docCollector = resultCollector.docCollector;

            PSolTopScoreDocCollector.TopProjects collectResults = docCollector.getTopProjects(req.getLimit(), offset, req.countProjects(),
                    state.countedProjects);
            // Tree view takes its total from getTopProjects; the fallback below only applies when
            // this stays 0.
            totalHits = collectResults.totalHits();
            scoreDocs = collectResults.scoreDocs();
            projectCount = collectResults.projectCount();
        } else
        {
            if (req.searchDocuments())
            {
                collectorManager = createFilteringCollectorManager(req.getLimit(), false, boostCatalogs, req.isTreeView(),
                        enableCheckInCommonField, req.getChildFolderFilter(), new DocumentResolveCollectorManager());
            } else {
                collectorManager = createFilteringCollectorManager(req.getLimit(), false, boostCatalogs, req.isTreeView(),
                        enableCheckInCommonField, req.getChildFolderFilter());
            }
            collectorManager.setSearchResultFilter(req.getByProjectFilter(), req.getExcludedProjectsFilter());

            logger.debug("search (-facets): " + baseQuery.toString());
            Object[] result = indexSearcher.search(baseQuery, collectorManager);
            resultCollector = new ResultCollector(result);
        }

        // Values not set by a branch above fall back to what the collector reported.
        docCollector = resultCollector.docCollector;
        if (totalHits == 0)
            totalHits = resultCollector.totalHits;
        if (scoreDocs == null)
            scoreDocs = resultCollector.scoreDocs;
        if (resultCollector.docResolver != null)
            referencedDocs = resultCollector.docResolver.getReferencedDocs();
        // In filter mode, which is set after the first of two indexes, the hit total is recounted
        // through the facet filter over this index's matching docs, replacing the collector's
        // count.
        if (facetFilter.getFilterMode())
        {
            List<FacetsCollector.MatchingDocs> matchingDocs = docCollector.getMatchingDocs();
            if (matchingDocs != null && !matchingDocs.isEmpty())
            {
                totalHits = 0;
                for (FacetsCollector.MatchingDocs md : matchingDocs)
                {
                    CompositeReader reader = md.context.parent.reader();
                    IIndexManager.IIndexReaderData container = indexManager.findReaderData(reader);
                    if (container != null)
                        totalHits += facetFilter.countFilteredDocIds(container, md, null);
                }
            }
        }
        SearchResultImpl searchResult = new SearchResultImpl();
        searchResult.totalHitCount = totalHits;
        searchResult.totalProjectCount = projectCount;

        // Items are filled only when there are score entries; totals are set even for an empty
        // page.
        if (scoreDocs != null && scoreDocs.length > 0)
        {
            boolean linkDbIndex = indexSearcherContainer.indexType == FieldDefinitions.IndexType.LinkDb;
            fillSearchResult(searchResult, indexSearcher, executedQuery, scoreDocs, req, linkDbIndex, offset, referencedDocs,
                    docCollector.getDocsFoundInCommonField(), indexManager);
        }
        if (docCollector != null)
            searchResult.childFolderFilter = docCollector.getCollectedChilds();
        // Records what handleCachedSearch and processFacetResults need. A default facet builder
        // over the collector's matching docs is created when drill sideways did not supply one.
        if (state != null)
        {
            state.collector = docCollector;
            state.query = executedQuery;
            if (scoreDocs != null)
                state.lineOffset = scoreDocs.length;
            if (facetListBuilder == null)
            {
                facetListBuilder = new DefaultFacetListBuilder(indexManager, indexSearcherContainer, docCollector.getMatchingDocs(),
                        facetFilter, req.facetTypes(), optimizedFacetCounter, executorService);
            }
            state.facetListBuilder = facetListBuilder;
        }
        return searchResult;
    }

    /**
     * Turns score entries from offset to the end of scoreDocs into result items, adding restored
     * varsets, highlighted document fragments and score explanations as requested. Each entry is
     * resolved through the sub-reader holding its doc id to a line of that reader's doc id index.
     * Entries with no line data are skipped, and an exception on one entry is logged and skips
     * only that entry.
     */
    private void fillSearchResult(SearchResultImpl searchResult,
                                  IndexSearcher indexSearcher,
                                  Query query,
                                  long[] scoreDocs,
                                  ISearchRequest req,
                                  boolean linkDbIndex,
                                  int offset,
                                  Int2ObjectMap<IntList> referencedDocs,
                                  IntArrayList docsFoundInCommonField,
                                  IIndexManager indexManager)
    {
        ResultVarsetBuilder vsBuilder = null;
        boolean restoreVarsets = req.restoreVarsets();
        if (restoreVarsets && scoreDocs.length > 0)
            vsBuilder = new ResultVarsetBuilder(query);
        CatalogMappingIndexReader indexReader = (CatalogMappingIndexReader) indexSearcher.getIndexReader();
        Int2ObjectMap<BytesRef> vrDataLookup = null;
        if (restoreVarsets)
            vrDataLookup = new Int2ObjectOpenHashMap<>();
        for (int i = offset; i < scoreDocs.length; ++i)
        {
            long sd = scoreDocs[i];
            try
            {
                // lower 32 bits hold the negated doc id, upper 32 bits the sortable score
                int sdDoc = (int) sd * -1;
                // Example: an entry whose upper half holds sortable bits s and whose lower half
                // holds -7 decodes to doc 7 with the float that s stands for.
                int scoreBits = (int) (sd >> 32);
                float sdScore = NumericUtils.sortableIntToFloat(scoreBits);
                IndexReader subReader = indexReader.readerByDocId(sdDoc);
                IIndexManager.IIndexReaderData container = indexManager.findReaderData(subReader);
                IDocIdIndex docIdIndex = container.getDocIdIndex();
                // Line data is looked up with the doc id relative to the sub-reader's base.
                int baseDocId = indexReader.docIdBase(sdDoc);
                IDocIdIndex.LineData data = docIdIndex.findLineData(sdDoc - baseDocId);
                if (data != null)
                {
                    SearchResultItemImpl resultItem = new SearchResultItemImpl();
                    resultItem.score = sdScore;
                    resultItem.catalog = data.catalogPath;
                    resultItem.path = data.path;
                    resultItem.lineId = data.lineId;
                    resultItem.lineSubId = data.lineSubId;
                    resultItem.varset = data.varset;
                    resultItem.hidesOriginalLine = data.hidesOriginalLine;
                    // Hits found in the common field get no varset restored.
                    if (restoreVarsets && (docsFoundInCommonField == null || !docsFoundInCommonField.contains(sdDoc)))
                    {
                        int vrDoc = data.valueRangeDoc;
                        if (vrDoc != -1)
                        {
                            // Value-range documents are cached by absolute doc id, so hits sharing
                            // one document load it once.
                            BytesRef vrData = vrDataLookup.computeIfAbsent(vrDoc + baseDocId, k -> // k == vrDoc + baseDocId
                            {
                                try
                                {
                                    Document doc = indexSearcher.doc(vrDoc + baseDocId);
                                    return doc.getBinaryValue("valuerangedef");
                                } catch (IOException ignored)
                                {
                                }
                                return null;
                            });
                            if (vrData != null && vrData.length > 0)
                                vsBuilder.processItem(resultItem, vrData, linkDbIndex);
                        }
                    }
                    // Document fragments are built only when documents are searched, a highlight
                    // start marker is set and referenced documents were collected for this hit.
                    if (req.searchDocuments() && !req.docHlStart().isEmpty() && referencedDocs != null && !referencedDocs.isEmpty())
                    {
                        IntList docList = referencedDocs.get(sdDoc);
                        if (docList != null && !docList.isEmpty())
                        {
                            for (int docDocId : docList)
                            {
                                Document docDoc = indexSearcher.doc(docDocId);
                                String docContents = docDoc.get("document");
                                String language = docDoc.get("document_language");

                                if (docContents != null && !docContents.isEmpty())
                                {
                                    String[] fragments = highlightDocumentContents(docContents, query, req, language);
                                    // Documents with nothing to highlight add no entry.
                                    if (fragments != null)
                                    {
                                        ISearchResultItem.DocumentInfo docInfo = new ISearchResultItem.DocumentInfo();
                                        docInfo.columnName = docDoc.get("column");
                                        docInfo.documentPath = docDoc.get("docpath");
                                        docInfo.basePath = docDoc.get("docbasepath");
                                        docInfo.documentRelPath = docDoc.get("docrelpath");
                                        docInfo.fragments = fragments;
                                        if (resultItem.documentInfos == null)
                                            resultItem.documentInfos = new ArrayList<>();
                                        resultItem.documentInfos.add(docInfo);
                                    }
                                }
                            }
                        }
                    }
                    if (req.explainResults())
                    {
                        // The explanation uses the executed query, which for drill sideways is the
                        // drill-down query.
                        Explanation explanation = indexSearcher.explain(query, sdDoc);
                        if (explanation != null)
                        {
                            resultItem.explanation = explanation.toString();
                        }
                    }
                    searchResult.items.add(resultItem);
                }
            } catch (Exception e)
            {
                logger.error(e);
            }
        }
    }

    /**
     * True only when the query tree holds exactly one PSolQuery and no ValueRangeQuery, and that
     * PSolQuery has more than one item; in that case it is switched to common-field checking.
     * Example: a boolean query with one multi-item PSolQuery and one term query counts 1 and
     * qualifies, while adding a ValueRangeQuery raises the count past 1.
     */
    boolean checkIfSinglePSolQuery(Query query)
    {
        if (countPSolQueries(query) == 1)
        {
            return checkIfSinglePSolQueryRecursive(query);
        }
        return false;
    }

    /**
     * Counts PSolQuery nodes through nested boolean clauses. A ValueRangeQuery counts 100, so a
     * single one already makes the total differ from 1. Other query types count 0.
     */
    int countPSolQueries(Query query)
    {
        if (query == null)
            return 0;
        int count = 0;
        if (query instanceof BooleanQuery)
        {
            BooleanQuery bquery = (BooleanQuery) query;
            for (BooleanClause clause : bquery.clauses())
            {
                count += countPSolQueries(clause.getQuery());
            }
        } else if (query instanceof PSolQuery)
        {
            count += 1;
        } else if (query instanceof ValueRangeQuery)
        {
            count += 100;
        }
        return count;
    }

    /**
     * Searches boolean clauses depth first and stops at the first qualifying PSolQuery after
     * setting its flag.
     */
    boolean checkIfSinglePSolQueryRecursive(Query query)
    {
        if (query == null)
            return false;
        if (query instanceof BooleanQuery)
        {
            BooleanQuery bquery = (BooleanQuery) query;
            for (BooleanClause clause : bquery.clauses())
            {
                if (checkIfSinglePSolQueryRecursive(clause.getQuery()))
                    return true;
            }
        }
        if (query instanceof PSolQuery)
        {
            PSolQuery psquery = (PSolQuery) query;
            if (psquery.getQueryItems().size() > 1)
            {
                psquery.setCheckInCommonField(true);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns up to 10 highlighted fragments of about 20 characters, wrapped in the request's
     * start and end markers. The language-specific document field is tried first, then the generic
     * one. Returns null when neither yields a fragment or highlighting throws.
     */
    private String[] highlightDocumentContents(String contents, Query query, ISearchRequest req, String language)
    {
        FieldAwareAnalyzer analyzer = new FieldAwareAnalyzer(false);
        QueryScorer scorer = new HighlightingScorer(query, "document");
        SimpleHTMLFormatter formatter = new SimpleHTMLFormatter(req.docHlStart(), req.docHlEnd());
        Highlighter highlighter = new Highlighter(formatter, scorer);

        Fragmenter fragmenter = new SimpleSpanFragmenter(scorer, 20);
        highlighter.setTextFragmenter(fragmenter);

        try
        {
            String[] fragments = highlighter.getBestFragments(analyzer, "document_" + language + "_lang", contents, 10);
            if (fragments.length == 0)
                fragments = highlighter.getBestFragments(analyzer, "document", contents, 10);
            if (fragments.length > 0)
                return fragments;
        } catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Builds an explanation item for each top-level hit that maps to line data. Hits whose lookup
     * or explanation throws are left out without logging.
     */
    private ExplanationData getResultsExplanation(IIndexManager indexManager, IndexSearcher indexSearcher, Query query, ScoreDoc[] scoreDocs)
    {
        ExplanationData ret = new ExplanationData();

        CatalogMappingIndexReader indexReader = (CatalogMappingIndexReader) indexSearcher.getIndexReader();

        for (ScoreDoc sd : scoreDocs)
        {
            try
            {
                IndexReader subReader = indexReader.readerByDocId(sd.doc);
                IIndexManager.IIndexReaderData container = indexManager.findReaderData(subReader);
                IDocIdIndex docIdIndex = container.getDocIdIndex();
                int baseDocId = indexReader.docIdBase(sd.doc);
                IDocIdIndex.LineData data = docIdIndex.findLineData(sd.doc - baseDocId);
                if (data != null)
                {
                    ExplanationData.ExplanationItem item = new ExplanationData.ExplanationItem();
                    item.catalog = data.catalogPath;
                    item.path = data.path;
                    item.lineId = data.lineId;
                    item.lineSubId = data.lineSubId;
                    item.varset = data.varset;
                    item.score = sd.score;
                    Explanation explanation = indexSearcher.explain(query, sd.doc);
                    item.explanation = explanation.toString();
                    ret.items.add(item);
                }
            } catch (Exception e)
            {
            }
        }
        return ret;
    }

    /**
     * Per-token spell-check data. similarList holds suggestions; matching marks in which reduced
     * queries the token is kept, indexed by that query's number.
     */
    private static class SpellToken
    {
        LexerToken token = null;
        String[] similarList = null;
        /**
         * Tokens without any letter are not spell-checked.
         */
        Boolean validForSpellCheck = false;
        Boolean[] matching = null;
    }

    private int countTokensValidForSpellCheck(List<SpellToken> tokenList)
    {
        int count = 0;
        for (SpellToken token : tokenList)
        {
            if (token.validForSpellCheck)
                ++count;
        }
        return count;
    }

    /**
     * Splits the request languages at the first null or empty entry. Every non-empty language goes
     * to the search list, but only those before that marker go to the spell-check list. Example:
     * de, en, empty, fr gives spell-check de, en and search de, en, fr.
     */
    void spellCheckSplitLanguageList(List<String> languageList, List<String> spellCheckLanguages, List<String> luceneSearchLanguages)
    {
        boolean eol = false;
        for (String language : languageList)
        {
            if (language == null || language.isEmpty())
            {
                eol = true;
                continue;
            }
            luceneSearchLanguages.add(language);
            if (!eol)
                spellCheckLanguages.add(language);
        }
    }

    /**
     * Returns alternative query strings: first the reduced queries that drop tokens not found
     * together with the others, then the spelling variants. An empty array is returned when the
     * token-removal check finds a document with all tokens, or when the searcher cannot be opened.
     * Exceptions are logged at info level and rethrown.
     */
    @Override
    public String[] executeSpellCheck(SpellCheckRequest req, IIndexManager indexManager) throws Exception
    {
        String[] result = null;
        IndexSearcher indexSearcher = indexManager.createSpellSearcher(req.catalogList, executorService);
        if (indexSearcher != null)
        {
            try
            {
                List<SpellToken> spellTokens = new ArrayList<>();
                Boolean allowSearchForTokensToRemove = splitSpellCheckQuery(req.word, spellTokens);
                if (!spellTokens.isEmpty())
                {
                    List<String> spellCheckLanguages = new ArrayList<>();
                    List<String> luceneSearchLanguages = new ArrayList<>();
                    spellCheckSplitLanguageList(req.languageList, spellCheckLanguages, luceneSearchLanguages);
                    int numberOfReducedQueries = 0;
                    // Searching for tokens to drop needs at least two plain terms joined only by
                    // AND, and no more tokens than maxWordsFulltext.
                    if (allowSearchForTokensToRemove && spellTokens.size() <= req.maxWordsFulltext)
                    {
                        numberOfReducedQueries = spellCheckFindTokensToRemove(indexManager, spellTokens, req.catalogList, luceneSearchLanguages,
                                req.erpGroupName, req.erpPreferredLine);
                    }
                    if (numberOfReducedQueries != -1)
                    {
                        int maxSuggestions = 0;
                        // A maxWords of 0 or less removes the limit on tokens to correct; above
                        // the limit no suggestions are made at all.
                        if (req.maxWords <= 0 || this.countTokensValidForSpellCheck(spellTokens) <= req.maxWords)
                        {
                            SpellChecker spellChecker = new SpellChecker(new LuceneLevenshteinDistance());
                            for (SpellToken stoken : spellTokens)
                            {
                                // Tokens kept by some reduced query are not corrected.
                                if (stoken.validForSpellCheck && stoken.matching == null)
                                {
                                    String[] suggList = spellChecker.suggestSimilar(indexSearcher, stoken.token.data, spellCheckLanguages,
                                            req.maxResults, FieldDefinitions.getSpellCheckerAccuracy(),
                                            FieldDefinitions.getSpellCheckerLengthAccuracy());
                                    suggList = filterExact(suggList, stoken.token.data);
                                    stoken.similarList = suggList;
                                    if (suggList.length > maxSuggestions)
                                        maxSuggestions = suggList.length;
                                }
                            }
                        }
                        // Reduced queries occupy the first slots, spelling variants the rest.
                        result = new String[maxSuggestions + numberOfReducedQueries];
                        for (int i = 0; i < numberOfReducedQueries; ++i)
                        {
                            String word = req.word;
                            int bgn = 0;
                            StringBuilder sb = new StringBuilder();
                            // Builds reduced query i by copying the text up to each token not kept
                            // in combination i and skipping that token, so kept tokens and
                            // separators survive. Example: for "red bolt xyz" with red and bolt
                            // kept, only xyz is skipped, giving "red bolt ".
                            for (SpellToken stoken : spellTokens)
                            {
                                if (stoken.matching != null && stoken.matching[i] != null && stoken.matching[i])
                                    continue;
                                int pos = stoken.token.begin;
                                if (pos > bgn)
                                    sb.append(word, bgn, pos);
                                bgn = stoken.token.end;
                            }
                            if (bgn < word.length())
                                sb.append(word, bgn, word.length());
                            result[i] = sb.toString();
                        }
                        for (int i = 0; i < maxSuggestions; ++i)
                        {
                            String word = req.word;
                            int bgn = 0;
                            StringBuilder sb = new StringBuilder();
                            // Variant i replaces every token that has at least i+1 suggestions
                            // with its i-th one and keeps the rest of the text. Example: "scrw
                            // blt" with suggestions screw, scree for scrw and bolt for blt gives
                            // "screw bolt" and then "scree blt".
                            for (SpellToken stoken : spellTokens)
                            {
                                if (stoken.similarList != null && i < stoken.similarList.length && stoken.matching == null)
                                {
                                    int pos = stoken.token.begin;
                                    if (pos > bgn)
                                        sb.append(word, bgn, pos);
                                    sb.append(stoken.similarList[i]);
                                    bgn = stoken.token.end;
                                }
                            }
                            if (bgn < word.length())
                                sb.append(word, bgn, word.length());
                            result[i + numberOfReducedQueries] = sb.toString();
                        }
                    }
                }
            } catch (Exception e)
            {
                logger.info("Exception in Spellchecker: " + e.getMessage());
                throw e;
            }
        }
        if (result == null)
            result = new String[0];
        return result;
    }

    /**
     * Finds the largest sets of tokens that occur together in a document, so that queries dropping
     * the other tokens can be offered. Each selected index type is searched with the tokens parsed
     * as one query. Per leaf, findMatchingTokens counts documents per combination of matching
     * tokens, and the counts are merged. Returns how many combinations tie for the most tokens,
     * marking each in the tokens' matching arrays; 0 when no document matches any token, and -1
     * when a document matches all of them.
     */
    private int spellCheckFindTokensToRemove(IIndexManager indexManager, List<SpellToken> spellTokens, List<String> catalogList,
                                             List<String> languageList, String erpGroup, Boolean preferredLine) throws IOException
    {
        SearchRequestImpl req = new SearchRequestImpl();
        req.pathFilters.add(new ISearchRequest.PathFilter(catalogList, null, null, null));
        FieldDefinitions.IndexType[] indexTypes = getSearchIndexTypes(erpGroup, preferredLine);
        List<LexerToken> tokenList = new ArrayList<>(spellTokens.size());
        for (SpellToken spellToken : spellTokens)
        {
            tokenList.add(spellToken.token);
        }
        Int2IntMap scoreMap = new Int2IntOpenHashMap();
        for (FieldDefinitions.IndexType indexType : indexTypes)
        {
            try (IIndexManager.IndexSearcherContainerLocked container = indexManager.createIndexSearcher(req, indexType, executorService))
            {
                if (container == null)
                    continue;
                IndexSearcher indexSearcher = container.getIndexSearcher();
                IIndexManager.IndexSearcherContainer indexSearcherContainer = container.getContainer();
                // Full-text queries get an empty group name.
                String grp = indexSearcherContainer.indexType.equals(FieldDefinitions.IndexType.LinkDb) ? erpGroup : "";
                QueryParser qparser = new QueryParser(new FieldAwareAnalyzer(false));
                qparser.setSearchDocuments(false);
                Query query = qparser.parse(tokenList, languageList, grp);
                // Only a query parsed into a single PSolQuery with a PSolWeight is evaluated;
                // other shapes add nothing.
                if (query instanceof PSolQuery)
                {
                    PSolQuery psolQuery = (PSolQuery) query;
                    Weight weight = psolQuery.createWeight(indexSearcher, ScoreMode.COMPLETE, 1.0f);
                    if (weight instanceof PSolWeight)
                    {
                        PSolWeight pSolWeight = (PSolWeight) weight;
                        List<LeafReaderContext> leaves = indexSearcherContainer.getIndexReader().leaves();
                        // A single leaf is scanned on this thread. Several leaves are scanned as
                        // parallel tasks, all awaited before their maps are merged, so scoreMap is
                        // only touched on this thread.
                        if (leaves.size() == 1)
                        {
                            Int2IntMap scMap = findMatchingTokens(leaves.get(0), pSolWeight);
                            mergeScoreMap(scoreMap, scMap);
                        } else
                        {
                            class CollectItem
                            {
                                Int2IntMap scoreMap = null;
                            }
                            List<Future<CollectItem>> futures = new ArrayList<>(leaves.size());
                            List<CollectItem> collectors = new ArrayList<>(leaves.size());
                            for (LeafReaderContext ctx : leaves)
                            {
                                CollectItem collector = new CollectItem();
                                collectors.add(collector);
                                FutureTask<CollectItem> task = new FutureTask<CollectItem>(() ->
                                {
                                    collector.scoreMap = findMatchingTokens(ctx, pSolWeight);
                                    return collector;
                                });
                                executorService.execute(task);
                                futures.add(task);
                            }
                            for (Future<CollectItem> future : futures)
                            {
                                try
                                {
                                    future.get();
                                } catch (InterruptedException e)
                                {
                                    // An interrupt while waiting is rethrown as Lucene's unchecked
                                    // ThreadInterruptedException, and a task failure as a
                                    // RuntimeException wrapping it.
                                    throw new ThreadInterruptedException(e);
                                } catch (ExecutionException e)
                                {
                                    throw new RuntimeException(e);
                                }
                            }
                            for (CollectItem collectItem : collectors)
                            {
                                this.mergeScoreMap(scoreMap, collectItem.scoreMap);
                            }
                        }
                    }
                }
            }
        }
        int matchCount = 0;
        if (!scoreMap.isEmpty())
        {
            class MatchItem
            {
                int numMatching = 0;
                int bitField;

                MatchItem(int numMatching, int bitField)
                {
                    this.numMatching = numMatching;
                    this.bitField = bitField;
                }
            }
            List<MatchItem> mList = new ArrayList<>();
            // Only the token combinations matter from here on; the document counts per combination
            // are not used in ranking.
            scoreMap.forEach((k, v) -> mList.add(new MatchItem(Integer.bitCount(k), k)));
            // Sorts by number of matching tokens, descending, then by bit pattern, ascending, so
            // ties are ordered by which tokens they contain.
            mList.sort((a, b) ->
            {
                if (a.numMatching == b.numMatching)
                    return a.bitField - b.bitField;
                if (a.numMatching > b.numMatching)
                    return -1;
                return 1;
            });
            int maxMatching = mList.get(0).numMatching;
            // Example with three tokens and combinations 011, 110 and 001: the top count is 2, not
            // 3, so the two two-token combinations tie and matchCount is 2. Combination 0 keeps
            // tokens 0 and 1, and combination 1 keeps tokens 1 and 2.
            if (maxMatching != spellTokens.size())
            {
                for (MatchItem m : mList)
                {
                    if (m.numMatching < maxMatching)
                        break;
                    ++matchCount;
                }
                for (int c = 0; c < matchCount; ++c)
                {
                    MatchItem m = mList.get(c);
                    int bit = 1;
                    // Bit k is read as the k-th spell token.
                    for (SpellToken token : spellTokens)
                    {
                        if ((m.bitField & bit) == bit)
                        {
                            if (token.matching == null)
                                token.matching = new Boolean[matchCount];
                            token.matching[c] = true;
                        }
                        bit <<= 1;
                    }
                }
            } else
                matchCount = -1;
        }
        return matchCount;
    }

    /**
     * Walks the postings of all query items of one leaf in doc order at once. For each document it
     * counts the bit pattern of items present, with bit k for the k-th entry of the posting list.
     * Returns null when no posting has any document. Example: item 0 and item 2 both on doc 5 add
     * one to the count of pattern 101.
     */
    private Int2IntMap findMatchingTokens(LeafReaderContext ctx, PSolWeight pSolWeight) throws IOException
    {
        Int2IntMap scoreMap = null;
        PostingsEnumData[] postList = pSolWeight.getCompletePostingList(ctx, true);
        int minDoc = Integer.MAX_VALUE;
        for (PostingsEnumData post : postList)
        {
            if (post != null)
            {
                // Advances each posting to its first document to find the lowest doc id. Exhausted
                // postings report Integer.MAX_VALUE, Lucene's no-more-docs value.
                int doc = post.postings.nextDoc();
                if (doc < minDoc)
                    minDoc = doc;
            }
        }
        if (minDoc != Integer.MAX_VALUE)
        {
            scoreMap = new Int2IntOpenHashMap();
            while (minDoc != Integer.MAX_VALUE)
            {
                int nexMinDoc = Integer.MAX_VALUE;
                int score = 0;
                int bit = 1;
                for (PostingsEnumData post : postList)
                {
                    if (post != null)
                    {
                        int doc = post.postings.docID();
                        // Every posting on the current doc sets its bit and moves on; the lowest
                        // doc id seen afterwards becomes the next doc to process.
                        if (doc == minDoc)
                        {
                            score |= bit;
                            doc = post.postings.nextDoc();
                        }
                        if (doc < nexMinDoc)
                            nexMinDoc = doc;
                    }
                    bit <<= 1;
                }
                if (score > 0)
                    scoreMap.compute(score, (k, v) -> v == null ? 1 : v + 1);
                minDoc = nexMinDoc;
            }
        }
        return scoreMap;
    }

    /**
     * Adds the per-pattern document counts of mapToMerge into scoreMap; null or empty maps change
     * nothing.
     */
    private void mergeScoreMap(Int2IntMap scoreMap, Int2IntMap mapToMerge)
    {
        if (mapToMerge != null && !mapToMerge.isEmpty())
        {
            mapToMerge.int2IntEntrySet().forEach(e ->
            {
                int value = e.getIntValue();
                scoreMap.merge(e.getIntKey(), value, (x, y) -> x + y);
            });
        }
    }

    /**
     * If any suggestion equals the word ignoring case, the word is taken as correct and returned
     * alone, in its original spelling.
     */
    private String[] filterExact(String[] stringList, String word)
    {
        for (String s : stringList)
        {
            if (word.equalsIgnoreCase(s))
            {
                return new String[]{word};
            }
        }
        return stringList;
    }

    /**
     * Collects term and number tokens from the lexed query and returns whether searching for
     * tokens to drop is allowed. An operator token removes the token before it and disallows that
     * search; any other token besides AND also disallows it. The search is allowed only with more
     * than one collected token.
     */
    private Boolean splitSpellCheckQuery(String queryText, List<SpellToken> spellTokens)
    {
        boolean allowSearchForTokensToRemove = true;
        QueryLexer lexer = new QueryLexer(queryText);
        List<LexerToken> tokens = lexer.getTokens();
        for (LexerToken token : tokens)
        {
            if (token.type == TokenType.TT_TERM || token.type == TokenType.TT_TERM_NUMBER)
            {
                SpellToken spellToken = new SpellToken();
                spellToken.token = token;
                spellToken.validForSpellCheck = isValidForSpellCheck(token.data);
                spellTokens.add(spellToken);
            } else
            {
                if (token.type == TokenType.TT_OPERATOR)
                {
                    if (!spellTokens.isEmpty())
                        spellTokens.remove(spellTokens.size() - 1);
                    allowSearchForTokensToRemove = false;
                } else
                {
                    if (token.type != TokenType.TT_AND)
                    {
                        allowSearchForTokensToRemove = false;
                    }
                }
            }
        }
        return allowSearchForTokensToRemove && spellTokens.size() > 1;
    }

    /**
     * A word qualifies when it holds at least one letter: "M8" qualifies, "123" does not.
     */
    private boolean isValidForSpellCheck(String word)
    {
        for (int i = 0; i < word.length(); ++i)
        {
            char ch = word.charAt(i);
            if (Character.isLetter(ch))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps term, exact and quoted tokens that contain a letter; number tokens and operators are
     * dropped.
     */
    private List<LexerToken> splitRelatedWordQuery(String queryText)
    {
        List<LexerToken> result = new ArrayList<>();
        QueryLexer lexer = new QueryLexer(queryText);
        List<LexerToken> tokens = lexer.getTokens();
        for (LexerToken token : tokens)
        {
            if (token.type == TokenType.TT_TERM ||
                    token.type == TokenType.TT_EXACT ||
                    token.type == TokenType.TT_QUOTED)
            {
                if (isValidForSpellCheck(token.data))
                    result.add(token);
            }
        }
        return result;
    }

    /**
     * Looks up related words for the letter-bearing words of the query in the given catalogs.
     * Returns null when no related-words searcher can be opened, and logs and rethrows failures.
     */
    @Override
    public List<RelatedWord> executeRelatedWordSearch(RelatedWordsRequest req, IIndexManager indexManager) throws Exception
    {
        List<RelatedWord> result = null;
        IndexSearcher indexSearcher = indexManager.createRelatedWordsSearcher(req.catalogList, executorService);
        if (indexSearcher != null)
        {
            try
            {
                RelatedWords relatedWordSearcher = new RelatedWords();
                List<LexerToken> tokenList = splitRelatedWordQuery(req.query);
                List<String> searchWords = new ArrayList<>();
                tokenList.forEach(t -> searchWords.add(t.data));
                result = relatedWordSearcher.findRelatedWords(indexSearcher, searchWords, req.languageList, req.maxResults);
            } catch (Exception e)
            {
                logger.info("Exception in related words: " + e.getMessage());
                throw e;
            }
        }
        return result;
    }
}
