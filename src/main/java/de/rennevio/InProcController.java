/*
 * Gives outside callers a flat API built on plain strings and byte arrays over the search service
 * and index manager from ServiceFactory. Each query method decodes a JSON or binary request, hands
 * it to the search service, and encodes the result as JSON text or bytes, returning null or an
 * empty string when there is nothing to send. Index building works in sessions. An open call
 * creates an IndexGenerator, SpellIndexer or RelatedIndexer and stores it under an id from one
 * shared counter. Later add, remove and close calls find it by that id. Each of the three session
 * maps is guarded by synchronizing on the map itself, and a session must be opened before data
 * calls and closed to release it.
 */
package de.rennevio;

import de.rennevio.catalogsearch.CADENAS;
import de.rennevio.catalogsearch.HighlightingRequest;
import de.rennevio.catalogsearch.api.IFacetsResult;
import de.rennevio.catalogsearch.api.IIndexLoadRequest;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ISearchRequest;
import de.rennevio.catalogsearch.api.ISearchResult;
import de.rennevio.catalogsearch.api.ISearchServiceApi;
import de.rennevio.catalogsearch.api.ServiceFactory;
import de.rennevio.catalogsearch.api.impl.FacetsRequestImpl;
import de.rennevio.catalogsearch.api.impl.SearchRequestImpl;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.index.ExplanationData;
import de.rennevio.catalogsearch.lucene.index.FieldInfoData;
import de.rennevio.catalogsearch.lucene.index.MergeIndexData;
import de.rennevio.catalogsearch.lucene.index.OpenIndexRequest;
import de.rennevio.catalogsearch.lucene.index.ProjectInfoData;
import de.rennevio.catalogsearch.lucene.index.RemoveDataRequest;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ProjectData;
import de.rennevio.catalogsearch.lucene.io.DocIdIndexBuilder;
import de.rennevio.catalogsearch.lucene.io.TreePathIndexBuilder;
import de.rennevio.catalogsearch.lucene.related.OpenRelatedIndexRequest;
import de.rennevio.catalogsearch.lucene.related.RelatedDataRequest;
import de.rennevio.catalogsearch.lucene.related.RelatedIndexer;
import de.rennevio.catalogsearch.lucene.related.RelatedWord;
import de.rennevio.catalogsearch.lucene.related.RelatedWordsRequest;
import de.rennevio.catalogsearch.lucene.spell.OpenSpellIndexRequest;
import de.rennevio.catalogsearch.lucene.spell.SpellCheckRequest;
import de.rennevio.catalogsearch.lucene.spell.SpellDataRequest;
import de.rennevio.catalogsearch.lucene.spell.SpellIndexer;
import de.rennevio.catalogsearch.lucene.util.BinarySerialization;
import de.rennevio.catalogsearch.lucene.util.IndexAnalyzer;
import de.rennevio.catalogsearch.lucene.util.JsonSerialization;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PGenericPair;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;
import org.json.JSONObject;

public class InProcController {
	/**
	 * One counter serves all three session kinds, so an id is unique across index, spell and
	 * related sessions. Because incrementAndGet is used, the first id is 1, which keeps -1 free as
	 * the failure value of the open calls.
	 */
	private final AtomicInteger   _indexerId = new AtomicInteger(0);
	/**
	 * HashMap is not thread safe, so every access to this map is wrapped in synchronized on the
	 * map itself.
	 */
	private final Map<Integer, IndexGenerator> _activeIndexGenerators = new HashMap<Integer, IndexGenerator>();
	/**
	 * Spell and related sessions are kept in TreeMaps ordered by id, with the same per-map locking
	 * as the index sessions.
	 */
	private final Map<Integer, SpellIndexer>   _activeSpellGenerators = new TreeMap<Integer, SpellIndexer>();
	private final Map<Integer, RelatedIndexer> _activeRelatedGenerators = new TreeMap<Integer, RelatedIndexer>();

	InProcController(String cadenasData, String cadenasIndex) {
		// Sets up the static catalog environment once per controller, before any search or index
		// call can run.
		CADENAS.initFromCadenasData(cadenasData, cadenasIndex);
		// Raises Lucene's global boolean clause limit to 1024*1024*1024 = 1073741824, so queries
		// that expand into very many terms are not rejected. The setting is static and affects
		// every searcher in the JVM.
		IndexSearcher.setMaxClauseCount(1024*1024*1024);
	}
	
	public int loadSearchIndex(String requestAsJson) throws Exception {
		JSONObject    jRequest = new JSONObject(requestAsJson);
		List<IIndexLoadRequest> loadRequest = JsonSerialization.indexLoadRequestFromJson(jRequest);
		ServiceFactory.getIndexManager().loadIndex(loadRequest);
		// Always returns 1 once loading completes; parse or load failures show up only as thrown
		// exceptions.
		return 1;
	} 

	public byte[] executeSearchQuery(String requestAsJson) throws Exception {
		// Taken before the JSON is parsed and passed to whichever serializer runs, so any elapsed
		// time derived from it covers request decoding as well.
		long       start    = System.nanoTime();
		JSONObject jRequest = new JSONObject(requestAsJson);
		ISearchRequest req = JsonSerialization.fromJson(jRequest);

		IIndexManager indexManager = ServiceFactory.getIndexManager();
		ISearchResult result = ServiceFactory.getSearchService().executeSearch(req, indexManager);
		if (result != null) {
			// The request itself picks the reply format: the binary encoding, or the JSON text
			// converted to UTF-8 bytes.
			if (req.binaryResponse()) {
				return BinarySerialization.serialize(result, start);
			}
			else {
				String json = JsonSerialization.toJson(result, start).toString();
				return json.getBytes(StandardCharsets.UTF_8);
			}
		}
		else {
			// A null search result is passed through as null rather than as an empty payload.
			return null;
		}
	}
	
	public byte[] executeFacetsQuery(byte[] request) throws Exception {
		// Unlike search queries, facets requests and replies are binary only.
		FacetsRequestImpl facetsRequest = FacetsRequestImpl.fromBinary(request); 

		IIndexManager indexManager = ServiceFactory.getIndexManager();
		IFacetsResult result = ServiceFactory.getSearchService().retrieveFacets(facetsRequest, indexManager);
		if (result != null) {
			return BinarySerialization.serialize(result);
		}
		else {
			return null;
		}
	}
	
	public void releaseSearch(int searchId) {
		// Any exception from the release is swallowed, so the caller never sees a failure from
		// this call.
		try {
			ServiceFactory.getSearchService().releaseSearch(searchId);
		} catch (@SuppressWarnings("unused") Exception e) {
		}
	}
	
	public byte[] estimateResultCount(String requestAsJson) throws Exception {
		JSONObject    jRequest = new JSONObject(requestAsJson);
		ISearchRequest req = JsonSerialization.fromJson(jRequest);

		IIndexManager indexManager = ServiceFactory.getIndexManager();
		ISearchServiceApi.CountingResult estimationResult = ServiceFactory.getSearchService().estimateResultCount(req, indexManager);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		var stream = new PDataStream(outStream);
		// The reply is the total hit count, then the number of catalogs, then each catalog. A null
		// estimate is written as two zero values, so readers parse both cases the same way. For
		// example, 42 hits in catalogs c1 and c2 gives 42, 2, c1, c2.
		if (estimationResult == null) {
			// Write zeros to the stream
			stream.write(0);
			stream.write(0);
		}
		else {
			stream.write(estimationResult.totalHitCount());
			stream.write(estimationResult.usedCatalogs().size());
			for (var catalog : estimationResult.usedCatalogs()) {
				stream.write(catalog);
			}
		}
		return outStream.toByteArray();
	}
	
	public String executeHighlightRequest(byte[] binRequest) throws Exception {
		HighlightingRequest request = HighlightingRequest.fromBinary(binRequest);
		// Missing or empty fragments return an empty string without touching the index.
		if (request.fragments == null || request.fragments.isEmpty()) {
			return "";
		}
		else {
			IIndexManager indexManager = ServiceFactory.getIndexManager();
			PGenericPair<List<String>, Boolean> response = ServiceFactory.getSearchService().executeHighlighting(request, indexManager);
			// The highlights are accepted only when there is exactly one per requested fragment.
			// If, for example, 2 results come back for 3 fragments, the method returns an empty
			// string, so callers never receive misaligned highlights.
			if (response != null && response.first.size() == request.fragments.size()) {
				return JsonSerialization.highlightingResponseToJson(response).toString();
			}
			else {
				return "";
			}
		}
	}

	public String executeSpellCheckRequest(String requestAsJson) throws Exception {
		JSONObject    jRequest = new JSONObject(requestAsJson);
		SpellCheckRequest request = SpellCheckRequest.fromJson(jRequest);
		try {
			IIndexManager indexManager = ServiceFactory.getIndexManager();
			String[] result = ServiceFactory.getSearchService().executeSpellCheck(request, indexManager);
			// A null result becomes an empty string, not an empty JSON array, so callers must
			// treat an empty string as meaning no suggestions.
			if (result == null) {
				return "";
			}
			else {
				return JsonSerialization.stringArrayToJson(result).toString();
			}
		}
		catch (Exception e) {
			throw e;
		}
	}

	public String executeRelatedWordsRequest(String requestAsJson) throws Exception {
		JSONObject    jRequest = new JSONObject(requestAsJson);
		RelatedWordsRequest request = RelatedWordsRequest.fromJson(jRequest);
		try {
			IIndexManager indexManager = ServiceFactory.getIndexManager();
			List<RelatedWord> result = ServiceFactory.getSearchService().executeRelatedWordSearch(request, indexManager);
			// Same convention as the spell check: a null result gives an empty string instead of a
			// JSON list.
			if (result == null) {
				return "";
			}
			else {
				return RelatedWord.serializeList(result).toString();
			}
		}
		catch (Exception e) {
			throw e;
		}
	}

	public byte[] getFieldInfos(String path, String type, int[] documentIds) {
		FieldDefinitions.IndexType indexType = FieldDefinitions.IndexType.fromString(type);
		// A type string that fromString does not map falls back to the LinkDb index type.
		if (indexType == null) indexType = FieldDefinitions.IndexType.LinkDb;
		
		try {
			// Create an analyzer for the given index
			IIndexManager indexManager = ServiceFactory.getIndexManager();
			IndexReader   reader       = indexManager.getIndexReader(indexType, path);
			// A missing reader, no document ids, no field info, or any exception all lead to null.
			if (reader == null) return null;
			
			IndexAnalyzer  analyzer    = new IndexAnalyzer(reader);
			if (documentIds == null || documentIds.length == 0) return null;
			
			// Sorts the caller's array in place, so the caller sees its ids reordered and the
			// analyzer receives them in ascending order.
			Arrays.sort(documentIds);
			FieldInfoData  infoData    = analyzer.retrieveFieldInfos(documentIds);
			if (infoData == null) return null;
			return infoData.toBinary();
		} catch (@SuppressWarnings("unused") Exception e) {
			return null;
		}
	}
	
	public String getProjectInfos(String path, String type) {
		FieldDefinitions.IndexType indexType = FieldDefinitions.IndexType.fromString(type);
		// Uses the same type fallback and reader lookup as getFieldInfos, but a missing reader or
		// any failure returns an empty string instead of null.
		if (indexType == null) indexType = FieldDefinitions.IndexType.LinkDb;
		
		try {
			// Create an analyzer for the given index
			IIndexManager indexManager = ServiceFactory.getIndexManager();
			IndexReader   reader       = indexManager.getIndexReader(indexType, path);
			if (reader == null) return "";
			
			IndexAnalyzer        analyzer     = new IndexAnalyzer(reader);
			List<ProjectInfoData> projectInfos = analyzer.retrieveProjectInfos();
			return JsonSerialization.toJson(projectInfos).toString();
		} catch (@SuppressWarnings("unused") Exception e) {
			return "";
		}
	}
	
	public byte[] explainSearchResults(String requestAsJson) {
		JSONObject    jRequest   = new JSONObject(requestAsJson);
		// Parsing happens outside the try, so malformed JSON propagates as an exception. Any
		// exception while explaining or serializing returns null instead.
		ISearchRequest req = JsonSerialization.fromJson(jRequest);
		
		try {
			IIndexManager indexManager = ServiceFactory.getIndexManager();
			ExplanationData explanation = ServiceFactory.getSearchService().explainSearchResults(req, indexManager);
			return explanation.toBinary();
		} catch (@SuppressWarnings("unused") Exception e) {
			return null;
		}
	}

	public int checkHealth(String searchWord) throws Exception	{
		try {
			IIndexManager indexManager = ServiceFactory.getIndexManager();
			// Health is checked with a real probe search: one path filter over every loaded
			// Fulltext catalog, with document search off and English only. The result is
			// discarded, so success means only that the search ran without throwing. With no
			// Fulltext catalog loaded, it reports healthy without searching.
			var           catalogList  = indexManager.getAllLoadedCatalogsByType(FieldDefinitions.IndexType.Fulltext);
			if (!catalogList.isEmpty()) {
				SearchRequestImpl req = new SearchRequestImpl();
				req.pathFilters.add(new ISearchRequest.PathFilter(new ArrayList<>(catalogList), null, null, null));
				req.query = searchWord;
				req.searchDocuments = false;
				req.languageList.add("english");
				ServiceFactory.getSearchService().executeSearch(req, indexManager);
			}
			return 1;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public int openIndexGenerator(String requestAsJson) throws Exception {
		JSONObject       jRequest  = new JSONObject(requestAsJson);
		OpenIndexRequest request   = OpenIndexRequest.fromJson(jRequest);
		// The id is taken before the generator is built; if the constructor throws, that id is
		// used up and never registered.
		int        generatorId   = _indexerId.incrementAndGet();
		
		IndexGenerator   generator = null;
		// openMode is an Optional; when the request leaves it empty, the index is opened with
		// CREATE.
		IndexWriterConfig.OpenMode openMode = request.openMode.orElse(IndexWriterConfig.OpenMode.CREATE);
		generator = new IndexGenerator(request, openMode);
		
		synchronized (_activeIndexGenerators) {
			_activeIndexGenerators.put(generatorId, generator);
		}
		return generatorId;
	}

	public boolean closeIndexGenerator(int generatorId) {
		IndexGenerator generator = null;
		synchronized (_activeIndexGenerators) {
			// Lookup and removal happen under one lock, so only one of several concurrent closes
			// can get the generator. The close itself runs outside the lock. Returns false for an
			// unknown id or a failed close.
			generator = _activeIndexGenerators.get(generatorId);
			_activeIndexGenerators.remove(generatorId);
		}
		if (generator != null) {
			return generator.close();
		}
		else {
			return false;
		}
	}

	public boolean addProjectData(int generatorId, byte[] data) throws Exception {
		IndexGenerator generator = null;
		// Only the lookup is locked; the indexing work runs outside the lock.
		synchronized (_activeIndexGenerators) {
			generator = _activeIndexGenerators.get(generatorId);
		}
		if (generator != null) {
			ByteBuffer buffer  = ByteBuffer.wrap(data);
			// The bytes are read as a FlatBuffers ProjectData table directly over the wrapped
			// array.
			ProjectData prjData = ProjectData.getRootAsProjectData(buffer);
			generator.addProject(prjData);
			return true;
		}
		else {
			return false;
		}
	}

	public int removeData(int generatorId, String data) throws Exception {
		IndexGenerator generator = null;
		synchronized (_activeIndexGenerators) {
			generator = _activeIndexGenerators.get(generatorId);
		}
		// Returns the document count reported after the removals, or -1 when the id is unknown.
		if (generator != null) {
			JSONArray arr = new JSONArray(data);
			RemoveDataRequest removeRequest = JsonSerialization.removeDataRequestFromJson(arr);
			return generator.removeData(removeRequest);
		}
		else {
			return -1;
		}
	}
	
	public boolean mergeIndex(String data) throws Exception {
		JSONObject     json         = new JSONObject(data);
		MergeIndexData mergeRequest = JsonSerialization.mergeRequestFromJson(json);
		// A missing or empty target path is rejected before anything is opened.
		if ((mergeRequest.indexPath == null) || (mergeRequest.indexPath.isEmpty())) return false;

		// Try merging indexes
		FSDirectory targetDir = FSDirectory.open(Paths.get(mergeRequest.indexPath));
		// OpenMode.CREATE makes the target an empty new index, replacing any index at that path,
		// before the Fulltext indexes are added.
		IndexWriter writer = new IndexWriter(targetDir, 
				new IndexWriterConfig(null)
					.setOpenMode(IndexWriterConfig.OpenMode.CREATE));
		
		IIndexManager         indexManager = ServiceFactory.getIndexManager();
		// Only DirectoryReaders with a non-null directory contribute; other reader kinds are
		// skipped.
		Collection<IndexReader> readers      = indexManager.getReadersByType(FieldDefinitions.IndexType.Fulltext);
		if (readers != null) {
			List<Directory> directorList = new ArrayList<Directory>();
			for (var reader : readers) {
				if (reader instanceof DirectoryReader) {
					DirectoryReader dirReader = (DirectoryReader) reader;
					var directory = dirReader.directory();
					if (directory != null) directorList.add(directory);
				}
			}
			if (!directorList.isEmpty()) {
				// Add all indexes to the writer
				Directory[] dirArray = directorList.toArray(new Directory[0]);
				try {
					writer.addIndexes(dirArray);
					// forceMerge(1) collapses the combined segments into a single segment.
					writer.forceMerge(1);
				} catch (Exception e) {
					// release the writer and its lock without committing
					writer.rollback();
					targetDir.close();
					throw e;
				}
				// Closing commits the merge, which the merged index needs before
				// DirectoryReader.open below can read it.
				writer.close();
				// the merged documents have new ids: build the doc id and tree path index files from those of the catalog
				Path catalogPath = ((FSDirectory) dirArray[0]).getDirectory();
				try (IndexReader mergedReader = DirectoryReader.open(targetDir)) {
					new DocIdIndexBuilder(false, catalogPath.resolve("docids.idx").toString())
						.buildIndex(mergedReader, Paths.get(mergeRequest.indexPath, "docids.idx").toString());
					TreePathIndexBuilder treePathIndex = new TreePathIndexBuilder();
					treePathIndex.readTreepathIndex(catalogPath.resolve("treepath.idx").toString());
					treePathIndex.buildIndex(mergedReader, Paths.get(mergeRequest.indexPath, "treepath.idx").toString());
				}
				// The target directory is closed on success as well; the reader has already been
				// closed by try-with-resources.
				targetDir.close();
				return true;
			}
		}
		// Nothing to merge: release the writer and its lock without committing
		writer.rollback();
		targetDir.close();
		return false;
	}
	
	// Creates a spell indexer 
	public int openSpellIndexGenerator(String requestAsJson)  {
		JSONObject         jRequest  = new JSONObject(requestAsJson);
		OpenSpellIndexRequest request   = OpenSpellIndexRequest.fromJson(jRequest);
		// As with index sessions, the id is taken first, so a failed construction uses up an id
		// and returns -1.
		int        generatorId   = _indexerId.incrementAndGet();
		
		SpellIndexer   generator = null;
		try {
			// Unlike openIndexGenerator, openMode is passed on as it comes from the request, with
			// no default.
			generator = new SpellIndexer(request.indexPath, request.openMode);
		} catch (@SuppressWarnings("unused") Exception e) {
			return -1;
		}
		
		synchronized (_activeSpellGenerators) {
			_activeSpellGenerators.put(generatorId, generator);
		}
		return generatorId;
	}

	// Closes a spell indexer
	// Any open indexer is closed and the ID is released
	// After executing this call the ID is invalid
	public boolean closeSpellIndexGenerator(int generatorId) throws Exception {
		SpellIndexer generator = null;
		synchronized (_activeSpellGenerators) {
			generator = _activeSpellGenerators.get(generatorId);
			// Removal happens under the lock, and the close runs outside it, so a second close of
			// the same id returns false.
			_activeSpellGenerators.remove(generatorId);
		}
		if (generator != null) {
			generator.close();
			return true;
		}
		else {
			return false;
		}
	}

	// Adds the given set of words to the index of the given spell indexer
	public boolean addSpellWords(int generatorId, byte[] data) throws Exception {
		SpellIndexer generator = null;
		synchronized (_activeSpellGenerators) {
			generator = _activeSpellGenerators.get(generatorId);
		}
		if (generator != null) {
			// Each payload carries one language and its list of words, added as one batch.
			var request = SpellDataRequest.fromBinary(data);
			generator.addWords(request.language, request.words);
			return true;
		}
		else {
			return false;
		}
	}
	
	// Creates a related word indexer 
	public int openRelatedIndexGenerator(String requestAsJson)  {
		JSONObject            jRequest  = new JSONObject(requestAsJson);
		OpenRelatedIndexRequest request   = OpenRelatedIndexRequest.fromJson(jRequest);
		// Follows the spell session pattern: the id is taken first, and -1 is returned if the
		// indexer cannot be created.
		int        generatorId   = _indexerId.incrementAndGet();
		
		RelatedIndexer   generator = null;
		try {
			generator = new RelatedIndexer(request.indexPath, request.openMode);
		} catch (@SuppressWarnings("unused") Exception e) {
			return -1;
		}
		
		synchronized (_activeRelatedGenerators) {
			_activeRelatedGenerators.put(generatorId, generator);
		}
		return generatorId;
	}

	// Closes a related word indexer
	// Any open indexer is closed and the ID is released
	// After executing this call the ID is invalid
	public boolean closeRelatedIndexGenerator(int generatorId) throws Exception {
		RelatedIndexer generator = null;
		synchronized (_activeRelatedGenerators) {
			generator = _activeRelatedGenerators.get(generatorId);
			// Mirrors closeSpellIndexGenerator: it removes the session under the lock and closes
			// it outside.
			_activeRelatedGenerators.remove(generatorId);
		}
		if (generator != null) {
			generator.close();
			return true;
		}
		else {
			return false;
		}
	}

	// Adds the given set of words to the index of the given related word indexer
	public boolean addRelatedWords(int generatorId, byte[] data) throws Exception {
		RelatedIndexer generator = null;
		synchronized (_activeRelatedGenerators) {
			generator = _activeRelatedGenerators.get(generatorId);
		}
		if (generator != null) {
			// Each payload carries one language and its word list, added as one batch.
			var request = RelatedDataRequest.fromBinary(data);
			generator.addWords(request.language, request.words);
			return true;
		}
		else {
			return false;
		}
	}
}
