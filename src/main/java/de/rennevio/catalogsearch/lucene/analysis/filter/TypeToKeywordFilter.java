/*
 * Marks each token whose StandardTokenizer type is ideographic, hiragana, katakana or hangul as a
 * keyword and passes every token on otherwise unchanged. Filters that honour KeywordAttribute then
 * treat these tokens as keywords; DuplicateTokenFilter, for one, emits them once without a copy.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public class TypeToKeywordFilter extends TokenFilter {

	/**
	 * The labels come from StandardTokenizer.TOKEN_TYPES, so they match the type strings the
	 * tokenizer assigns.
	 */
	private final static String HAN_TYPE = StandardTokenizer.TOKEN_TYPES[StandardTokenizer.IDEOGRAPHIC];
	private final static String HIRAGANA_TYPE = StandardTokenizer.TOKEN_TYPES[StandardTokenizer.HIRAGANA];
	private final static String KATAKANA_TYPE = StandardTokenizer.TOKEN_TYPES[StandardTokenizer.KATAKANA];
	private final static String HANGUL_TYPE = StandardTokenizer.TOKEN_TYPES[StandardTokenizer.HANGUL];
	
	private static final String[] cjkTypeList = new String[] { HAN_TYPE, HIRAGANA_TYPE, KATAKANA_TYPE, HANGUL_TYPE };
	
	private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);
	private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);
	
	public TypeToKeywordFilter(TokenStream input) {
		super(input);
	}

	@Override
	public boolean incrementToken() throws IOException {
	    if (input.incrementToken()) {
	    	String type = typeAtt.type();
	    	if (isInList(type, cjkTypeList)) {
	    		// The keyword flag is only set here, never cleared, so a keyword set upstream is
	    		// kept.
	    		keywordAttr.setKeyword(true);
	    	}
	    	return true;
	    } else {
	    	return false;
	    }
	}


	private static boolean isInList(String str, String searchStrs[]) {
		if (str != null) {
			for (String sstr : searchStrs) {
				if (str.equals(sstr)) {
					return true;
				}
			}
		}
		return false;
	}


}
