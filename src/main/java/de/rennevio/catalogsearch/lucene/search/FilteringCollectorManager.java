/*
 * Puts a per-reader doc filter in front of the collectors of a MultiCollectorManager. Each
 * FilteringCollector wraps one collector from the multi manager and, for each leaf, asks the
 * manager for the DocFilter of the leaf's parent reader. Hits the filter rejects never reach the
 * inner collectors. Filters are built on first use from the settings given to
 * setSearchResultFilter and then cached per reader. reduce unwraps the inner collectors, so the
 * multi manager returns its usual Object[] with one result per wrapped manager, in constructor
 * order.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ServiceFactory;
import de.rennevio.util.PIntPair;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.FilterCollector;
import org.apache.lucene.search.FilterLeafCollector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.MultiCollectorManager;

/**
 * MultiCollectorManager whose collectors see only the docs passing the project filters of the request.
 */
public class FilteringCollectorManager
		implements CollectorManager<FilteringCollectorManager.FilteringCollector, Object[]> {

	static class FilteringCollector extends FilterCollector {

		private final FilteringCollectorManager manager;

		FilteringCollector(Collector in, FilteringCollectorManager manager) {
			super(in);
			this.manager = manager;
		}

		Collector getCollector() {
			return in;
		}

		@Override
		public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException {
			LeafCollector leafCollector = super.getLeafCollector(context);
			// Null means no filtering for this reader, so the inner leaf collector is returned
			// unchanged.
			DocFilter filter = manager.getDocFilter(context.parent.reader());
			if (filter == null) {
				return leafCollector;
			}
			final int docBaseInParent = context.docBaseInParent;
			return new FilterLeafCollector(leafCollector) {
				@Override
				public void collect(int doc) throws IOException {
					// Filters hold reader doc ids, so the leaf doc is shifted by docBaseInParent
					// before the check.
					if (filter.accept(doc + docBaseInParent)) {
						super.collect(doc);
					}
				}
			};
		}
	}

	// doc ids of one catalog reader
	private static class DocFilter {
		/**
		 * Null allows every doc; a non-null set, even an empty one, allows only its members.
		 */
		IntSet allowed = null;
		IntSet excluded = null;

		boolean accept(int readerDoc) {
			if (allowed != null && !allowed.contains(readerDoc)) {
				return false;
			}
			// Exclusion is checked after the allowed set, so a doc in both sets is rejected.
			return excluded == null || !excluded.contains(readerDoc);
		}
	}

	private final MultiCollectorManager multi;
	private SearchResultFilter byProjectFilter = null;
	private Map<String, List<String>> excludedProjects = null;
	private final Map<IndexReader, Optional<DocFilter>> filters = new ConcurrentHashMap<>();

	@SafeVarargs
	public FilteringCollectorManager(CollectorManager<? extends Collector, ?>... managers) {
		this.multi = new MultiCollectorManager(managers);
	}

	public void setSearchResultFilter(SearchResultFilter byProjectFilter, Map<String, List<String>> excludedProjects) {
		this.byProjectFilter = byProjectFilter;
		this.excludedProjects = excludedProjects;
	}

	/**
	 * Returns null when no filter applies. Per-reader results, including the no-filter case, are
	 * cached as Optional because ConcurrentHashMap cannot hold null values.
	 */
	private DocFilter getDocFilter(IndexReader reader) {
		// With neither setting there is nothing to filter, and no cache entry is made.
		if (byProjectFilter == null && excludedProjects == null) {
			return null;
		}
		// built once per catalog reader, slices run in parallel
		return filters.computeIfAbsent(reader, r -> Optional.ofNullable(createDocFilter(r))).orElse(null);
	}

	private DocFilter createDocFilter(IndexReader reader) {
		IIndexManager.IIndexReaderData data = ServiceFactory.getIndexManager().findReaderData(reader);
		// Readers unknown to the index manager get no filter, so all their hits pass.
		if (data == null) {
			return null;
		}
		IDocIdIndex docIdIndex = data.getDocIdIndex();
		DocFilter filter = new DocFilter();
		if (byProjectFilter != null) {
			// Once a project filter is set, allowed starts empty: if no catalog of the reader has
			// a catalog filter, every doc of this reader is rejected.
			filter.allowed = new IntOpenHashSet();
			for (String catalog : data.getUsedCatalogNames()) {
				Map<String, List<PIntPair>> catalogFilter = byProjectFilter.getCatalogFilter(catalog);
				if (catalogFilter == null) {
					continue;
				}
				IntSet docIds = docIdIndex.createDocIdFilter(catalogFilter);
				if (docIds != null) {
					filter.allowed.addAll(docIds);
				}
			}
		}
		if (excludedProjects != null) {
			filter.excluded = new IntOpenHashSet();
			for (String catalog : data.getUsedCatalogNames()) {
				List<String> paths = excludedProjects.get(catalog);
				if (paths == null) {
					continue;
				}
				for (String path : paths) {
					// Every excluded project path adds its doc ids to the same excluded set.
					docIdIndex.collectDocIds(path, filter.excluded);
				}
			}
		}
		return filter;
	}

	@Override
	public FilteringCollector newCollector() throws IOException {
		return new FilteringCollector(multi.newCollector(), this);
	}

	@Override
	public Object[] reduce(Collection<FilteringCollector> collectors) throws IOException {
		// The multi manager reduces its own collectors, so the wrappers are stripped first.
		List<Collector> inner = new ArrayList<>(collectors.size());
		for (FilteringCollector collector : collectors) {
			inner.add(collector.getCollector());
		}
		return multi.reduce(inner);
	}
}
