/*
 * Loads a semicolon-separated mapping file once and answers lookups from class ids to numbered
 * virtual facets. The private constructor, reached only through the synchronized getInstance,
 * fills four maps: facet name to id, id back to name, class-id prefix to mapping items, and facet
 * name to its class ids. getVirtualFacet walks a hyphenated value from its longest to its shortest
 * prefix, and the other getters read the maps directly.
 */
package de.rennevio.catalogsearch.lucene.index;

import de.rennevio.util.PFile;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VirtualFacetMapper {
	
    /**
     * Equal items always share a prefix, so hashing on the prefix alone stays consistent with
     * equals, which also compares the index.
     */
    private final static class MappingItem {
		public String prefix = "";
		public int index = 0;

		MappingItem(final String prefix, final int index) {
			this.prefix = prefix;
			this.index = index;
		}

		@Override
		public int hashCode() {
			return prefix.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof MappingItem o)) {
				return false;
			}
			return this.prefix.equals(o.prefix) && this.index == o.index;
		}
	}

	private final Map<String, List<MappingItem>> values = new HashMap<>();
	private final Object2IntMap<String> names = new Object2IntOpenHashMap<>();
	private final Int2ObjectMap<String> reverseLookup = new Int2ObjectOpenHashMap<>();
	private final Map<String, List<String>> virtualToClassIds = new HashMap<>();
	
	private static VirtualFacetMapper instance = null;
	
	public static synchronized VirtualFacetMapper getInstance() {
		if (instance == null) {
			instance = new VirtualFacetMapper();
		}
		return instance;
	}

	private VirtualFacetMapper() {
		final var path = "$CADENAS_DATA/datasetup/classsystem/by_categories_20/maptoeclass.csv";
		final var fileData = PFile.readFileContents(path);
		
		// A missing or empty file leaves every map empty, and getCategoryPrefix then returns "".
		if (fileData == null || fileData.length <= 0) {
			return;
		}

		try (final var inputStream = new ByteArrayInputStream(fileData)) {
			
			final Set<MappingItem> uniqueItems = new HashSet<>();

			var reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				var lineParts = line.split(";");

				// Only column 0 (facet name) and column 2 (class-id prefix) are used; split drops
				// trailing empty fields, so a line such as A;x; has two parts and is skipped.
				if (lineParts.length < 3) {
					continue;
				}

				// size() is read before the new key is stored, so names get ids 0, 1, 2 in the
				// order they first appear.
				var facetId = names.computeIntIfAbsent(lineParts[0], k -> {
					var id = names.size();
					reverseLookup.put(id, lineParts[0]);
					return id;
				});

				final MappingItem item = new MappingItem(lineParts[2], facetId);
				// Repeated name and prefix pairs are dropped, so no list in either map holds the
				// same entry twice.
				if (uniqueItems.add(item)) {
					values.computeIfAbsent(item.prefix, k -> new ArrayList<>()).add(item);
					
					final List<String> classIdList = virtualToClassIds.computeIfAbsent(lineParts[0], k -> {
						return new ArrayList<>();
					});
					
					classIdList.add(lineParts[2]);
				}
			}
		} catch(IOException e) {
			
		}
	}

	/**
	 * Collects the facet ids mapped to the value and to each of its prefixes
	 * obtained by cutting at '-'; returns null if none match.
	 */
	public IntArrayList getVirtualFacet(String value) {
		IntArrayList resultList = null;

		// With the lines A;x;12-34 and B;y;12, the value 12-34-56 matches nothing, then 12-34 adds
		// 0, then 12 adds 1, giving [0, 1]; value must not be null.
		while (true) {
			var items = values.get(value);
			if (items != null) {
				if (resultList == null) {
					resultList = new IntArrayList();
				}
				
				for (var item : items) {
					resultList.add(item.index);
				}
			}
			int idx = value.lastIndexOf('-');
			if (idx == -1) {
				return resultList;
			}

			value = value.substring(0, idx);
		}
	}

	public String getFacetName(int id) {
		return reverseLookup.get(id);
	}

	public String getCategoryPrefix() {
		if (values.isEmpty() == false) {
			return "facet_cls_eclass";
		}
		return "";
	}
	
	/**
	 * Returns the mapper's own stored list rather than a copy, or null for an unknown name.
	 */
	public List<String> getClassIdsByVirtualId(final String id) {
		return virtualToClassIds.get(id);
	}
}
