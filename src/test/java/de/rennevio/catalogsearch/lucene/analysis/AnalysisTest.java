/*
 * Checks analysis parts directly rather than through a search service. FieldAwareAnalyzer is
 * tested on wildcard, order-number, typecode and language-named fields, CompoundWordTokenFilter on
 * a hand-built dictionary, FieldDefinitions on splitting a field name, and SpellChecker on
 * suggestions from a small in-memory index. Each test builds its own inputs, so the only shared
 * state is the native library that is loaded once.
 */
package de.rennevio.catalogsearch.lucene.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.analysis.filter.CompoundWordTokenFilter;
import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;
import de.rennevio.catalogsearch.lucene.spell.SpellChecker;
import de.rennevio.util.PGenericPair;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArrayMap;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.spell.LuceneLevenshteinDistance;
import org.apache.lucene.search.similarities.BooleanSimilarity;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// rules that UnitTestMain.testAnalyzer does not cover
class AnalysisTest {

	@BeforeAll
	static void loadNatives() {
		// This runs once before any test.
		System.loadLibrary("pstub");
	}

	// terms of a query analysis, wildcard tokens marked with their flag
	private static List<String> analyze(String field, String text) throws IOException {
		List<String> tokens = new ArrayList<>();
		// Try-with-resources closes the stream and then the analyzer.
		try (Analyzer analyzer = new FieldAwareAnalyzer(false); TokenStream stream = analyzer.tokenStream(field, text)) {
			CharTermAttribute termAttr = stream.addAttribute(CharTermAttribute.class);
			FlagsAttribute flagsAttr = stream.addAttribute(FlagsAttribute.class);
			// Lucene's TokenStream contract requires reset before the first incrementToken and end
			// after the last one.
			stream.reset();
			while (stream.incrementToken()) {
				String token = termAttr.toString();
				// A token that carries both flags gets both suffixes, WildcardToken first.
				if (TokenFlags.isSet(TokenFlags.Flag.WildcardToken, flagsAttr)) {
					token += " WildcardToken";
				}
				if (TokenFlags.isSet(TokenFlags.Flag.WildcardChar, flagsAttr)) {
					token += " WildcardChar";
				}
				tokens.add(token);
			}
			stream.end();
		}
		return tokens;
	}

	@Test
	void wildcardQueries() throws IOException {
		// the pattern is neither decomposed nor stemmed
		assertEquals(List.of("schraub* WildcardToken"), analyze("nb_german_lang_wld", "Schraub*"));
		// a lone wildcard is merged with its neighbour by the query parser
		assertEquals(List.of("ab", "* WildcardChar"), analyze("nb_german_lang_wld", "ab-*"));
		// Inside a word, the wildcard becomes its own token between the parts before and after it.
		assertEquals(List.of("abc", "* WildcardChar", "def"), analyze("nb_french_lang_wld", "abc*def"));
	}

	@Test
	void ordernumbersAndTypecodes() throws IOException {
		// The whole value is kept lowercased, and a second term is added with the space and hyphen
		// removed.
		assertEquals(List.of("din 912-m6", "din912m6"), analyze("ordernumber", "DIN 912-M6"));
		assertEquals(List.of("abc123"), analyze("typecode", "ABC123"));
		// exact queries use the whole value only
		assertEquals(List.of("din 912-m6"), analyze("ordernumber_ex", "DIN 912-M6"));
	}

	@Test
	void compoundPartsWithSeveralStemmedForms() throws IOException {
		// The map ignores case; each value holds one or more stemmed forms separated by tabs.
		CharArrayMap<char[]> dictionary = new CharArrayMap<>(8, true);
		dictionary.put("einsparung", "einsparung".toCharArray());
		// The tab gives this part two stemmed forms, and both are expected in the output.
		dictionary.put("potenziale", "potenzial\tpotential".toCharArray());
		dictionary.put("kugel", "kugel".toCharArray());
		dictionary.put("lagern", "lager".toCharArray());
		// The whole word maps to two forms; its "lager" is why the part "lagern" does not add
		// "lager" again.
		dictionary.put("kugellagern", "kugellager\tlager".toCharArray());
		WhitespaceTokenizer source = new WhitespaceTokenizer();
		source.setReader(new StringReader("einsparungspotenziale kugellagern"));
		List<String> terms = new ArrayList<>();
		try (TokenStream stream = new CompoundWordTokenFilter(source, dictionary, null, true, false)) {
			CharTermAttribute termAttr = stream.addAttribute(CharTermAttribute.class);
			stream.reset();
			while (stream.incrementToken()) {
				terms.add(termAttr.toString());
			}
			stream.end();
		}
		// both stemmed forms of a part are indexed; a part's stemmed form that the whole word has already is not repeated
		assertEquals(List.of("einsparungspotenziale", "einsparungspotenzial", "einsparung", "potenziale", "potenzial", "potential",
				"kugellagern", "kugellager", "lager", "kugel", "lagern", "lagern"), terms);
	}

	@Test
	void languageNameWithUnderscore() throws IOException {
		// chinese_traditional fields are analysed as chinese ones
		assertEquals(analyze("nb_chinese_lang", "M6 1.5mm 螺絲"), analyze("nb_chinese_traditional_lang", "M6 1.5mm 螺絲"));
		PGenericPair<String, String> languageAndVarName = FieldDefinitions.getLanguageAndVarName("facet_text_COLOR_chinese_traditional_lang");
		assertEquals("chinese_traditional", languageAndVarName.first);
		assertEquals("COLOR", languageAndVarName.second);
	}

	@Test
	void spellSuggestions() throws IOException {
		try (Directory directory = new ByteBuffersDirectory()) {
			// No analyzer is configured; each document is built by SpellChecker.createDocument.
			try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(null))) {
				// schraube twice, as from two catalogs
				for (String word : new String[] { "schraube", "schrauben", "scheibe", "mutter", "schraube" }) {
					// The two numeric arguments are computed by SpellChecker from the word's
					// length, while the English word below uses fixed values 2 and 3.
					writer.addDocument(SpellChecker.createDocument(word, "german", SpellChecker.getMin(word.length()), SpellChecker.getMax(word.length())));
				}
				writer.addDocument(SpellChecker.createDocument("screw", "english", 2, 3));
			}
			try (DirectoryReader reader = DirectoryReader.open(directory)) {
				IndexSearcher searcher = new IndexSearcher(reader);
				// BooleanSimilarity is set on the searcher before suggestSimilar runs.
				searcher.setSimilarity(new BooleanSimilarity());
				SpellChecker spellChecker = new SpellChecker(new LuceneLevenshteinDistance());

				// best first, without duplicates
				assertArrayEquals(new String[] { "schraube", "schrauben" },
						spellChecker.suggestSimilar(searcher, "schruabe", List.of("german"), 5, 0.6f, 3));
				// With an empty language list and a limit of 1, only the best match is returned.
				assertArrayEquals(new String[] { "schraube" },
						spellChecker.suggestSimilar(searcher, "schruabe", List.of(), 1, 0.6f, 3));
				// length difference and language restrict the candidates
				assertArrayEquals(new String[] { "schraube" },
						spellChecker.suggestSimilar(searcher, "schruabe", List.of("german"), 5, 0.6f, 0));
				// The only English word, screw, is not close enough to schruabe, so nothing is
				// suggested.
				assertArrayEquals(new String[0],
						spellChecker.suggestSimilar(searcher, "schruabe", List.of("english"), 5, 0.6f, 3));
			}
		}
	}

}
