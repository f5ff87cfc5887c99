package de.rennevio.catalogsearch.lucene.analysis.filter;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.ConditionalTokenFilter;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;

/**
 * Lucene's EnglishPossessiveFilter for non-keyword tokens only: keyword tokens are the exact copies of the words.
 */
public class EnglishPossessiveFilter extends ConditionalTokenFilter {

	private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);

	public EnglishPossessiveFilter(TokenStream input) {
		super(input, org.apache.lucene.analysis.en.EnglishPossessiveFilter::new);
	}

	@Override
	protected boolean shouldFilter() {
		// Keyword tokens bypass the wrapped Lucene filter and keep a trailing 's. All other tokens
		// have it stripped.
		return !keywordAttr.isKeyword();
	}

}
