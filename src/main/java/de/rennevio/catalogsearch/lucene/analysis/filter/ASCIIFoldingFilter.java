package de.rennevio.catalogsearch.lucene.analysis.filter;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.ConditionalTokenFilter;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;

/**
 * Lucene's ASCIIFoldingFilter for non-keyword tokens only: keyword tokens are the exact copies of the words.
 */
public class ASCIIFoldingFilter extends ConditionalTokenFilter {

	private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);

	public ASCIIFoldingFilter(TokenStream input) {
		// ConditionalTokenFilter runs the wrapped Lucene folding filter only on tokens for which
		// shouldFilter returns true.
		super(input, org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter::new);
	}

	@Override
	protected boolean shouldFilter() {
		// Keyword tokens pass through unchanged.
		return !keywordAttr.isKeyword();
	}

}
