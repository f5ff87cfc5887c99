package de.rennevio.catalogsearch.lucene.analysis.filter;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.ConditionalTokenFilter;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;

/**
 * Lucene's ElisionFilter for non-keyword tokens only: keyword tokens are the exact copies of the words.
 */
public class ElisionFilter extends ConditionalTokenFilter {

	private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);

	public ElisionFilter(TokenStream input, CharArraySet articles) {
		super(input, in -> new org.apache.lucene.analysis.util.ElisionFilter(in, articles));
	}

	@Override
	protected boolean shouldFilter() {
		// Keyword tokens bypass the wrapped Lucene filter and reach the next stage unchanged. All
		// other tokens go through elision with the given articles.
		return !keywordAttr.isKeyword();
	}

}
