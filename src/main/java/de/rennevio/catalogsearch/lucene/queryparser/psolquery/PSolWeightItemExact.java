/*
 * Wraps a child item so that its postings pass through a PostingsEnumExact configured with a
 * FieldDefinitions.WordPart. Terms, highlight spans and the search field come unchanged from the
 * child.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.WeightedSpanTerm;

public class PSolWeightItemExact extends PSolWeightItem {

	private final PSolWeightItem child;
	private final FieldDefinitions.WordPart wordPart;
	
	PSolWeightItemExact(PSolWeightItem child, FieldDefinitions.WordPart wordPart) {
		this.child = child;		

		this.wordPart = wordPart;
	}
	
	
	@Override
	public PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException{
				
		// Payloads are always requested from the child, whatever the caller passed, and the
		// child's match cost is kept.
		PostingsEnumData childData = child.getPostingsEnum(context, true);
		if (childData == null)
			return null;
		
		PostingsEnumExact childPost = new PostingsEnumExact(childData, wordPart);
				
		return new PostingsEnumData(childPost, null, childData.matchCost);
				
	}


	@Override
	public void extractTerms(Set<Term> queryTerms, Consumer<Query> queryConsumer) {
		child.extractTerms(queryTerms, queryConsumer);		
	}


	@Override
	public void extractWeightedSpanTerms(LeafReaderContext context, String field, Map<String, WeightedSpanTerm> terms, 
			Consumer<Query> queryConsumer)
			throws IOException {
		child.extractWeightedSpanTerms(context, field, terms, queryConsumer);
	}


	@Override
	public String getSearchField() {
		return child.getSearchField();
	}

}
