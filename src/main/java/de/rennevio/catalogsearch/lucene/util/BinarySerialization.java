/*
 * Encodes search and facet results into a binary layout with PDataStream, for a reader that takes
 * the fields back in the same fixed order. A search result starts with a version and header
 * fields, followed by a deduplicated string table for catalogs and paths. Next come the items,
 * which refer to that table by index. Filters, child folder filters and errors follow, and
 * trailing timing and search data close the result. Facet results use a shorter layout without the
 * version header.
 */
package de.rennevio.catalogsearch.lucene.util;

import de.rennevio.catalogsearch.api.IFacetsResult;
import de.rennevio.catalogsearch.api.ISearchResult;
import de.rennevio.catalogsearch.api.ISearchResultError;
import de.rennevio.catalogsearch.api.ISearchResultFilter;
import de.rennevio.catalogsearch.api.ISearchResultFilterValue;
import de.rennevio.catalogsearch.api.ISearchResultItem;
import de.rennevio.catalogsearch.api.ISearchResultItem.DocumentInfo;
import de.rennevio.util.PDataStream;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class BinarySerialization {

	/**
	 * The version is written first so the reader can tell which field order follows.
	 */
	private static final int SEARCH_RESULT_VERSION = 12;

	public static byte[] serialize(ISearchResult result, long startTime) throws IOException {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		PDataStream stream = new PDataStream(outStream);
		stream.write(SEARCH_RESULT_VERSION);
		stream.write(0);
		stream.write(result.getTotalHitCount());
		stream.write(result.getProjectCount());
		stream.write(result.getCommonDirectory());

		Object2IntMap<String> stringTable = new Object2IntOpenHashMap<>();

		for (ISearchResultItem item : result.getItems()) {
			// Each new string gets the map size before insertion as its index, so items (catA, p1)
			// and (catA, p2) yield catA=0, p1=1, p2=2; a catalog equal to some path shares that
			// path's index.
			stringTable.computeIntIfAbsent(item.getCatalog(), k -> stringTable.size());
			stringTable.computeIntIfAbsent(item.getPath(), k -> stringTable.size());
		}

		stream.write(stringTable.size());
		// Entries come out in hash order, not index order, so each string is written after its
		// index, and the reader must place it by that index.
		for (Iterator<Object2IntMap.Entry<String>> iterator = stringTable.object2IntEntrySet().iterator(); iterator.hasNext();) {
			Object2IntMap.Entry<String> item = iterator.next();
			stream.write(item.getIntValue());
			stream.write(item.getKey());
		}

		stream.write(result.getItems().size());
		for(ISearchResultItem item : result.getItems()) {
			stream.write(item.getScore());
			stream.write(item.getExplanation());
			stream.write(stringTable.getInt(item.getCatalog()));
			stream.write(stringTable.getInt(item.getPath()));
			stream.write(item.getLineId());
			stream.write(item.getLineSubId());
			stream.write(item.getVarset());
			stream.write(item.hidesOriginalLine());

			List<DocumentInfo> docInfos = item.getDocumentInfos();
			// A null list and an empty list are both written as a count of zero, so the reader
			// cannot tell them apart.
			if (docInfos == null || docInfos.isEmpty()) {
				stream.write(0);
			} else {
				stream.write(docInfos.size());
				for(DocumentInfo docInfo : docInfos) {
					stream.write(docInfo.columnName);
					stream.write(docInfo.documentPath);
					stream.write(docInfo.basePath);
					stream.write(docInfo.documentRelPath);
					if (docInfo.fragments != null && docInfo.fragments.length > 0) {
						stream.write(docInfo.fragments.length);
						for (String fragment : docInfo.fragments) {
							stream.write(fragment);
						}
					} else {
						stream.write(0);
					}
				}
			}
		}

		serializeFilters(stream, result.getFilters());
		serializeChildFolderFilters(stream, result.getChildFolderFilter());

		// Only the error list itself may be null; each error's argument and data arrays are read
		// for their length, so they must be non-null.
		if (result.getErrors() == null) {
			stream.write(0);
		} else {
			stream.write(result.getErrors().size());
			for(ISearchResultError error : result.getErrors()) {
				stream.write(error.getID());
				stream.write(error.getNo());
				stream.write(error.getArguments().length);
				for(String arg : error.getArguments()) {
					stream.write(arg);
				}
				stream.write(error.getData().length);
				for(String data : error.getData()) {
					stream.write(data);
				}
			}
		}

		// The elapsed time is in nanoseconds and is meaningful only if startTime came from
		// System.nanoTime.
		long elapsed = System.nanoTime() - startTime;
		stream.write(elapsed);
		stream.write(result.getSearchId());
		stream.write(result.getMoreVarFacetsAvailable());
		return outStream.toByteArray();
	}

	public static byte[] serialize(IFacetsResult result) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		PDataStream stream = new PDataStream(outStream);

		// Filters come first here, before the more-facets flag and the common directory, unlike in
		// the search-result layout.
		serializeFilters(stream, result.getFilters());
		stream.write(result.getMoreVarFacetsAvailable());
		stream.write(result.getCommonDirectory());

		return outStream.toByteArray();
	}
	

	/**
	 * Each filter writes its name, match count, three flags and its values; the second flag is
	 * true only for value lists without min/max. The filter list and each value list must be
	 * non-null.
	 */
	private static void serializeFilters(PDataStream stream, List<ISearchResultFilter> filters) throws IOException {

		stream.write(filters.size());
		for(ISearchResultFilter filter : filters) {
			stream.write(filter.getName());
			stream.write(filter.getMatchCount());
			stream.write(filter.isRangeFilter());
			stream.write(filter.useValueList() && !filter.useMinMax());
			stream.write(filter.isErp());
			List<ISearchResultFilterValue> values = filter.getValues();
			stream.write(values.size());
			for(ISearchResultFilterValue value : values) {
				stream.write(value.getValue());
				stream.write(value.getMatchCount());
			}
		}
	}
	
	private static void serializeChildFolderFilters(PDataStream stream, List<String> childFilters) throws IOException {

		// A null list is written as an empty one.
		if (childFilters == null) {
			stream.write(0);
		} else {
			stream.write(childFilters.size());
			for (String filter : childFilters) {
				stream.write(filter);
			}
		}
	}
}
