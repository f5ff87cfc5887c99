package de.rennevio.catalogsearch.lucene.spell;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spell.StringDistance;
import org.apache.lucene.search.spell.SuggestWord;
import org.apache.lucene.search.spell.SuggestWordQueue;

/**
 * Spell checker on n-gram spell indexes, adapted from Lucene's SpellChecker: the index is searched with a given
 * searcher (over the spell indexes of several catalogs), words are indexed per language and candidates
 * can be restricted to languages and to a length difference.
 */
public class SpellChecker {

	private static final String F_WORD = "word";
	private static final String F_LANGUAGE = "language";

	private static final float BOOST_START = 2.0f;
	private static final float BOOST_END = 1.0f;

	private final StringDistance sd;

	public SpellChecker(StringDistance sd) {
		this.sd = sd;
	}

	/**
	 * Suggests words similar to word, best first.
	 *
	 * @param searcher searcher on the spell index
	 * @param word the word to check
	 * @param languages languages of the suggestions, all if empty
	 * @param numSug the maximum number of suggestions
	 * @param accuracy the minimum distance score of a suggestion
	 * @param lengthAccuracy the maximum length difference of a suggestion
	 */
	public String[] suggestSimilar(IndexSearcher searcher, String word, List<String> languages, int numSug, float accuracy,
			int lengthAccuracy) throws IOException {
		// An empty word gives no gram clauses at all (getMin 1, getMax 0), so with one
		// should-match required nothing is found.
		final int lengthWord = word.length();

		BooleanQuery.Builder query = new BooleanQuery.Builder();
		// The gram sizes depend on the length of the query word, e.g. 7 letters gives sizes 3 and
		// 4 and 5 letters gives 2 and 3. Indexed words use the same getMin/getMax, so sizes
		// overlap only for words of similar length.
		for (int ng = getMin(lengthWord); ng <= getMax(lengthWord); ng++) {
			String[] grams = formGrams(word, ng);
			if (grams.length == 0) {
				continue;
			}
			// A matching first gram counts twice as much as a matching last gram.
			add(query, "start" + ng, grams[0], BOOST_START); // matches start of word
			add(query, "end" + ng, grams[grams.length - 1], BOOST_END); // matches end of word
			for (String gram : grams) {
				query.add(new TermQuery(new Term("gram" + ng, gram)), BooleanClause.Occur.SHOULD);
			}
		}
		// Required because a FILTER clause may be added: without it the filter alone would match
		// every word of the languages.
		query.setMinimumNumberShouldMatch(1);
		if (!languages.isEmpty()) {
			BooleanQuery.Builder languageQuery = new BooleanQuery.Builder();
			for (String language : languages) {
				languageQuery.add(new TermQuery(new Term(F_LANGUAGE, language)), BooleanClause.Occur.SHOULD);
			}
			// FILTER restricts the hits without adding to their score.
			query.add(languageQuery.build(), BooleanClause.Occur.FILTER);
		}

		// Hits are fetched ten times over because self matches, duplicates, length misfits and low
		// scores are dropped below.
		int maxHits = 10 * numSug;
		ScoreDoc[] hits = searcher.search(query.build(), maxHits).scoreDocs;
		SuggestWordQueue sugQueue = new SuggestWordQueue(numSug);

		// a word can be in the spell indexes of several catalogs
		Set<String> seen = new HashSet<>();
		for (ScoreDoc hit : hits) {
			String candidate = searcher.doc(hit.doc).get(F_WORD);

			// don't suggest a word for itself
			if (candidate.equals(word) || !seen.add(candidate)) {
				continue;
			}
			if (Math.abs(candidate.length() - lengthWord) > lengthAccuracy) {
				continue;
			}

			SuggestWord sugWord = new SuggestWord();
			sugWord.string = candidate;
			// Ranking uses the string distance; the Lucene score only chooses which hits are
			// considered.
			sugWord.score = sd.getDistance(word, candidate);
			if (sugWord.score < accuracy) {
				continue;
			}
			sugQueue.insertWithOverflow(sugWord);
			// Once the queue is full, the weakest kept score becomes the threshold, so weaker
			// candidates are skipped before insertion.
			if (sugQueue.size() == numSug) {
				// if queue full, maintain the minScore score
				accuracy = sugQueue.top().score;
			}
		}

		String[] list = new String[sugQueue.size()];
		// The queue pops the weakest first, so the array is filled from the end to put the best
		// first.
		for (int i = sugQueue.size() - 1; i >= 0; i--) {
			list[i] = sugQueue.pop().string;
		}
		return list;
	}

	private static void add(BooleanQuery.Builder q, String name, String value, float boost) {
		q.add(new BoostQuery(new TermQuery(new Term(name, value)), boost), BooleanClause.Occur.SHOULD);
	}

	// all ngrams of the word, duplicates included
	private static String[] formGrams(String text, int ng) {
		int len = text.length();
		if (len < ng) {
			return new String[0];
		}
		String[] res = new String[len - ng + 1];
		for (int i = 0; i < len - ng + 1; i++) {
			res[i] = text.substring(i, i + ng);
		}
		return res;
	}

	/**
	 * Lengths above 5 use 3, length 5 uses 2, shorter ones 1.
	 */
	public static int getMin(int l) {
		if (l > 5) {
			return 3;
		}
		if (l == 5) {
			return 2;
		}
		return 1;
	}

	/**
	 * Lengths above 5 use 4, length 5 uses 3, shorter ones at most 2, so length 1 gives sizes 1 to
	 * 1.
	 */
	public static int getMax(int l) {
		if (l > 5) {
			return 4;
		}
		if (l == 5) {
			return 3;
		}
		return Math.min(l, 2);
	}

	/**
	 * Creates the spell index document of a word: the stored word, its language and its ngrams
	 * of length ng1 to ng2. All fields are untokenized.
	 */
	public static Document createDocument(String word, String language, int ng1, int ng2) {
		Document doc = new Document();
		// Stored because suggestSimilar reads the word back from the hit.
		doc.add(new StringField(F_WORD, word, Field.Store.YES));
		// A word indexed without a language never matches a language filter.
		if (!language.isEmpty()) {
			doc.add(new StringField(F_LANGUAGE, language, Field.Store.NO));
		}
		FieldType gramType = new FieldType(StringField.TYPE_NOT_STORED);
		// Frequencies let a gram occurring twice in a word weigh more.
		gramType.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
		gramType.freeze();
		int len = word.length();
		for (int ng = ng1; ng <= ng2; ng++) {
			// Stays null when the word is shorter than ng, so no end field is added.
			String end = null;
			for (int i = 0; i < len - ng + 1; i++) {
				String gram = word.substring(i, i + ng);
				// freqs for scoring the multivalued n-gram fields
				doc.add(new Field("gram" + ng, gram, gramType));
				if (i == 0) {
					doc.add(new StringField("start" + ng, gram, Field.Store.NO));
				}
				end = gram;
			}
			if (end != null) {
				doc.add(new StringField("end" + ng, end, Field.Store.NO));
			}
		}
		return doc;
	}

}
