/*
 * For each query word, searches the related-words index in the requested languages and collects
 * the hits' near words keyed by word and language. Entries are created and counted only from the
 * first word's hits; later words only re-mark entries as valid. Up to maxResults entries are
 * returned by descending count, from the first language when any qualify, otherwise from the
 * others.
 */
package de.rennevio.catalogsearch.lucene.related;

import de.rennevio.catalogsearch.lucene.analysis.FieldAwareAnalyzer;
import de.rennevio.catalogsearch.lucene.queryparser.QueryParser;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQuery;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

public class RelatedWords {
	
	  static final String F_NEARWORD = "nearWord";
	  static final String F_COUNT = "count";
	  static final String F_SRCWORD = "srcWord";
	  static final String F_LANGUAGE = "language";
	  static final String F_DATA = "data";

	public List<RelatedWord> findRelatedWords(IndexSearcher indexSearcher, List<String> wordList, List<String> languageList, int maxResults) throws IOException {
		
		List<RelatedWord> resultList = new ArrayList<RelatedWord>();
	    HashMap<RelatedWord,RelatedWord> map = new HashMap<RelatedWord, RelatedWord>();
	    
	    // The list needs at least one language, and its first entry is the preferred one.
	    String initialLanguage = languageList.get(0);
	    boolean initial = true;
	    Query query;
	    QueryParser parser = new QueryParser(new FieldAwareAnalyzer(false));
	    for(String word: wordList) {
	    	// Before each later word every entry is marked invalid and re-marked only if this
	    	// word's hits contain it, so after the loop only entries that the final word also hit
	    	// stay valid.
	    	if(!initial) {
	    		map.forEach( (k,v) -> {k.valid = false;} );
	    	}
	    	if(languageList.size() == 1) {
	    		query = buildLanguageQuery(parser, languageList.get(0), word);
	    	}
	    	else {
	    		// With several languages each per-language query is an optional clause, and a
	    		// language whose parser yields nothing is left out.
	    		BooleanQuery.Builder q = new BooleanQuery.Builder();
	    		for(String language: languageList) {
	    			Query subQuery = buildLanguageQuery(parser, language, word);
	    			if(subQuery != null) {
	    				q.add(new BooleanClause(subQuery, BooleanClause.Occur.SHOULD));
	    			}
	    		}
	    		query = q.build();
	    	}	    	

		    // Over-fetches to make up for self-matches and merged duplicates, e.g. maxResults 5
		    // reads at most 50 hits per word.
		    int maxHits = 10 * maxResults;		    
		    ScoreDoc[] hits = query == null ? new ScoreDoc[0] : indexSearcher.search(query, maxHits).scoreDocs;
		    for(ScoreDoc hit: hits) {
		    	Document doc = indexSearcher.doc(hit.doc);
		    	String nearWord = doc.get(F_NEARWORD);
		    	if(nearWord.equalsIgnoreCase(word)) {
		    		continue;
		    	}
		    	
		    	RelatedWord relWord = new RelatedWord();
		    	relWord.word = nearWord;
		    	relWord.language = doc.get(F_LANGUAGE);
		    	relWord.count = doc.getField(F_COUNT).numericValue().intValue();
		    	relWord.valid = true;
		    	RelatedWord found = map.get(relWord);
		    	if(found != null) {
		    		// On the first word repeated hits sum their counts, e.g. 3 and 4 for the same
		    		// word and language give 7; later words never change counts or add entries.
		    		if(initial) {
		    			found.count += relWord.count;
		    		}
		    		found.valid = true;
		    	}
		    	else if(initial) {
		    		map.put(relWord, relWord);
		    	}
		    }
		    
		    initial = false;
	    }
	    
	    if(map.isEmpty()) {
	    	return resultList;
	    }
	    
	    // fill final result, prefer initial language
    	PriorityQueue<RelatedWord> queue = new PriorityQueue<RelatedWord>(map.size(), (s1, s2) -> s2.count - s1.count); // queue head is larger values ranked first
	    // Only the preferred language is ranked here, e.g. valid counts 7, 5 and 2 with maxResults
	    // 2 yield 7 then 5.
	    map.forEach( (k,v) -> { if(v.valid && v.language.equals(initialLanguage)) {queue.add(v);} } );
	    
	    while(!queue.isEmpty() && resultList.size() < maxResults) {
	    	resultList.add(queue.remove());
	    }
	    
	    // Other languages are used only when the preferred one gave nothing, so the two are never
	    // mixed in one result.
	    if(resultList.isEmpty()) {
	    	queue.clear();
		    map.forEach( (k,v) -> { if(v.valid && !v.language.equals(initialLanguage)) {queue.add(v);} } );
	    	while(!queue.isEmpty() && resultList.size() < maxResults) {
	    		resultList.add(queue.remove());
	    	}
	    }

	    return resultList;
	}
	
	/**
	 * Requires both a parsed match on the language's own data field and an exact language term;
	 * returns null when the parser produces no item, which the caller treats as no hits.
	 */
	private Query buildLanguageQuery(QueryParser parser, String language, String word) {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		String fieldName = F_DATA+"_"+language+"_lang";
		
		 PSolQueryItem queryItem = parser.createFieldSubQuery(fieldName, word, false, language.equalsIgnoreCase("german"), false);
		 if(queryItem != null) {
			 Query q = new PSolQuery(queryItem);
			 query.add(new BooleanClause(q, BooleanClause.Occur.MUST));
			 query.add(new BooleanClause(new TermQuery(new Term(F_LANGUAGE, language)), BooleanClause.Occur.MUST));
			 return query.build();
		 }
		 else {
			 return null;
		 }
	}

}
