/*
 * Builds, from the hits of a LinkDb search, the set of catalog lines those hits hide. For each
 * fulltext reader it turns these lines into reader doc ids and leaves those docs out of counts and
 * doc lists while filterMode is on. setupFilter must run before counting: it replaces the
 * hidden-line map and clears the per-reader cache, which getExcludedDocs refills lazily.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.util.Containers;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.search.DocIdSetIterator;

/**
 * Two-index search: fulltext docs whose catalog line is overridden by an ERP (LinkDb) hit are left out of
 * the fulltext hit count, the facet counts and the min/max counts while the filter mode is on.
 */
public class FacetCountingFilter {

	private final IIndexManager indexManager;
	/**
	 * volatile, so a mode set on one thread is seen by the counting threads.
	 */
	private volatile boolean filterMode = false;
	// catalog -> project path -> line ids hidden by a LinkDb hit
	private Map<String, Map<String, IntSet>> hiddenLines = new HashMap<>();
	// reader doc ids of the hidden lines per fulltext reader
	private final Map<IIndexManager.IIndexReaderData, IntSet> excludedDocs = new ConcurrentHashMap<>();

	public FacetCountingFilter(IIndexManager indexManager) {
		this.indexManager = indexManager;
	}

	public void setFilterMode(boolean filterMode) {
		this.filterMode = filterMode;
	}

	public boolean getFilterMode() {
		return filterMode;
	}

	public void setupFilter(PSolTopScoreDocCollector collector) throws IOException {
		// Filled into a new map and swapped in at the end, so readers of hiddenLines see either
		// the old map or the complete new one.
		Map<String, Map<String, IntSet>> hidden = new HashMap<>();
		for (FacetsCollector.MatchingDocs md : collector.getMatchingDocs()) {
			IIndexManager.IIndexReaderData data = indexManager.findReaderData(md.context.parent.reader());
			DocIdSetIterator it = md.bits == null ? null : md.bits.iterator();
			// Leaves without reader data or without matching docs add nothing.
			if (data == null || it == null) {
				continue;
			}
			IDocIdIndex docIdIndex = data.getDocIdIndex();
			for (int doc = it.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = it.nextDoc()) {
				// docBaseInParent turns the leaf doc into the reader doc id the doc id index is
				// looked up with.
				IDocIdIndex.LineData ld = docIdIndex.findLineData(doc + md.context.docBaseInParent);
				if (ld != null && ld.hidesOriginalLine) {
					hidden.computeIfAbsent(ld.catalogPath, k -> new HashMap<>())
							.computeIfAbsent(ld.path, k -> new IntOpenHashSet()).add(ld.lineId);
				}
			}
		}
		hiddenLines = hidden;
		excludedDocs.clear();
	}

	private IntSet getExcludedDocs(IIndexManager.IIndexReaderData container) {
		// computeIfAbsent on the concurrent map builds each reader's excluded set once, even when
		// slices ask for it in parallel.
		return excludedDocs.computeIfAbsent(container, c -> {
			IntSet excluded = new IntOpenHashSet();
			for (String catalog : c.getUsedCatalogNames()) {
				Map<String, IntSet> hidden = hiddenLines.get(catalog);
				if (hidden != null) {
					c.getDocIdIndex().collectDocIds(hidden, excluded);
				}
			}
			return excluded;
		});
	}

	public int countFilteredDocIds(IIndexManager.IIndexReaderData container, FacetsCollector.MatchingDocs docs, String sideWayField)
			throws IOException {
		// Shortcut: with filtering off, or nothing excluded for this reader, the collector's own
		// hit count is returned without iterating.
		if (!filterMode || container == null || getExcludedDocs(container).isEmpty()) {
			return docs.totalHits;
		}
		return getFilteredDocIds(container, docs, sideWayField, 0).size();
	}

	// leaf docs + docIdOffset in ascending order; sideWayField has no filter data of its own
	public Containers.IntList getFilteredDocIds(IIndexManager.IIndexReaderData container, FacetsCollector.MatchingDocs docs,
			String sideWayField, int docIdOffset) throws IOException {
		Containers.IntList ids = new Containers.IntList();
		DocIdSetIterator it = docs.bits == null ? null : docs.bits.iterator();
		// Missing bits yield an empty list.
		if (it == null) {
			return ids;
		}
		IntSet excluded = (filterMode && container != null) ? getExcludedDocs(container) : null;
		int docBaseInParent = docs.context.docBaseInParent;
		for (int doc = it.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = it.nextDoc()) {
			// Exclusion is checked on the reader doc id, while the stored id uses docIdOffset.
			// With docBaseInParent 200 and offset 50, leaf doc 3 is checked as 203 and stored as
			// 53.
			if (excluded == null || !excluded.contains(doc + docBaseInParent)) {
				ids.add(doc + docIdOffset);
			}
		}
		return ids;
	}
}
