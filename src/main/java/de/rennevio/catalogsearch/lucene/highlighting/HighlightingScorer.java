/*
 * Extends Lucene's QueryScorer so that numeric tokens falling inside range conditions count as
 * hits. While the highlighter extracts terms, the custom extractor collects [from, to] pairs from
 * range queries on the scorer's field, unwraps PSolQuery through its weight, and leaves other
 * queries to the default extraction. getTokenScore then gives 1 to any token the base scorer
 * scored 0 whose parsed value lies in a collected range. The per-fragment rangeScore adds these
 * hits to the fragment score.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQuery;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolWeight;
import de.rennevio.catalogsearch.lucene.search.ValueRangeQuery;
import de.rennevio.util.NumUtils;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.WeightedSpanTerm;
import org.apache.lucene.search.highlight.WeightedSpanTermExtractor;
import org.apache.lucene.util.NumericUtils;

/**
 * Custom scorer implementation for {@link org.apache.lucene.search.highlight.Highlighter} class.<br/>
 *
 * This implementation of Scorer has capability of ranges scoring. As soon as query component is a DoubleRange query,
 * {@link PointRangeQuery} or {@link ValueRangeQuery} we try to get values from it (min and max range value)
 * to take in the account during scoring token.
 *
 */
public class HighlightingScorer extends QueryScorer {

    private final String fieldName;
    /**
     * Flat pairs: each even index holds a lower bound and the next odd index its upper bound;
     * filled during extraction and not reset by startFragment.
     */
    private DoubleArrayList rangeList;
    /**
     * Set in init; getTokenScore skips range scoring while it is null.
     */
    private CharTermAttribute termAttr;
    /**
     * Counts the range hits of the current fragment; reset in startFragment and added in
     * getFragmentScore.
     */
    private float rangeScore = 0;

    public HighlightingScorer(Query query, String field) {
        super(query, field);

        this.fieldName = field;
    }

    /**
     * Bounds are widened by 0.00001 each way, so 10 to 20 is stored as 9.99999 to 20.00001 and
     * values equal to a limit still pass the inclusive comparisons despite small rounding.
     */
    private void addRange(double from, double to) {
        if (rangeList == null) {
            rangeList = new DoubleArrayList();
        }
        // small tolerance for the >= and <= comparisons
        rangeList.add(from - 0.00001);
        rangeList.add(to + 0.00001);
    }

    /*
     * override
     */

    @Override
    public TokenStream init(TokenStream tokenStream) throws IOException {
        final TokenStream stream = super.init(tokenStream);

        // Taken from the stream passed in and read later for the text of the current token.
        termAttr = tokenStream.getAttribute(CharTermAttribute.class);

        return stream;
    }

    @Override
    public float getFragmentScore() {
        float baseScore = super.getFragmentScore();

        return baseScore + rangeScore;
    }

    @Override
    public void startFragment(TextFragment newFragment) {
        super.startFragment(newFragment);
        // Range hits are counted per fragment.
        rangeScore = 0;
    }

    @Override
    protected WeightedSpanTermExtractor newTermExtractor(String defaultField) {
        return new WeightedSpanTermExtractor(defaultField) {
            @Override
            protected void extract(Query query, float boost, Map<String, WeightedSpanTerm> terms) throws IOException {
                if (query instanceof PSolQuery) {
                    LeafReaderContext context = getLeafContext();
                    // A searcher over the current leaf alone, with caching off, builds the
                    // PSolWeight whose extractWeightedSpanTerms reports span terms for this field.
                    IndexSearcher searcher = new IndexSearcher(context);
                    // disable the query cache
                    searcher.setQueryCache(null);

                    PSolWeight w = (PSolWeight) searcher.createWeight(query, ScoreMode.COMPLETE_NO_SCORES, 1);
                    // Sub-queries handed back go through extract again, so range queries nested
                    // inside a PSolQuery reach the branches below.
                    w.extractWeightedSpanTerms(context, HighlightingScorer.this.fieldName, terms, q -> {
                        try {
                            extract(q, boost, terms);
                        } catch (IOException ignored) {
                        }
                    });
                } else if (query.getClass().getName().contains("DoubleRange")) {
                    // Recognised by class name and parsed from toString: the text before the first
                    // ':' must equal the field, the rest must start with '<', and the first
                    // [low:high] pair is read; f:<x[10:20]> gives 10 to 20, and without a closing
                    // ']' the upper bound stays +infinity.
                    String data = query.toString();
                    int index = data.indexOf(':');
                    if (index > 0) {
                        String field = data.substring(0, index);
                        if (field.equals(HighlightingScorer.this.fieldName)) {
                            String substr = data.substring(index + 1);
                            if (substr.startsWith("<")) {
                                int start = substr.indexOf('[');
                                if (start != -1) {
                                    int sep = substr.indexOf(':', start + 1);
                                    if (sep != -1) {
                                        String sLow = substr.substring(start + 1, sep);
                                        double low = NumUtils.getNumeric(sLow);
                                        double high = Double.POSITIVE_INFINITY;
                                        int end = substr.indexOf(']', sep + 1);
                                        if (end != -1) {
                                            String sHigh = substr.substring(sep + 1, end);
                                            high = NumUtils.getNumeric(sHigh);
                                        }

                                        addRange(low, high);
                                    }
                                }
                            }
                        }
                    }
                } else if (query instanceof ValueRangeQuery) {
                    ValueRangeQuery vrQuery = (ValueRangeQuery) query;

                    boolean fieldMatches = false;
                    // The field matches when it equals the scorer field or continues with '@': for
                    // field size, both size and size@mm match, sizes does not.
                    int idx = vrQuery.field.indexOf(HighlightingScorer.this.fieldName);
                    if (idx == 0) {
                        if (vrQuery.field.length() == HighlightingScorer.this.fieldName.length()) {
                            fieldMatches = true;
                        } else if (vrQuery.field.charAt(HighlightingScorer.this.fieldName.length()) == '@') {
                            fieldMatches = true;
                        }
                    }

                    if (fieldMatches) {
                        addRange(vrQuery.getMin(), vrQuery.getMax());
                    }
                } else if (query instanceof PointRangeQuery) {
                    PointRangeQuery rq = (PointRangeQuery) query;
                    // Also accepts the numbervalues field; only the first dimension is decoded,
                    // going from sortable bytes to a long and then to a double.
                    if (rq.getField().equals(HighlightingScorer.this.fieldName) || rq.getField().equals("numbervalues")) {
                        byte[] lp = rq.getLowerPoint();
                        byte[] up = rq.getUpperPoint();

                        double low = NumericUtils.sortableLongToDouble(NumericUtils.sortableBytesToLong(lp, 0));
                        double high = NumericUtils.sortableLongToDouble(NumericUtils.sortableBytesToLong(up, 0));

                        addRange(low, high);
                    }
                } else {
                    super.extract(query, boost, terms);
                }
            }
        };
    }

    @Override
    public float getTokenScore() {
        float score = super.getTokenScore();

        // Range scoring applies only to tokens the query terms left at 0, and only once some range
        // has been collected.
        if (score == 0 && rangeList != null && !rangeList.isEmpty() && termAttr != null) {
            String termText = termAttr.toString();

            // try to parse
            double value = NumUtils.getNumeric(termText);
            // Plain number parsing comes first, inch notation is the fallback, and NaN from both
            // means the range check is skipped.
            if (Double.isNaN(value)) {
                value = NumUtils.parseInch(termText);
            }

            if (!Double.isNaN(value)) {
                // The first range containing the value scores the token 1 and adds one hit to
                // rangeScore; the break keeps overlapping ranges from counting the token twice.
                for (int i = 0; i < rangeList.size(); i += 2) {
                    if (value >= rangeList.getDouble(i) && value <= rangeList.getDouble(i + 1)) {
                        score = 1;
                        rangeScore += 1;
                        break;
                    }
                }
            }
        }

        return score;
    }
}
