/*
 * Builds the facet counts for a search by obtaining up to three doc-values reader states (common,
 * variable, filter-assistant) from FacetStateProvider and counting each over the matching
 * documents with PFacetCounts. Which states are built depends on the facetTypes bit mask and, for
 * variable facets, also on loadVariableFacets; each counted state adds one list of top dimensions
 * to the result. IO failures surface as UncheckedIOException.
 */
package de.rennevio.catalogsearch.lucene.facet;

import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.search.FacetCountingFilter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;

public class DefaultFacetListBuilder implements IFacetListBuilder
{
	private final IIndexManager indexManager;
	private final IIndexManager.IndexSearcherContainer container;
	private final List<FacetsCollector.MatchingDocs> matchingDocs;
	private final FacetCountingFilter facetFilter;
	private final int facetTypes;
	private final boolean optimizedFacetCounter;
	private final ExecutorService executorService;
	
	public DefaultFacetListBuilder(IIndexManager indexManager, IIndexManager.IndexSearcherContainer container,
		List<FacetsCollector.MatchingDocs> matchingDocs, FacetCountingFilter facetFilter, int facetTypes, 
		boolean optimizedFacetCounter, ExecutorService executorService)
	{
		this.indexManager = indexManager;
		this.container = container;
		this.matchingDocs = matchingDocs;
		this.facetFilter = facetFilter;
		this.facetTypes = facetTypes;
		this.optimizedFacetCounter = optimizedFacetCounter;
		this.executorService = executorService;
	}
	
	@Override
	public Result buildResults(boolean loadVariableFacets, boolean loadFilterFacets)
	{
		Result result = new Result();
		try
		{
			FacetStateProvider facetProvider = new FacetStateProvider(indexManager, container);
			// Slot 0 is common, 1 variable and 2 filter assistant; this order sets the order of
			// the lists in the result.
			FacetStateProvider.StateObject[] readerStates = new FacetStateProvider.StateObject[3];

			// Example: facetTypes 5 (bits 1 and 4) builds slots 0 and 2 and leaves slot 1 null.
			if ((facetTypes & 1) != 0)
				readerStates[0] = new FacetStateProvider.StateObject(facetProvider.getCommonState(), matchingDocs);
			if ((facetTypes & 2) != 0 && loadVariableFacets)
			{
				readerStates[1] = facetProvider.getVariableState(matchingDocs);
			}
			if ((facetTypes & 4) != 0)
				readerStates[2] = new FacetStateProvider.StateObject(facetProvider.getFilterAssistantState(), matchingDocs);
			
			for (int i = 0;i < readerStates.length; i++)
			{
				FacetStateProvider.StateObject stateObject = readerStates[i];
				// An interruption restores the thread's interrupt flag and moves on, so that slot
				// adds no list.
				try
				{
					// Empty slots and null states are skipped, so a list's index in the result
					// need not equal its slot index.
					if (stateObject != null && stateObject.state() != null)
					{
						// The optimized counter is only ever used for the common facets.
						boolean optimized = optimizedFacetCounter && i == 0;
						Facets facets = new PFacetCounts(stateObject.state(), stateObject.docs(), facetFilter, optimized, null, executorService);
						List<FacetResult> facetResults = facets.getAllDims(FieldDefinitions.MaxDimCount);
						result.facetResults.add(facetResults);
					}
				} catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			}
		}
		catch (IOException e) { throw new UncheckedIOException(e); }

		return result;
	}
}
