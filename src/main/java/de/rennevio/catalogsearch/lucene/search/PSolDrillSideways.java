/*
 * Runs a drill-sideways search but defers all facet counting. The drill-down facets collector is
 * switched off, buildFacetsResult only remembers the sideways collectors and their dims, and
 * search picks the main hit docs out of the PSolTopScoreDocCollector in the hit result. The
 * IFacetListBuilder from getFacetListBuilder then counts facets from this stored state, so it is
 * meant to be called only after search has returned. Sideways dims named like numeric facets are
 * not counted here; they come back as NumericSideway entries, together with the docs added through
 * addNumericSidewaysDocs.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.facet.FacetStateProvider;
import de.rennevio.catalogsearch.lucene.facet.IFacetListBuilder;
import de.rennevio.catalogsearch.lucene.facet.PFacetCounts;
import de.rennevio.catalogsearch.lucene.facet.PSolMultiFacets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsCollectorManager;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;

/**
 * DrillSideways whose facets are counted later, in IFacetListBuilder.buildResults (the facet filter mode is
 * set only then). Main facets are counted over the docs of the PSolTopScoreDocCollector (project filters applied).
 */
public class PSolDrillSideways extends DrillSideways {

	private final FacetStateProvider facetProvider;
	private final FacetCountingFilter facetFilter;
	private final ExecutorService executor;
	private final boolean optimizedFacetCounter;

	/**
	 * Range dim key -> docs of its extra sideways search, merged into the NumericSideway results
	 * by the same key.
	 */
	private final Map<String, List<FacetsCollector.MatchingDocs>> specialNumericDocs = new HashMap<>();
	private List<FacetsCollector.MatchingDocs> mainDocs = null;
	private FacetsCollector[] sidewaysCollectors = null;
	private String[] sidewaysDims = null;

	public PSolDrillSideways(IndexSearcher searcher, FacetsConfig config, FacetStateProvider facetProvider,
			FacetCountingFilter facetFilter, ExecutorService executor, boolean optimizedFacetCounter) {
		// The base class gets no taxonomy reader or sorted-set state; facet states come from
		// facetProvider at counting time.
		super(searcher, config, null, null, executor);
		this.facetProvider = facetProvider;
		this.facetFilter = facetFilter;
		this.executor = executor;
		this.optimizedFacetCounter = optimizedFacetCounter;
	}

	public void addNumericSidewaysDocs(String key, List<FacetsCollector.MatchingDocs> docs) {
		specialNumericDocs.put(key, docs);
	}

	// the main docs come from the PSolTopScoreDocCollector of the hit collector manager
	@Override
	protected FacetsCollectorManager createDrillDownFacetsCollectorManager() {
		// Null tells the base class to build no drill-down facets collector.
		return null;
	}

	@Override
	public <R> ConcurrentDrillSidewaysResult<R> search(DrillDownQuery query, CollectorManager<?, R> hitCollectorManager)
			throws IOException {
		ConcurrentDrillSidewaysResult<R> res = super.search(query, hitCollectorManager);
		// Only an Object[] result, as produced by a multi collector manager, is searched for the
		// PSolTopScoreDocCollector; any other result leaves mainDocs unchanged.
		if (res.collectorResult instanceof Object[]) {
			for (Object result : (Object[]) res.collectorResult) {
				if (result instanceof PSolTopScoreDocCollector) {
					mainDocs = ((PSolTopScoreDocCollector) result).getMatchingDocs();
				}
			}
		}
		return res;
	}

	@Override
	protected Facets buildFacetsResult(FacetsCollector drillDowns, FacetsCollector[] drillSideways, String[] drillSidewaysDims) {
		this.sidewaysCollectors = drillSideways;
		this.sidewaysDims = drillSidewaysDims;
		// Counting happens later in buildResults, so the search result carries no Facets object.
		return null;
	}

	public IFacetListBuilder getFacetListBuilder() {
		return this::buildResults;
	}

	private IFacetListBuilder.Result buildResults(boolean loadVariableFacets, boolean loadFilterFacets) {
		IFacetListBuilder.Result result = new IFacetListBuilder.Result();
		Map<String, Facets> dimToFacets = new HashMap<>();
		Map<String, IFacetListBuilder.Result.NumericSideway> numericSideways = new HashMap<>();
		try {
			// sidewaysDims and sidewaysCollectors are parallel arrays: the collector at i holds
			// the docs matching every drill-down except dim i.
			for (int i = 0; i < sidewaysDims.length; i++) {
				String dim = sidewaysDims[i];
				List<FacetsCollector.MatchingDocs> sidewaysDocs = sidewaysCollectors[i].getMatchingDocs();
				// numeric range dims: "facet_var_" + lower-cased variable name
				if (dim.startsWith("facet_var_")) {
					// Example: a range filter on variable "Weight" arrives here as dim
					// "facet_var_weight", and only its docs are kept for later range counting.
					numericSideways.computeIfAbsent(dim, k -> new IFacetListBuilder.Result.NumericSideway()).sidewaysDocs = sidewaysDocs;
					continue;
				}
				SortedSetDocValuesReaderState state = null;
				// The index field name selects the reader state. A dim of any other field, or one
				// whose state is missing, gets no counts.
				switch (config.getDimConfig(dim).indexFieldName) {
				case "$facets":
					state = facetProvider.getCommonState();
					break;
				case "$varfacets":
					FacetStateProvider.StateObject stateObject = facetProvider.getVariableState(sidewaysDocs);
					if (stateObject != null) {
						state = stateObject.state();
					}
					break;
				case "$filterfacets":
					state = facetProvider.getFilterAssistantState();
					break;
				}
				if (state != null) {
					dimToFacets.put(dim, new PFacetCounts(state, sidewaysDocs, facetFilter, false, dim, executor));
				}
			}
			for (Map.Entry<String, List<FacetsCollector.MatchingDocs>> item : specialNumericDocs.entrySet()) {
				numericSideways.computeIfAbsent(item.getKey(), k -> new IFacetListBuilder.Result.NumericSideway()).specialNumericDocs = item.getValue();
			}

			// Main facets count over mainDocs, the hits after project filtering. Only the common
			// facets use optimizedFacetCounter.
			Facets commonFacets = null;
			SortedSetDocValuesReaderState commonState = facetProvider.getCommonState();
			if (commonState != null) {
				commonFacets = new PFacetCounts(commonState, mainDocs, facetFilter, optimizedFacetCounter, null, executor);
			}
			Facets varFacets = null;
			if (loadVariableFacets) {
				FacetStateProvider.StateObject stateObject = facetProvider.getVariableState(mainDocs);
				if (stateObject != null) {
					// The variable state brings its own doc list, which is counted instead of
					// mainDocs.
					varFacets = new PFacetCounts(stateObject.state(), stateObject.docs(), facetFilter, false, null, executor);
				}
			}
			Facets filterAssistantFacets = null;
			if (loadFilterFacets) {
				SortedSetDocValuesReaderState filterState = facetProvider.getFilterAssistantState();
				if (filterState != null) {
					filterAssistantFacets = new PFacetCounts(filterState, mainDocs, facetFilter, false, null, executor);
				}
			}
			result.facetResults.add(new PSolMultiFacets(dimToFacets, commonFacets, varFacets, filterAssistantFacets).getAllDims(FieldDefinitions.MaxDimCount));
			result.numericSideways = numericSideways.isEmpty() ? null : numericSideways;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result;
	}
}
