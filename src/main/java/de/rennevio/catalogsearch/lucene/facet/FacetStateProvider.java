/*
 * Creates sorted-set doc-values reader states for the three facet groups through the index
 * manager, using the searcher container's index type. Common and filter-assistant states come from
 * the container's reader, while variable facets are only built when all hits come from one parent
 * reader, in which case that reader's state and its hit segments are returned together.
 */
package de.rennevio.catalogsearch.lucene.facet;

import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.LuceneSearchService;
import de.rennevio.util.PLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.index.IndexReader;

public class FacetStateProvider
{
	private final IIndexManager indexManager;
	private final IIndexManager.IndexSearcherContainer container;

	/**
	 * Pairs a reader state with the hit segments it should count.
	 */
	public record StateObject(SortedSetDocValuesReaderState state, List<FacetsCollector.MatchingDocs> docs) {};

	private static final PLogger logger = new PLogger(LuceneSearchService.class.getSimpleName());

	public FacetStateProvider(IIndexManager indexManager, IIndexManager.IndexSearcherContainer container)
	{
		this.indexManager = indexManager;
		this.container = container;
	}

	public SortedSetDocValuesReaderState getCommonState() throws IOException
	{
		return indexManager.createReaderState(container.getIndexReader(), container.indexType, FieldDefinitions.FacetType.FacetCommon);
	}

	public SortedSetDocValuesReaderState getFilterAssistantState() throws IOException
	{
		return indexManager.createReaderState(container.getIndexReader(), container.indexType, FieldDefinitions.FacetType.FacetFilterAssistant);
	}

	/**
	 * Returns null when there are no hits, when hits span more than one parent reader, or when the
	 * index manager cannot create a variable state.
	 */
	public StateObject getVariableState(List<FacetsCollector.MatchingDocs> matchingDocs) throws IOException
	{
		// collect matchingDocs for single reader
		List<FacetsCollector.MatchingDocs> readerDocs = null;
		IndexReader singleReader = null;

		for(FacetsCollector.MatchingDocs docs : matchingDocs)
		{
			// Segments without hits are ignored, so they never force the more-than-one-reader
			// case.
			if (docs.totalHits > 0)
			{
				// Segments are grouped by their parent reader, compared by identity.
				IndexReader reader = docs.context.parent.reader();
				if (singleReader == null)
				{
					singleReader = reader;
					readerDocs = new ArrayList<>();
					readerDocs.add(docs);
				}
				else if (singleReader == reader)
				{
					readerDocs.add(docs);
				}
				else
				{
					// More than one reader
					return null;
				}
			}
		}

		if (singleReader != null)
		{
			SortedSetDocValuesReaderState state = indexManager.createReaderState(singleReader, container.indexType, FieldDefinitions.FacetType.FacetVariable);
			// A missing state is logged, naming the catalog when the reader data provides one.
			if (state == null)
			{
				IIndexManager.IIndexReaderData readerData = indexManager.findReaderData(singleReader);
				if (readerData != null)
				{
					String catalogname = readerData.getCatalogName();
					if (catalogname != null)
					{
						logger.error("can not get variable facets for " + catalogname);
						return null;
					}
				}
				logger.error("can not get variable facets");
				return null;
			}

			return new StateObject(state, readerDocs);
		}
		return null;
	}

	/**
	 * Returns the catalog name of the single parent reader holding all hits, an empty string when
	 * hits span several readers, and null when there are no hits or no reader data.
	 */
	public static String getCommonCatalogName(List<FacetsCollector.MatchingDocs> matchingDocs, IIndexManager indexManager)
	{
		IndexReader singleReader = null;
		for(FacetsCollector.MatchingDocs docs : matchingDocs)
		{
			if (docs.totalHits > 0)
			{
				IndexReader reader = docs.context.parent.reader();
				if (singleReader == null)
					singleReader = reader;
				else if (singleReader != reader)
					return "";
			}
		}

		if (singleReader != null)
		{
			IIndexManager.IIndexReaderData readerData = indexManager.findReaderData(singleReader);
			if (readerData != null)
			{
				return readerData.getCatalogName();
			}
		}
		return null;
	}
}
