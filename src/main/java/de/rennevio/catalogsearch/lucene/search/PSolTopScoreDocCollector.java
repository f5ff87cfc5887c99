/*
 * Collects every matching document with its score multiplied by a per-catalog factor, packing
 * score and document id into one long so that unsigned descending order ranks by score. Lucene
 * calls getLeafCollector for each segment, then setScorer, then collect for each hit. Results go
 * either into a flat list or, in project mode, into per-catalog, per-path project groups. Optional
 * side outputs are per-segment facet doc sets, names of child folders under a parent path, and
 * global ids of documents the PSolScorer reports as found in the common field. After the search,
 * merge folds other collectors into this one and the getters read the results.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ITreePathIndex;
import de.rennevio.catalogsearch.api.ServiceFactory;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolScorer;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongComparator;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.util.DocIdSetBuilder;
import org.apache.lucene.util.NumericUtils;

public class PSolTopScoreDocCollector implements Collector, LeafCollector {

	/**
	 * Bounded buffer of the highest packed values, kept in descending unsigned order. Entries held
	 * when it grows are recorded in valueLoookup so that putAll can skip them.
	 */
	private static class SortedList {
		private final LongSet valueLoookup = new LongOpenHashSet();
		private long[] queue;
		private int size;
		private int index = 0;
		/**
		 * Start of the range sort() orders; after resize the earlier entries stay in place and
		 * only the new tail is sorted.
		 */
		private int currentStartPos = 0;
		private float minScore = Float.MAX_VALUE;
		private boolean sorted = false;

		private void sort() {
			if (!sorted) {
				// Higher score bits come first; for equal scores doc 1 (low word 0xFFFFFFFF)
				// precedes doc 2 (0xFFFFFFFE).
				LongArrays.stableSort(queue, currentStartPos, queue.length, (k1, k2) -> Long.compareUnsigned(k2, k1));
				sorted = true;
			}
		}

		public SortedList(int size) {
			this.size = size;
			this.queue = new long[size];
		}

		/**
		 * Only grows. Copies the old entries, remembers them for duplicate checks and marks the
		 * tail as unsorted.
		 */
		public void resize(int newSize) {
			if (newSize <= size) {
				return;
			}
			long[] q = new long[newSize];
			System.arraycopy(queue, 0, q, 0, queue.length);
			queue = q;
			for (int i = 0; i < size; i++) {
				valueLoookup.add(queue[i]);
			}
			currentStartPos = size;
			size = newSize;
			sorted = false;
		}

		public void putAll(final long[] values, int count) {
			// A count equal to the current capacity is taken as nothing new to add.
			if (count == size) {
				return;
			}
			resize(count);

			for (int i = 0; i < count; i++) {
				final long value = values[i];
				if (valueLoookup.contains(value)) {
					continue;
				}
				queue[index++] = value;
			}
			sort();
		}

		public void put(final long value) {
			if (valueLoookup.contains(value)) {
				return;
			}

			int scoreBits = (int) (value >> 32);
			float score = NumericUtils.sortableIntToFloat(scoreBits);
			// Until full, values are appended unsorted while the smallest score seen is tracked as
			// the entry threshold.
			if (index < size) {
				queue[index++] = value;
				if (score < minScore) {
					minScore = score;
				}
			} else if (score > minScore) {
				// When full, only a score above the threshold enters, and the array is sorted
				// first so the binary search can find its slot.
				sort();
				// add the new value according to its sortable bits
				int pos = LongArrays.binarySearch(queue, value, (k1, k2) -> Long.compareUnsigned(value, k1));

				if (pos < 0) {
					pos = -1 - pos;
				}
				// Shifting the tail right by one drops the lowest entry; a position at or past
				// capacity means the value ranks below every kept entry.
				if (pos < size) {
					if (pos < size - 1) {
						System.arraycopy(queue, pos, queue, pos + 1, size - pos - 1);
					}
					queue[pos] = value;
				}

				// The last slot now holds the lowest kept entry, which becomes the new threshold.
				scoreBits = (int) (queue[size - 1] >> 32);
				minScore = NumericUtils.sortableIntToFloat(scoreBits);
			}
		}

		/**
		 * Returns the backing array itself, sorted, with length equal to the capacity.
		 */
		public long[] getData() {
			sort();
			return queue;
		}
	}

	/**
	 * Flat list of packed hits. Depending on how it was first queried, later getTopDocs calls
	 * reuse the full sort or the bounded queue.
	 */
	private static class DocScoreContainer {
		LongArrayList docs = new LongArrayList();
		SortedList lastQueue = null;
		boolean sorted = false;
		private int searchCount = 1;

		public void add(int docId, float score) {
			int scoreBits = NumericUtils.floatToSortableInt(score);
			// Example: score 2.0 and doc 5 give a high word of floatToSortableInt(2.0) and a low
			// word of 0xFFFFFFFB.
			long val = ((long) scoreBits << 32) | (docId * -1 & 0xffffffffL);
			docs.add(val);
		}

		public void add(DocScoreContainer container) {
			docs.addAll(container.docs);
		}

		public long[] getTopDocs(int numHits) {
			
			if(docs.isEmpty()) {
				return new long[0];
			}
			// Example: asking for 10 with 5 hits collected gives numHits 5.
			if (numHits > docs.size()) {
				numHits = docs.size();
			}
			long[] topDocs;
			// Once fully sorted, every entry is copied, not just the first numHits.
			if (sorted) {
				topDocs = docs.elements();
				topDocs = Arrays.copyOfRange(topDocs, 0, docs.size());
			} else if (numHits > 1000 && lastQueue == null) {
				docs.sort((LongComparator) (k1, k2) -> Long.compareUnsigned(k2, k1));
				sorted = true;
				topDocs = docs.elements();
				topDocs = Arrays.copyOfRange(topDocs, 0, docs.size());
				
			} else {
				// Later calls feed the collected entries into the queue from the first call;
				// putAll grows it and skips entries it already holds.
				if (searchCount > 1) {
					lastQueue.putAll(docs.elements(), docs.size());
					sorted = false;
					topDocs = lastQueue.getData();
					if (topDocs.length > numHits) {
						topDocs = Arrays.copyOfRange(topDocs, 0, numHits);
					}
				} else {
					// First call: every entry passes through a queue of numHits capacity. The
					// counter is then raised so the next call takes the putAll path.
					SortedList queue;
					if (lastQueue != null) {
						lastQueue.resize(numHits);
						queue = lastQueue;
					} else {
						queue = new SortedList(numHits);
						lastQueue = queue;
					}
					final long[] array = docs.elements();
					final int size = docs.size();
					for (int i = 0; i < size; i++) {
						queue.put(array[i]);
					}
					topDocs = queue.getData();
					searchCount++;
				}
			}
			return topDocs;
		}
	}

	/**
	 * Gathers ids of child folders, under one parent path, that contain matching documents. The
	 * set is tied to the tree path index of the current catalog.
	 */
	class PathCollectorData {
		PathCollectorData(final String treepath) {
			childFolderFilter = treepath;
			// For the "cat" root, lookups stop once any child folder has been found.
			isCatRoot = treepath.equals("cat");
		}

		final private String childFolderFilter;
		private final boolean isCatRoot;
		private ITreePathIndex treePathIndex = null;
		private int parentPathId = -1;
		private IntSet childIds = null;

		void setTreePathIndex(final ITreePathIndex index) {
			if (index == treePathIndex) {
				// another segment of the same catalog: keep the child folders found so far
				return;
			}
			treePathIndex = index;
			if (treePathIndex != null) {
				childIds = new IntOpenHashSet();
				// A different index starts a fresh set, and the parent path id is resolved in that
				// index.
				parentPathId = treePathIndex.getPathId(childFolderFilter);
			}
		}

		/**
		 * docId is relative to the parent reader, as the tree path index expects.
		 */
		void findMatchingChildPath(final int docId) {
			if (null != treePathIndex) {
				if (!isCatRoot || childIds.isEmpty()) {
					treePathIndex.findMatchingChildPath(parentPathId, docId, childIds);
				}
			}
		}

		/**
		 * Adds the non-empty names of the gathered child ids to the given set.
		 */
		void collectFolderNames(final Set<String> collectedChilds) {

			if (null != childIds) {
				var iterator = childIds.iterator();
				while(iterator.hasNext()) {
					final int childId = iterator.nextInt();
					final String childName = treePathIndex.getName(childId);
					if (childName != null && !childName.isEmpty()) {
						collectedChilds.add(childName);
					}
				}
			}

		}
	}

	private int numHits = 0;
	private Scorable scorer;
	private int totalHits = 0;
	private int leafStartHits = 0;
	private int docBase = 0;
	/**
	 * Offset within the parent reader, used for doc path and tree path lookups; docBase yields the
	 * global ids stored in results.
	 */
	private int docBaseInParent = 0;
	/**
	 * Reset to 1 per segment when catalog data is looked up, then replaced by the reader boost or
	 * a matching catalog boost.
	 */
	private float scoreFactor = 1.0f;
	private boolean boostCatalogs = true;
	private final DocScoreContainer allDocs = new DocScoreContainer();
	private boolean collectProjects = false;

	private IDocIdIndex docIdIndex = null;
	private PSolScorer psolScorer = null;
	private PathCollectorData pathCollectorData = null;
	/**
	 * Set only through setCollectChildFolders; merge fills it from the child folders of other
	 * collectors.
	 */
	private Set<String> collectedChilds = null;

	/**
	 * Hits of one project path: packed entries, the best score and the smallest global doc id,
	 * used to rank projects.
	 */
	private static class ProjectData {
		LongList idList = new LongArrayList();
		float bestScore = -1;
		int minDocId = Integer.MAX_VALUE;
	}

	private static class ProjectMap extends HashMap<String, ProjectData> {

	}

	/**
	 * Project map of the catalog of the current segment, keyed by document path.
	 */
	private ProjectMap idsByProject = null;

	private final Map<String, ProjectMap> collectedProjects = new HashMap<>();

	/**
	 * Projects of all catalogs flattened and ranked on the first getTopProjects call, then reused.
	 */
	private List<ProjectData> flatPrjData = null;

	private final boolean collectFacets;

	private LeafReaderContext context;

	private final List<FacetsCollector.MatchingDocs> matchingDocs = new ArrayList<>();
	private DocIdSetBuilder docsBuilder;

	private final boolean checkInCommonField;

	private IntArrayList docsFoundInCommonField = null;

	public PSolTopScoreDocCollector(final int numHits, boolean collectFacets, final boolean checkInCommonField) {
		this.numHits = numHits;
		this.collectFacets = collectFacets;
		this.checkInCommonField = checkInCommonField;
	}

	public void setBoostCatalogs(boolean boost) {
		boostCatalogs = boost;
	}

	public void setCollectProjects(boolean collect) {
		collectProjects = collect;
	}

	public void setChildFolderFilter(final String parentPath) {
		if (parentPath != null) {
			this.pathCollectorData = new PathCollectorData(parentPath);
		}
	}

	public void setCollectChildFolders() {
		this.collectedChilds = new HashSet<>();
	}

	public int getTotalHits() {
		return totalHits;
	}

	public long[] getTopDocs() {
		return allDocs.getTopDocs(numHits);
	}

	public long[] getTopDocs(int num) {
		return allDocs.getTopDocs(num);
	}

	/**
	 * In project mode, returns one entry per project, namely the first one collected, which need
	 * not be the highest scored.
	 */
	public LongArrayList getDocsForProjectEvaluation() {
		if (collectProjects) {
			var docList = new LongArrayList();
			for (var mapByPath : collectedProjects.values()) {
				for (var prjData : mapByPath.values()) {
					if (!prjData.idList.isEmpty()) {
						docList.add(prjData.idList.getLong(0));
					}
				}
			}
			return docList;
		}
		// Otherwise returns the container's own list, so changes to it affect later getTopDocs
		// calls.
		return allDocs.docs;
	}

	/**
	 * A merged set takes precedence; otherwise the folders come from this collector's own path
	 * data, and null means neither is set.
	 */
	public List<String> getCollectedChilds() {
		if (collectedChilds != null) {
			return new ArrayList<>(collectedChilds);
		}

		if (this.pathCollectorData != null) {
			Set<String> result = new HashSet<>();
			this.pathCollectorData.collectFolderNames(result);
			return new ArrayList<>(result);
		}
		return null;
	}

	public void reserve(final int capacity) {
		allDocs.docs.ensureCapacity(capacity);
	}

	/**
	 * Adds another collector's results only if it has hits. Project groups of the same catalog and
	 * path are combined by taking the higher best score and the lower min doc id and joining the
	 * entry lists.
	 */
	public void merge(PSolTopScoreDocCollector collector) {

		int hits = collector.getTotalHits();

		if (hits > 0) {
			totalHits += hits;
			allDocs.add(collector.allDocs);
			if (collectProjects) {
				for (var catEntry : collector.collectedProjects.entrySet()) {
					var map = collectedProjects.get(catEntry.getKey());
					if (map != null) {

						var projectMap = catEntry.getValue();
						for (var entry : projectMap.entrySet()) {
							var prjData = map.computeIfAbsent(entry.getKey(), (k) -> new ProjectData());
							ProjectData newPrjData = entry.getValue();
							if (newPrjData.bestScore > prjData.bestScore) {
								prjData.bestScore = newPrjData.bestScore;
							}
							if (newPrjData.minDocId < prjData.minDocId) {
								prjData.minDocId = newPrjData.minDocId;
							}
							prjData.idList.addAll(newPrjData.idList);
						}
					} else {
						// A catalog not yet present takes over the other collector's map object.
						collectedProjects.put(catEntry.getKey(), catEntry.getValue());
					}
				}
			}

			if (collectFacets) {
				// Calling getMatchingDocs flushes the other collector's pending segment first.
				matchingDocs.addAll(collector.getMatchingDocs());
			}
			if (null != collector.pathCollectorData) {
				if (null != collectedChilds) {
					collector.pathCollectorData.collectFolderNames(collectedChilds);
				}
			}
			if (null != collector.docsFoundInCommonField) {
				if (null == docsFoundInCommonField) {
					docsFoundInCommonField = new IntArrayList();
				}
				docsFoundInCommonField.addAll(collector.docsFoundInCommonField);
			}
		}
	}

	/**
	 * Flushes the doc set of the last segment, which getLeafCollector only does when the next
	 * segment starts. Call it after the search.
	 */
	public List<FacetsCollector.MatchingDocs> getMatchingDocs() {
		if (docsBuilder != null) {
			matchingDocs.add(new FacetsCollector.MatchingDocs(context, docsBuilder.build(), totalHits - leafStartHits, null));
			docsBuilder = null;
			context = null;
		}
		return matchingDocs;
	}

	public IntArrayList getDocsFoundInCommonField() {
		return this.docsFoundInCommonField;
	}

	public record TopProjects(int totalHits, long[] scoreDocs, int projectCount) {
	}

	/**
	 * Ranks projects by best score descending, breaking ties by lower min doc id. It then joins
	 * all entries of the first top projects and sorts the entries from offset onward.
	 */
	public TopProjects getTopProjects(int top, int offset, boolean countProjects, Set<String> countedProjects) {
		if (flatPrjData == null) {
			flatPrjData = new ArrayList<>();
			for (ProjectMap item : collectedProjects.values()) {
				flatPrjData.addAll(item.values());
			}
			flatPrjData.sort((p1, p2) -> {
				if (p2.bestScore == p1.bestScore) {
					return Integer.compare(p1.minDocId, p2.minDocId);
				}
				return Float.compare(p2.bestScore, p1.bestScore);
			});
		}
		var docs = new LongArrayList();
		for (int i = 0; i < top && i < flatPrjData.size(); i++) {
			var data = flatPrjData.get(i);
			docs.addAll(data.idList);
		}
		long[] docsArray = docs.toLongArray();
		// Entries before offset keep their collected order.
		LongArrays.stableSort(docsArray, offset, docsArray.length, (d1, d2) -> Long.compareUnsigned(d2, d1));
		int projectCount = 0;
		if (countProjects) {
			if (countedProjects != null) {
				for (ProjectMap item : collectedProjects.values()) {
					for (String path : item.keySet()) {
						// Counts only paths new to the shared set, so a path that also appears in
						// another catalog or an earlier call is counted once; without the set
						// every project of every catalog is counted.
						if (countedProjects.add(path)) {
							projectCount++;
						}
					}
				}
			} else {
				for (ProjectMap item : collectedProjects.values()) {
					projectCount += item.size();
				}
			}
		}
		return new TopProjects(totalHits, docsArray, projectCount);
	}

	/**
	 * Called once per segment. It closes the facet doc set of the previous segment and sets the
	 * doc bases. It also looks up catalog data for the parent reader, which supplies the score
	 * factor, the project map and the tree path index.
	 */
	@Override
	public LeafCollector getLeafCollector(LeafReaderContext context) {
		this.docBase = context.docBase;
		this.docBaseInParent = context.docBaseInParent;
		if (collectFacets) {
			if (docsBuilder != null) {
				matchingDocs.add(new FacetsCollector.MatchingDocs(this.context, docsBuilder.build(), totalHits - leafStartHits, null));
			}
			docsBuilder = new DocIdSetBuilder(context.reader().maxDoc());
			leafStartHits = totalHits;
			this.context = context;
		}
		if (boostCatalogs || collectProjects || (this.pathCollectorData != null)) {
			// If no reader data is found, the factor stays 1 and catalog features are not updated
			// for this segment.
			scoreFactor = 1;
			var boosts = FieldDefinitions.catalogBoost;
			IndexReader reader = context.parent.reader();
			IIndexManager indexManager = ServiceFactory.getIndexManager();
			IIndexManager.IIndexReaderData readerData = indexManager.findReaderData(reader);
			if (readerData != null) {
				scoreFactor = readerData.getBoost();
				if (collectProjects) {
					docIdIndex = readerData.getDocIdIndex();
					idsByProject = collectedProjects.computeIfAbsent(readerData.getCatalogName(), (k) -> new ProjectMap());
				}
				if (pathCollectorData != null) {
					pathCollectorData.setTreePathIndex(readerData.getTreePathIndex());
				}
				// Without catalog boosting, the reader boost from readerData is kept as the
				// factor.
				if (!boostCatalogs || boosts == null || boosts.length == 0) {
					return this;
				}
				// The first matching entry, by prefix or exact catalog name, overrides the reader
				// boost.
				for (var boost : boosts) {
					if (boost != null) {
						boolean catalogMatches;
						if (boost.byPrefix) {
							catalogMatches = readerData.getCatalogName().startsWith(boost.catalog);
						} else {
							catalogMatches = readerData.getCatalogName().equals(boost.catalog);
						}
						if (catalogMatches) {
							scoreFactor = boost.boost;
							break;
						}
					}
				}
			}
		}
		return this;
	}

	/**
	 * COMPLETE because collect reads the score of every hit.
	 */
	@Override
	public ScoreMode scoreMode() {
		return ScoreMode.COMPLETE;
	}

	/**
	 * With common-field checking on, searches the scorer tree for a PSolScorer and creates the
	 * result list once one is found. On IOException the scorer stays unset, so this scorer's hits
	 * are not tracked.
	 */
	@Override
	public void setScorer(Scorable scorer) {
		this.scorer = scorer;
		if (checkInCommonField) {
			psolScorer = null;
			try {
				if (findAndSetPSolScorer(scorer) && this.docsFoundInCommonField == null) {
					this.docsFoundInCommonField = new IntArrayList();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Depth-first search through the scorer's children, stopping at the first PSolScorer.
	 */
	private boolean findAndSetPSolScorer(Scorable scorer) throws IOException {
		if (scorer == null) {
			return false;
		}
		if (scorer instanceof PSolScorer) {
			psolScorer = (PSolScorer) scorer;
			return true;
		}
		var childs = scorer.getChildren();
		for (var child : childs) {
			if (findAndSetPSolScorer(child.child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records one hit: the scaled score goes into a project group or the flat list, and facets,
	 * child folders and the hit count are updated.
	 */
	@Override
	public void collect(int doc) throws IOException {
		float score = scorer.score();
		if (psolScorer != null && psolScorer.foundInCommonField()) {
			this.docsFoundInCommonField.add(doc + docBase);
		}
		score *= scoreFactor;

		if (collectProjects) {
			if (docIdIndex != null) {
				// Groups by the document's path from the catalog's doc id index, using the
				// parent-relative id.
				String path = docIdIndex.getDocPath(doc + docBaseInParent);
				int globalDoc = doc + docBase;
				var prjData = idsByProject.computeIfAbsent(path, (k) -> new ProjectData());
				int scoreBits = NumericUtils.floatToSortableInt(score);
				long val = ((long) scoreBits << 32) | (globalDoc * -1 & 0xffffffffL);
				prjData.idList.add(val);
				if (score > prjData.bestScore) {
					prjData.bestScore = score;
				}
				if (globalDoc < prjData.minDocId) {
					prjData.minDocId = globalDoc;
				}
			}
		} else {
			allDocs.add(doc + docBase, score);
		}

		if (collectFacets) {
			// The facet builder takes the segment-relative id, matching the context saved for this
			// segment.
			docsBuilder.grow(1).add(doc);
		}
		if (pathCollectorData != null) {
			pathCollectorData.findMatchingChildPath(doc + docBaseInParent);
		}
		// Counts every hit, including one not stored because no doc id index was found.
		totalHits++;
	}
}
