/*
 * Abstract node of the weight tree built for a PSol query. Each node supplies its postings for a
 * segment, the terms it scores on and its search field. It also provides a default extraction of
 * highlight terms and a compound-part flag that phrase items read when grouping their children.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.WeightedSpanTerm;

public abstract class PSolWeightItem {
		
	public abstract PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException;
	// extract all "real" terms for scoring
	public abstract void extractTerms(Set<Term> queryTerms, Consumer<Query> queryConsumer);
	public abstract String getSearchField();


	/**
	 * Collects the node's terms and keeps those whose field starts with the given field, each with
	 * weight 1.0 and keyed by term text. Field "ab" therefore also accepts terms of field "abc",
	 * and two terms with the same text in different fields leave one entry.
	 */
	public void extractWeightedSpanTerms(LeafReaderContext context, String field, Map<String, WeightedSpanTerm> terms,
			Consumer<Query> queryConsumer) throws IOException {
		// default implementation using the terms
		
		Set<Term> termList = new HashSet<Term>(); 
		extractTerms(termList, queryConsumer);
		for (Term t  : termList) {
            if (t.field().startsWith(field)) {
                WeightedSpanTerm weightedSpanTerm = new WeightedSpanTerm(1.0f, t.text());
                terms.put(t.text(), weightedSpanTerm);
            }
        }
		
	}
	
	
	
	
	/**
	 * Defaults to false; PSolWeightItemPhrase checks it to attach this item to the regular item
	 * before it.
	 */
	private boolean compoundPart = false;
	
	// marker in a compound phrase that this item belongs to the preceding item
	public void	setCompoundPart(boolean yesno) {
		compoundPart = yesno;
	}
	
	public boolean isCompoundPart() {
		return compoundPart;
	}
}
