/*
 * Wraps a child item so that its postings pass through a PostingsEnumBoost built with the given
 * PSolBoost. Terms, highlight spans and the search field come unchanged from the child.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolBoost;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.WeightedSpanTerm;

public class PSolWeightItemBoost extends PSolWeightItem {

	private final PSolWeightItem child;
	private final PSolBoost boost;
	
	PSolWeightItemBoost(PSolWeightItem child, PSolBoost boost) {
		this.child = child;
		this.boost = boost;
	}
	
	
	@Override
	public PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException{
				
		// The child is always asked for payloads, whatever the caller's needPayload is, and a
		// child without postings makes this item have none.
		PostingsEnumData childData = child.getPostingsEnum(context, true);
		if (childData == null)
			return null;
		
		PostingsEnumBoost childPost = new PostingsEnumBoost(childData, boost);
				
		// The wrapper carries no term of its own and keeps the child's match cost.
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
