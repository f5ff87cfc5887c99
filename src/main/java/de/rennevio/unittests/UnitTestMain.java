/*
 * Runs a table of token-analysis checks. Each case pairs an input string with its expected
 * space-separated token sequence, a flag or field-name string, and one of three helpers that
 * builds a Lucene token stream: a whitespace tokenizer with a compound-word filter, a whitespace
 * tokenizer with a word-delimiter filter, or the field-aware analyzer for a named field.
 * createAnalyzeResult drains any such stream into records, and compare checks only the term texts,
 * in order, against the split expectation. unitTest discovers test methods by reflection and
 * reports false at the first failing one.
 */
package de.rennevio.unittests;

import de.rennevio.catalogsearch.lucene.LuceneSearchService;
import de.rennevio.catalogsearch.lucene.analysis.FieldAwareAnalyzer;
import de.rennevio.catalogsearch.lucene.analysis.filter.CompoundWordTokenFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.WordDelimiterGraphFilter;
import de.rennevio.util.PLogger;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArrayMap;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

public class UnitTestMain {

	final String cadenasData;

	private static final PLogger logger = new PLogger(LuceneSearchService.class.getSimpleName());

	UnitTestMain(String cadenasData) {
		this.cadenasData = cadenasData;
	}

	/**
	 * With a non-empty name, only that public no-argument method is looked up and its boolean
	 * result returned; an unknown name throws NoSuchMethodException. With an empty name, every
	 * public method whose name starts with "test" runs, in whatever order getMethods returns, and
	 * the first false ends the run. A null name fails at isEmpty.
	 */
	boolean unitTest(String methodName)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException, IllegalAccessException {

		Class<? extends UnitTestMain> classObj = getClass();

		if (!methodName.isEmpty()) {
			Method method = classObj.getMethod(methodName);
			// The cast unboxes the invoked method's result, so a method returning something other
			// than boolean fails here with a ClassCastException or NullPointerException.
			return ((boolean) method.invoke(this));
		}

		// run every public method whose name starts with "test"
		Method[] methods = classObj.getMethods();
		for (Method method : methods) {
			if (method.getName().startsWith("test")) {
				// Exceptions thrown inside a test method reach the caller wrapped in
				// InvocationTargetException.
				boolean ret = ((boolean) method.invoke(this));
				if (ret == false)
					return false;
			}
		}
		return true;
	}

	/**
	 * Results from analyze method
	 *
	 */
	static class AnalyzeResult {
		/**
		 * Term text of one token; this is the only field that compare looks at.
		 */
		String tokenString;
		/**
		 * Lucene position increment, where 0 places the token at the same position as the one
		 * before it.
		 */
		int increment;
		/**
		 * Start character offset of the token in the input text; endOffset below is the end
		 * offset.
		 */
		int offset;
		int endOffset;
	}

	/**
	 * The meaning of the third TestData argument depends on the helper: the compound splitter
	 * ignores it, the delimiter filter reads "E" and "W" from it, and analyzeString uses it as the
	 * field name. For example, "What's up" gives "What s up" with "" but "What's up" with "E".
	 */
	public boolean testAnalyzer() throws IOException {

		List<TestData> list = new ArrayList<>();

		// testing the tokenizer: CompoundWordTokenFilter
		list.add(new TestData("Schraubenbausatz",
				"Schraubenbausatz Schraubenbausatz Schrauben schraub rauben raub bau satz",
				"", UnitTestMain::analyzeCompoundWord));

		// Expected strings must list every token in emitted order, including repeats such as
		// "Inhalt Inhalt", because compare matches positionally and checks the count.
		list.add(new TestData("Inhalt des CAD-Kataloges in PARTsolutions",
				"Inhalt Inhalt des des CAD-Kataloges CAD-Katalog Kataloges katalog in in PARTsolutions PARTsolutio PART ART solutions solutio",
				"", UnitTestMain::analyzeCompoundWord));

		list.add(new TestData("SchraubeWelle",
				"SchraubeWelle SchraubeWell Schraube schraub raube raub Welle",
				"", UnitTestMain::analyzeCompoundWord));

		list.add(new TestData("SchraubeWellen",
				"SchraubeWellen SchraubeWell Schraube schraub raube raub Wellen welle ellen ell",
				"", UnitTestMain::analyzeCompoundWord));

		// compounding triples
		list.add(new TestData("SchraubeWellenDichtring",
				"SchraubeWellenDichtring SchraubeWellenDichtring Schraube schraub raube raub welle Wellen ellen ell Dicht ring",
				"", UnitTestMain::analyzeCompoundWord));

		// compounding triples
		list.add(new TestData("SchraubeWellenDichtinsel",
				"SchraubeWellenDichtinsel SchraubeWellenDichtinsel Schraube schraub raube raub welle Wellen ellen ell Dicht insel",
				"", UnitTestMain::analyzeCompoundWord));

		list.add(new TestData("Sechskantschraubenzwingen",
				"Sechskantschraubenzwingen Sechskantschraubenzwing Sechs kant schrauben schraub rauben raub zwingen zwing",
				"", UnitTestMain::analyzeCompoundWord));

		// Delimiter cases with empty flags split at hyphens, punctuation and letter/digit
		// boundaries, so "text4text" becomes "text 4 text".
		list.add(new TestData("Wellen-Dichtung",
				"Wellen Dichtung",
				"", UnitTestMain::analyzeDelimeter));

		list.add(new TestData("text4text",
				"text 4 text",
				"", UnitTestMain::analyzeDelimeter));

		list.add(new TestData("100.200-300?400*500",
				"100 200 300 400 500",
				"", UnitTestMain::analyzeDelimeter));

		list.add(new TestData("What's up",
				"What s up",
				"", UnitTestMain::analyzeDelimeter));

		// possessive and wildcard
		list.add(new TestData("What's up",
				"What's up",
				"E", UnitTestMain::analyzeDelimeter));

		list.add(new TestData("What's",
				"What's",
				"E", UnitTestMain::analyzeDelimeter));

		list.add(new TestData("What'sx",
				"What sx",
				"E", UnitTestMain::analyzeDelimeter));

		list.add(new TestData("What'b up",
				"What b up",
				"E", UnitTestMain::analyzeDelimeter));

		// With "W", the "?" stays attached: "300?ex" yields "300? ex", and "300?400" stays one
		// token.
		list.add(new TestData("300?ex",
				"300? ex",
				"W", UnitTestMain::analyzeDelimeter));

		list.add(new TestData("300?400",
				"300?400",
				"W", UnitTestMain::analyzeDelimeter));

		list.add(new TestData("abc*def",
				"abc*def",
				"W", UnitTestMain::analyzeDelimeter));

		// Field-aware cases produce lowercased tokens, for example "Schraubenbausatz" yields
		// "schraubenbausatz" first.
		list.add(new TestData("Schraubenbausatz",
				"schraubenbausatz schrauben schraub rauben raub bau satz",
				"nb_german_lang", UnitTestMain::analyzeString));

		list.add(new TestData("ringradialwellendicht",
				"ringradialwellendicht ringradialwellendich ring radial rad welle wellen ellen ell dicht",
				"nb_german_lang", UnitTestMain::analyzeString));

		list.add(new TestData("Überwurfschrauben",
				"überwurfschrauben uberwurfschraub überwurf über wurfs wurf schrauben schraub rauben raub",
				"nb_german_lang", UnitTestMain::analyzeString));

		list.add(new TestData(
				"Krane, Laufräder mit Wälzlagerung, Verschlussdeckel, Form B für Radial-Wellendichtringe",
				"krane kran laufräder laufrad lauf räder rad mit wälzlagerung walzlagerung wälz lager lagerung verschlussdeckel verschluss schluss decke deck deckel form b für fur radial rad wellendichtringe wellendichtring welle wellen ellen ell dicht ringe ring",
				"nb_german_lang", UnitTestMain::analyzeString));

		list.add(new TestData("DTDXN",
				"dtdxn dtdx",
				"nb_german_lang", UnitTestMain::analyzeString));

		list.add(new TestData("ABC-XZD-X4F",
				"abc xzd x 4 f",
				"nb_german_lang", UnitTestMain::analyzeString));

		list.add(new TestData("augustinerchorfrauenstifte",
				"augustinerchorfrauenstifte augustinerchorfrauenstif augustiner augustin august chor frauen frau rauen stifte stift",
				"nb_german_lang", UnitTestMain::analyzeString));

		list.add(new TestData("xxxxxschraube",
				"xxxxxschraube xxxxxschraub schraube schraub raube raub",
				"nb_german_lang", UnitTestMain::analyzeString));

		list.add(new TestData("What's up",
				"what's what up",
				"nb_english_lang", UnitTestMain::analyzeString));

		list.add(new TestData("j’examine",
				"j’examine examin",
				"nb_french_lang", UnitTestMain::analyzeString));

		list.add(new TestData("l’hotel paris",
				"l’hotel hotel paris pari",
				"nb_french_lang", UnitTestMain::analyzeString));

		list.add(new TestData("L’Hotel",
				"l’hotel hotel",
				"nb_french_lang", UnitTestMain::analyzeString));

		// Mixed letters and digits are split here, so "A10" yields "a 10".
		list.add(new TestData("A10 B20 C30",
				"a 10 b 20 c 30",
				"document_french_lang", UnitTestMain::analyzeString));

		List<AnalyzeResult> batchResult = new ArrayList<>();
		for (TestData item : list) {
			StringBuilder builder = new StringBuilder();
			// The builder joins the produced tokens, each followed by a space, into debugString
			// for inspection; the comparison does not read it.
			List<AnalyzeResult> lst = item.iface.analyze(item.queryText, item.flags);
			for (AnalyzeResult litem : lst) {
				builder.append(litem.tokenString);
				builder.append(" ");
			}
			String debugString = builder.toString();
			// The analysis runs a second time on the same input, so each helper must return
			// identical tokens on repeated calls. Any mismatch returns false at once without
			// identifying the failing case.
			boolean ret = compare(item.iface.analyze(item.queryText, item.flags), createAnalyzeResult4Compare(item.compareText));
			if (!ret)
				return false;
		}

		return true;
	}

	/**
	 * Local class to hold testdata information
	 *
	 */
	class TestData {
		/**
		 * Input text handed to the helper.
		 */
		String queryText;
		/**
		 * Expected tokens separated by single spaces.
		 */
		String compareText;
		/**
		 * Flag letters or a field name, depending on iface.
		 */
		String flags;
		/**
		 * Helper that turns queryText and flags into token records.
		 */
		AnalyzeInterface iface;

		/**
		 * {@link TestData} constructor
		 * 
		 * @param _queryText   query string to parse
		 * @param _compareText compare string
		 * @param _flags any flags to pass to parse function
		 * @param _iface interface for this test
		 */
		TestData(String _queryText, String _compareText, String _flags, AnalyzeInterface _iface) {

			queryText = _queryText;
			compareText = _compareText;
			flags = _flags;
			iface = _iface;

		}
	}

	/**
	 * Analyze function used by a single test entry.
	 *
	 */
	interface AnalyzeInterface {
		/**
		 * The second parameter is named flags, but analyzeString treats it as a field name.
		 */
		List<AnalyzeResult> analyze(String queryText, String flags) throws IOException;
	}

	/*
	 * Test against the FieldAwareAnalyzer
	 *
	 */
	private static List<AnalyzeResult> analyzeString(String queryText, String fieldName) throws IOException {

		List<AnalyzeResult> result = new ArrayList<>();

		// Use tokenStream to perform word splitting
		final StringReader reader = new StringReader(queryText);
		
		// Try-with-resources closes the token stream and then the analyzer, so the stream must be
		// fully consumed inside the block, which createAnalyzeResult does.
		try (FieldAwareAnalyzer analyzer = new FieldAwareAnalyzer(true); TokenStream tokenStream = analyzer.tokenStream(fieldName, reader)) {
			result = createAnalyzeResult(tokenStream);
		}
		

		return result;
	}

	/**
	 * Testing the wordDelimiterFilter
	 * 
	 * @param queryText A text to parse
	 * @param flags Flags for the filter, see there
	 *
	 */
	private static List<AnalyzeResult> analyzeDelimeter(String queryText, String flags) throws IOException {

		final StringReader reader = new StringReader(queryText);

		WhitespaceTokenizer src = new WhitespaceTokenizer();
		TokenStream stream = src;

		// Flags are tested with contains, so "EW" would enable both options.
		boolean keepEnglishPossesive = flags.contains("E");
		boolean keepWildcard = flags.contains("W");

		stream = new WordDelimiterGraphFilter(stream, keepEnglishPossesive, keepWildcard);

		// Wrapping the tokenizer and filter chain lets accept hand the reader to the tokenizer;
		// this must happen before createAnalyzeResult calls reset, or the tokenizer has no input.
		Analyzer.TokenStreamComponents components = new Analyzer.TokenStreamComponents(src, stream);
		components.getSource().accept(reader);

		return createAnalyzeResult(stream);
	}

	/**
	 * Test compound word splitter
	 * 
	 * @param queryText A text to parse
	 * @param flags     Pass flags to the compound word splitter
	 *
	 */
	private static List<AnalyzeResult> analyzeCompoundWord(String queryText, String flags) throws IOException {

		final StringReader reader = new StringReader(queryText);

		WhitespaceTokenizer src = new WhitespaceTokenizer();
		TokenStream stream = src;
		// The German stemmed dictionary supplies the words that the compound filter splits
		// against.
		CharArrayMap<char[]> dictionary = FieldAwareAnalyzer.getStemmedDict("german");
		stream = new CompoundWordTokenFilter(src, dictionary, null, true, false);

		Analyzer.TokenStreamComponents components = new Analyzer.TokenStreamComponents(src, stream);
		components.getSource().accept(reader);

		return createAnalyzeResult(stream);

	}

	/**
	 * Attributes are registered before reset, as the TokenStream contract requires; addAttribute
	 * returns the existing instance if the chain already added one. Each incrementToken overwrites
	 * these shared attribute objects, so values are copied into a new record on every step. The
	 * stream is not closed here; closing is left to the caller.
	 */
	private static List<AnalyzeResult> createAnalyzeResult(TokenStream tokenStream) throws IOException {
		List<AnalyzeResult> result = new ArrayList<>();

		final CharTermAttribute termAttribute = tokenStream.addAttribute(CharTermAttribute.class);
		final PositionIncrementAttribute posIncAttr = tokenStream.addAttribute(PositionIncrementAttribute.class);
		final OffsetAttribute offsetAtt = tokenStream.addAttribute(OffsetAttribute.class);

		tokenStream.reset();
		while (tokenStream.incrementToken()) {
			AnalyzeResult oneResult = new AnalyzeResult();
			oneResult.tokenString = termAttribute.toString();
			oneResult.increment = posIncAttr.getPositionIncrement();
			oneResult.offset = offsetAtt.startOffset();
			oneResult.endOffset = offsetAtt.endOffset();
			result.add(oneResult);
		}

		return result;

	}

	private List<AnalyzeResult> createAnalyzeResult4Compare(String text) {

		List<AnalyzeResult> result = new ArrayList<>();
		// Splitting on a single space means a double space in an expectation yields an empty token
		// that no analyzer output would match.
		String[] parts = text.split(" ");
		for (int i = 0; i < parts.length; i++) {
			AnalyzeResult oneResult = new AnalyzeResult();
			oneResult.tokenString = parts[i];
			result.add(oneResult);
		}

		return result;
	}

	/**
	 * Compare result with expected result
	 * 
	 * @param list1 List1
	 * @param list2 List2
	 */
	private boolean compare(List<AnalyzeResult> list1, List<AnalyzeResult> list2) {

		// A different token count fails before any text is compared.
		if (list1.size() != list2.size())
			return false;

		for (int i = 0; i < list1.size(); i++) {
			// Comparison is case-sensitive and ignores increments and offsets, so stacked and
			// sequential tokens with the same texts count as equal.
			if (!list1.get(i).tokenString.equals(list2.get(i).tokenString))
				return false;
		}

		return true;

	}

}
