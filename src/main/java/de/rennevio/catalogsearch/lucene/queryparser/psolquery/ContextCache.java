package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Terms;

/**
 * Per-leaf cache shared by the weight items of one scorer.
 * Not thread-safe: one instance per scorer() call.
 */
public class ContextCache {

	private final LeafReaderContext context;
	// terms per field, null if the field is absent
	private final Map<String, Terms> termsByField = new HashMap<>();

	public ContextCache(LeafReaderContext context) {
		this.context = context;
	}

	public LeafReaderContext getLeafReaderContext() {
		return context;
	}

	public Terms getTerms(String field) throws IOException {
		// containsKey is used so that an absent field (null) is cached too, and the reader is not
		// asked again.
		if (termsByField.containsKey(field))
			return termsByField.get(field);

		Terms terms = context.reader().terms(field);
		termsByField.put(field, terms);
		return terms;
	}
}
