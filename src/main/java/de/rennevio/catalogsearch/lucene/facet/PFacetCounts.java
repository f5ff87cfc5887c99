/*
 * Counts, for each global ordinal of one sorted-set doc values facet field, the matching documents
 * of the hit segments, and then answers top-children, single-value and all-dimension queries from
 * those counts. The constructor does all of the counting. count maps each MatchingDocs leaf to its
 * index in the state's reader, submits one task per leaf to the executor and waits for all of
 * them. Each task walks either the facet filter's doc ids or the collector's hit bits and adds
 * every ordinal of each document to the shared counts, translated to a global ordinal when the
 * reader has several segments.
 */
package de.rennevio.catalogsearch.lucene.facet;

import de.rennevio.catalogsearch.api.ServiceFactory;
import de.rennevio.catalogsearch.lucene.search.FacetCountingFilter;
import de.rennevio.util.Containers;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiDocValues;
import org.apache.lucene.index.OrdinalMap;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.LongValues;

/**
 * Sorted-set doc values facet counts (after Lucene's ConcurrentSortedSetDocValuesFacetCounts) over a list of
 * MatchingDocs whose leaves may belong to a sub reader of the state's reader; honours the facet counting filter.
 * The optimized (native) counting is not used: counting is done here in Java.
 */
public class PFacetCounts extends Facets
{
	private final SortedSetDocValuesReaderState state;
	private final SortedSetDocValues dv;
	/**
	 * Indexed by global ordinal and shared by all segment tasks; the atomic increments keep
	 * concurrent updates of the same ordinal from being lost.
	 */
	private final AtomicIntegerArray counts;

	public PFacetCounts(SortedSetDocValuesReaderState state, List<FacetsCollector.MatchingDocs> docs, FacetCountingFilter facetFilter,
		boolean optimized, String sideWayField, ExecutorService exec) throws IOException, InterruptedException
	{
		this.state = state;
		this.dv = state.getDocValues();
		this.counts = new AtomicIntegerArray(state.getSize());
		count(docs, facetFilter, sideWayField, exec);
	}

	private void count(List<FacetsCollector.MatchingDocs> docs, FacetCountingFilter facetFilter, String sideWayField,
		ExecutorService exec) throws IOException, InterruptedException
	{
		// a single segment has no ordinal map: its ords are global
		OrdinalMap ordinalMap = null;
		if (dv instanceof MultiDocValues.MultiSortedSetDocValues)
			ordinalMap = ((MultiDocValues.MultiSortedSetDocValues) dv).mapping;

		// segment index = position of the leaf in the state's reader
		Map<LeafReader, Integer> segments = new IdentityHashMap<>();
		// Identity keys match leaves by reader object, so a MatchingDocs leaf whose reader is not
		// a leaf of the state's reader finds no index and is skipped below.
		List<LeafReaderContext> leaves = state.getReader().leaves();
		for (int i = 0; i < leaves.size(); i++)
			segments.put(leaves.get(i).reader(), i);

		boolean filterMode = facetFilter.getFilterMode();
		List<Future<Void>> results = new ArrayList<>();
		for (FacetsCollector.MatchingDocs md : docs)
		{
			if (md.totalHits == 0)
				continue;
			Integer segment = segments.get(md.context.reader());
			if (segment == null)
				continue;
			// Resolved on the submitting thread, so each task captures its own segment-to-global
			// mapping; null means the segment's ordinals are already global.
			LongValues ordMap = ordinalMap != null ? ordinalMap.getGlobalOrds(segment) : null;
			results.add(exec.submit(() -> {
				countSegment(md, ordMap, filterMode, facetFilter, sideWayField);
				return null;
			}));
		}

		for (Future<Void> result : results)
		{
			try
			{
				// Waits for every task before the constructor returns, so the counts are complete
				// before any query method runs; a failed task surfaces as its cause, rethrown as
				// it is if it is an IOException or unchecked, and wrapped otherwise.
				result.get();
			}
			catch (ExecutionException e)
			{
				Throwable cause = e.getCause();
				throw IOUtils.rethrowAlways(cause != null ? cause : e);
			}
		}
	}

	private void countSegment(FacetsCollector.MatchingDocs md, LongValues ordMap, boolean filterMode, FacetCountingFilter facetFilter,
		String sideWayField) throws IOException
	{
		SortedSetDocValues values = DocValues.getSortedSet(md.context.reader(), state.getField());
		if (filterMode)
		{
			// In filter mode the doc ids come from the counting filter, which is given the reader
			// data of the leaf's parent reader, and they are looked up in this leaf through
			// advanceExact.
			Containers.IntList docIds = facetFilter.getFilteredDocIds(
				ServiceFactory.getIndexManager().findReaderData(md.context.parent.reader()), md, sideWayField, 0);
			int[] ids = docIds.getData();
			for (int i = 0; i < docIds.size(); i++)
			{
				if (values.advanceExact(ids[i]))
					countOrds(values, ordMap);
			}
		}
		else
		{
			DocIdSetIterator it = md.bits.iterator();
			for (int doc = it.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = it.nextDoc())
			{
				// Documents without a value for the field fail advanceExact and add nothing.
				if (values.advanceExact(doc))
					countOrds(values, ordMap);
			}
		}
	}

	private void countOrds(SortedSetDocValues values, LongValues ordMap) throws IOException
	{
		// A document adds one to each ordinal it holds; a sorted set lists each of its ordinals
		// once per document.
		for (long ord = values.nextOrd(); ord != SortedSetDocValues.NO_MORE_ORDS; ord = values.nextOrd())
			counts.incrementAndGet(ordMap != null ? (int) ordMap.get(ord) : (int) ord);
	}

	@Override
	public FacetResult getTopChildren(int topN, String dim, String... path) throws IOException
	{
		SortedSetDocValuesReaderState.OrdRange ordRange = state.getOrdRange(dim);
		if (ordRange == null)
			return null;
		IntArrayList ords = new IntArrayList();
		int sum = 0;
		// Both ends of the range are inclusive; sum adds up the counts of the dimension, so it can
		// exceed the number of documents when a document has several values.
		for (int ord = ordRange.start; ord <= ordRange.end; ord++)
		{
			int count = counts.get(ord);
			if (count > 0)
			{
				ords.add(ord);
				sum += count;
			}
		}
		if (ords.isEmpty())
			return null;
		// by count desc, then ord asc
		ords.sort((o1, o2) -> counts.get(o1) != counts.get(o2) ? Integer.compare(counts.get(o2), counts.get(o1)) : Integer.compare(o1, o2));
		// Example: counts 3, 3 and 1 on ords 5, 7 and 9 sort as 5, 7, 9; with topN 2, only 5 and 7
		// get labels, while the child count passed on stays 3.
		LabelAndValue[] labelValues = new LabelAndValue[Math.min(topN, ords.size())];
		for (int i = 0; i < labelValues.length; i++)
		{
			int ord = ords.getInt(i);
			// The stored term is the full dimension path string; components[1] of the split path
			// is taken as the label.
			String[] components = FacetsConfig.stringToPath(dv.lookupOrd(ord).utf8ToString());
			labelValues[i] = new LabelAndValue(components[1], counts.get(ord));
		}
		return new FacetResult(dim, path, sum, labelValues, ords.size());
	}

	@Override
	public Number getSpecificValue(String dim, String... path) throws IOException
	{
		// lookupTerm gives a negative value for a path that is absent from the field, and this is
		// reported as count 0.
		int ord = (int) dv.lookupTerm(new BytesRef(FacetsConfig.pathToString(dim, path)));
		if (ord < 0)
			return 0;
		return counts.get(ord);
	}

	@Override
	public List<FacetResult> getAllDims(int topN) throws IOException
	{
		List<FacetResult> results = new ArrayList<>();
		// Dimensions with no counted ordinal get null from getTopChildren and are left out; the
		// rest are ordered by total value descending, with ties broken by dimension name.
		for (String dim : state.getPrefixToOrdRange().keySet())
		{
			FacetResult result = getTopChildren(topN, dim);
			if (result != null)
				results.add(result);
		}
		// by value desc, then dim asc
		results.sort((a, b) -> a.value.intValue() != b.value.intValue() ? Integer.compare(b.value.intValue(), a.value.intValue()) : a.dim.compareTo(b.dim));
		return results;
	}
}
