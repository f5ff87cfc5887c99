/*
 * Lucene weight over an array of child weight items, all of which must match. For each segment it
 * asks every child for its postings through one shared ContextCache and builds a PSolScorer from
 * them, or no scorer when any child has none. explain builds a fresh scorer for the same segment
 * and falls back to a no-match explanation. Term extraction and highlight span extraction are
 * passed to each child in array order.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.highlight.WeightedSpanTerm;

public class PSolWeight extends Weight {

	private final PSolWeightItem[] weightList;
	private float simWeight;

	private final boolean checkInCommonField;

	
	/**
	 * @param query the parent query
	 */
	public PSolWeight(Query query, PSolWeightItem[] weightList, boolean checkInCommonField) {
		 super(query);
		 
		 this.weightList = weightList;
		 this.checkInCommonField = checkInCommonField;
	}

	
	
	@Override
	public boolean isCacheable(LeafReaderContext ctx) {
		// Returning false keeps Lucene's query cache from storing results of this weight for any
		// segment.
		return false;
	}

	public void extractTerms(Set<Term> queryTerms, Consumer<Query> queryConsumer) {
		
		for (PSolWeightItem w : weightList) {
			w.extractTerms(queryTerms, queryConsumer);
		}
	}
	


	@Override	
	public Explanation explain(LeafReaderContext context, int doc) throws IOException{
		// The cast relies on scorer returning either a PSolScorer or null, and null means some
		// child had no postings in this segment.
		PSolScorer scorer = (PSolScorer) scorer(context);
		if (scorer != null) {
			Explanation explain = scorer.explain(context, doc);
			if (explain != null)
				return explain;
		}
		return Explanation.noMatch("psolquery not matching");
	}
	
	@Override
	public Scorer scorer(LeafReaderContext context) throws IOException {
		 
		// Payloads are not requested when scoring, and a null list makes Lucene skip the segment.
		PostingsEnumData[] plist = getPostingList(context, false);
		if (plist == null)
			return null;
		 
		return new PSolScorer(this, plist,context, checkInCommonField);		
	}

	 
	
	private PostingsEnumData[] getPostingList(LeafReaderContext context, boolean needPayload) throws IOException {
		
		
		// One cache is created per call and handed to every child, so all children of this weight
		// read the segment through the same object.
		ContextCache crossContext = new ContextCache(context);
		
	
		PostingsEnumData[] postList = new PostingsEnumData[weightList.length];
		
		for (int i = 0; i < weightList.length; i++) {
			PSolWeightItem wsub = weightList[i];
			PostingsEnumData p = wsub.getPostingsEnum(crossContext, needPayload);
			if (p == null)
				return null; // no match
			postList[i] = p;
		}
		return postList;
	}
	
	/**
	 * returns the postings of every child item of this weight.
	 * Unlike the scorer's list, children without a match are kept as null entries.
	 * 
	 * @param context a new cache is created for this context
	 */
	public PostingsEnumData[] getCompletePostingList(LeafReaderContext context, boolean needPayload) throws IOException {
		
		
		// This builds a new cache as getPostingList does, but it does not stop at the first child
		// that has no postings.
		ContextCache crossContext = new ContextCache(context);
		
	
		PostingsEnumData[] postList = new PostingsEnumData[weightList.length];
		
		for (int i = 0; i < weightList.length; i++) {
			PSolWeightItem wsub = weightList[i];
			PostingsEnumData p = wsub.getPostingsEnum(crossContext, needPayload);
			postList[i] = p; // keep null
		}
		return postList;
	}

	public void extractWeightedSpanTerms(LeafReaderContext context, String field, Map<String, WeightedSpanTerm> terms, 
			Consumer<Query> queryConsumer)  throws IOException {

		// Each child adds its own entries into the shared map, so a later child can replace the
		// entry for the same text.
		for (PSolWeightItem wItem : weightList)
			wItem.extractWeightedSpanTerms(context, field, terms, queryConsumer);
		
	}
	
}
