package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.ScorerSupplier;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.DocIdSetBuilder;
import org.apache.lucene.util.NumericUtils;

/**
 * A 32-byte point is a 16-byte min point followed by a 16-byte max point. Each half is an 8-byte
 * sortable double followed by an 8-byte metadata long, read at offsets 8 and 24. In that long, the
 * upper 32 bits hold the float step, bits 8 to 31 hold the physical quantity and the low byte
 * holds the number flags. The flag's low nibble is the kind and its high nibble the low-priority
 * marker. 16-byte points skip all flag checks.
 */
public class ValueRangeQuery extends Query
{
    public final String field;
    public final boolean searchOriginalValue;
    public final boolean searchExactValue;
    public final int physicalQuantity;
    public double minValue;
    public double maxValue;
    public double originalValue = Double.NaN;
    /**
     * The lower bound is in bytes 0 to 7 and the upper bound in bytes 8 to 15, sortable-encoded
     * once in the constructor. Later writes to minValue or maxValue don't change what the query
     * matches.
     */
    public final byte[] ranges;
    public final int bytesPerDim;

    private record ValueRangeMatcher(boolean searchOriginalValue, int physicalQuantity, boolean searchExactValue)
    {
        /**
         * Applies the same flag rules as matches() to a cell corner. The sortable encoding flips
         * the sign bit, so a first byte of -128 is a zero byte in the decoded long. Together with
         * the zero check on the next three bytes, this requires the float step to be zero.
         */
        private boolean pointMatchesQuery(byte[] value, int offset)
        {
            // Check Prefix first
            if (value[offset] != -128) return false;

            // Check number flags
            long longValue = NumericUtils.sortableBytesToLong(value, offset);
            int rightHalf = (int) longValue;
            int nf = rightHalf & 0xFF;

            // Ignore indexed points that contain only converted values if we only search for original values
            if ((nf & 0x0f) == FieldDefinitions.NumberFlag.Converted.ordinal() && searchOriginalValue)
            {
                return false;
            }
            // Ignore indexed points that contain only original values if we only search for converted values AND the
            // Referencequantity of the indexed point differs from the type of the quantity we search for
            else if (((nf & 0x0f) == FieldDefinitions.NumberFlag.Original.ordinal() ||
                    (nf & 0x0f) == FieldDefinitions.NumberFlag.NoUnit.ordinal()) && !searchOriginalValue)
            {
                return false;
            }
            // If we only search for converted values we have to check the Referencequantity also
            else if (!searchOriginalValue)
            {
                int pq = rightHalf >> 8;
                if (pq != physicalQuantity) return false;
            }
            
            // Since we don't need the remaining 3 bytes to check if the query matches,
            // we can check if all remaining bits of the 4 byte integer part is 0 to skip non-matching points early
            for (int i = offset + 1; i < offset + 4; i++)
            {
                if (value[i] != 0) return false;
            }

            return true;
        }

        private boolean pointMatchesQuery(byte[] value)
        {
            if (value.length == 16)
            {
                return true;
            }

            return pointMatchesQuery(value, 8) && pointMatchesQuery(value, 24);
        }

        /**
         * Compare the query ranges to the cell given by minPackedValue and maxPackedValue in the given dimension.
         * <br>
         * The result is a {@link PointValues.Relation} ordinal in the low 16 bits; bit 16 is set if the cell
         * holds low-priority points.
         */
        public int compare(byte[] queryPackedValue, byte[] minPackedValue, byte[] maxPackedValue, int numDims, int bytesPerDim, int dim)
        {
            int minOffset = dim * bytesPerDim;
            int maxOffset = minOffset+bytesPerDim*numDims;
            // A cell is outside when the query ends below the smallest point minimum in the cell
            // or starts above the largest point maximum. For example, query [5, 8] is outside a
            // cell whose minima start at 10.
            if (Arrays.compareUnsigned(queryPackedValue, 8, 16, minPackedValue, minOffset, minOffset + bytesPerDim) < 0 ||
                    Arrays.compareUnsigned(queryPackedValue, 0, 8, maxPackedValue, maxOffset, maxOffset + bytesPerDim) > 0)
            {
                return PointValues.Relation.CELL_OUTSIDE_QUERY.ordinal();
            }
            else  if (!searchExactValue && pointMatchesQuery(maxPackedValue)
                && Arrays.compareUnsigned(queryPackedValue, 8, 16, maxPackedValue, minOffset, minOffset + bytesPerDim) >= 0 &&
                pointMatchesQuery(minPackedValue) &&
                Arrays.compareUnsigned(queryPackedValue, 8, 16, minPackedValue, maxOffset, maxOffset + bytesPerDim) <= 0)
            {
                // Inside is reported only for non-exact searches whose two corners pass
                // pointMatchesQuery and the bound tests. Every other cell that isn't outside is
                // reported as crossing, so each of its points goes through matches().
                int ret = PointValues.Relation.CELL_INSIDE_QUERY.ordinal();

                // min and max are perhaps the same point, but this is the last bit of information that we analyze to improve computing times.
                if (minPackedValue.length > 16)
                {
                    // Byte 15 is the low byte of the min corner's metadata, its number flags. A
                    // high nibble of exactly 1 sets bit 16 as the low-priority marker. Bytes are
                    // signed, so high nibbles 8 to 15 shift to negative values and don't count.
                    int nf = minPackedValue[15];
                    nf = nf >> 4;
                    if (nf == 1) ret |= 1 << 16;
                }
                return ret;
            }
            else
            {
                return PointValues.Relation.CELL_CROSSES_QUERY.ordinal();
            }
        }

        /**
         * Check if the query range overlaps the point represented by packedValue.
         * <br><br>
         * This helper method abstracts the distinction between points with 2 dimensions and 1 dimension:
         * <ul>
         * <li>If the bytesLength of packedValue is 32 we have two different points whose minimum and maximum value is stored into one point with two dimensions {@code packedValue = minPoint+maxPoint}</li>
         * <li>If the bytesLength of packedValue is 16 then minPoint equals maxPoint and is only stored once with one dimension {@code packedValue = valuePoint}</li>
         * </ul>
         * We treat both cases equally by passing in the dimension that we want to be compared.<br>
         * @param dim the dimension whose byte[] section will be compared with queryPackedValue
         */
        public boolean matches(byte[] queryPackedValue, byte[] packedValue, int numDims, int bytesPerDim, int dim)
        {
            int minOffset = dim * bytesPerDim;
            int maxOffset = minOffset+bytesPerDim*numDims;

            // Sortable bytes compared unsigned follow double order. The point matches when query
            // upper >= point min and query lower <= point max, and touching ends count, so [1, 5]
            // matches a point [5, 9].
            return Arrays.compareUnsigned(queryPackedValue, 8, 16, packedValue, minOffset, minOffset + bytesPerDim) >= 0 &&
                    Arrays.compareUnsigned(queryPackedValue, 0, 8, packedValue, maxOffset, maxOffset + bytesPerDim) <= 0;
        }

        public int compare(byte[] queryPackedValue, byte[] minPackedValue, byte[] maxPackedValue, int numDims, int bytesPerDim)
        {
            int dim = 0;

            if (minPackedValue.length == 16)
            {
                return compare(queryPackedValue, minPackedValue, maxPackedValue, 1, bytesPerDim, dim);
            }
            else
            {
                return compare(queryPackedValue, minPackedValue, maxPackedValue, 2, bytesPerDim, dim);
            }
        }

        /**
         * Check if the query range matches the point represented by packedValue.<br>
         * Points that only contain converted values are only returned if searchOriginalValue is false.
         * Points must match the referencequantity if searchOriginalValue is false.
         * Points must contain the value of the query if searchExactValue is true.
         *
         * @return 0 if the point does not match, otherwise 1 plus the low-priority flag of the point
         */
        public int matches(byte[] queryPackedValue, byte[] packedValue, int numDims, int bytesPerDim)
        {
            int dim = 0;

            if (matches(queryPackedValue, packedValue, numDims, bytesPerDim, dim))
            {
                if (packedValue.length == 16)
                {
                    return 1;
                }
                else if (searchExactValue && Arrays.compareUnsigned(packedValue, 0, 16, packedValue, 16, 32) != 0)
                {
                    // The query searches for an exact value but the point does not contain an exact value
                    return 0;
                }

                long longValue = NumericUtils.sortableBytesToLong(packedValue, 8);
                int rightHalf = (int) longValue;
                int nf = rightHalf & 0xFF;

                // nf was masked to one byte, so lowPrio is 0 to 15. Callers treat any return above
                // 1 as low priority.
                int lowPrio = nf >> 4;
                nf &= 0x0f;

                // Ignore indexed points that contain only converted values if we only search for original values
                if (nf == FieldDefinitions.NumberFlag.Converted.ordinal() && searchOriginalValue)
                {
                    return 0;
                }
                // Ignore indexed points that contain only original values if we only search for converted values AND the
                // Referencequantity of the indexed point differs from the type of the quantity we search for
                else if ((nf == FieldDefinitions.NumberFlag.Original.ordinal() ||
                        nf == FieldDefinitions.NumberFlag.NoUnit.ordinal()) && !searchOriginalValue)
                {
                    return 0;
                }
                // If we only search for converted values we have to check the Referencequantity also
                else if (!searchOriginalValue)
                {
                    // This is an arithmetic shift, so a set bit 31 gives a negative quantity.
                    int pq = rightHalf >> 8;
                    if (pq != physicalQuantity) return 0;
                }

                // A step of 0, a negative step or NaN skips all grid checks and matches.
                float step = Float.intBitsToFloat((int) (longValue >> 32));

                if (step > 0)
                {
                    double valueMin = NumericUtils.sortableLongToDouble(NumericUtils.sortableBytesToLong(queryPackedValue, 0));
                    double valueMax = NumericUtils.sortableLongToDouble(NumericUtils.sortableBytesToLong(queryPackedValue, 8));

                    // If we search just a scalar value that is not stepwise but all values between min and max must be
                    // int the discrete range, thats why we just need to check, if the value of the point matches the scalar.
                    if (valueMin == valueMax)
                    {
                        double indexMin = NumericUtils.sortableLongToDouble(NumericUtils.sortableBytesToLong(packedValue, 0));
                        double x = (valueMin - indexMin) / step;
                        // A scalar query matches within a tenth of a step of a grid point indexMin
                        // + k * step. With indexMin 10 and step 2.5, 15 gives x = 2 and 15.2 gives
                        // 2.08, both matching; 16 gives 2.4 and fails.
                        boolean matches = Math.abs(x - Math.round(x)) <= 0.1; // Maximum tolerance 10%
                        return matches ? 1 + lowPrio : 0;
                    }
                    else if (valueMin == Double.NEGATIVE_INFINITY || valueMax == Double.POSITIVE_INFINITY)
                    {
                        return 1 + lowPrio;
                    }
                    else if (valueMax - valueMin > step)
                    {
                        return 1 + lowPrio;
                    }

                    // Also we have to check, if min and max of the query are discrete coherent values if step > 0
                    double indexMin = NumericUtils.sortableLongToDouble(NumericUtils.sortableBytesToLong(packedValue, 0));
                    // Otherwise both bounds must lie on the grid, anchored at the point's min
                    // value, within 1e-5. With indexMin 0 and step 0.5, [1.0, 1.5] matches but
                    // [1.1, 1.4] does not.
                    double x = Math.round((valueMin - indexMin) / step) * step;
                    double y = Math.round((valueMax - indexMin) / step) * step;

                    boolean matches = Math.abs(x - (valueMin - indexMin)) < 1e-5 &&
                            Math.abs(y - (valueMax - indexMin)) < 1e-5;

                    return matches ? 1 + lowPrio : 0;
                }
                else
                {
                    return 1 + lowPrio;
                }
            }

            return 0;
        }
    }

    /**
     * Use the static factory methods unless you know what you do
     */
    ValueRangeQuery(String field, double lower, double upper, boolean searchConverted, int physicalQuantity, boolean exactSearch)
    {
        this.field = field;

        this.minValue = lower;
        this.maxValue = upper;

        // The flag is stored inverted. searchConverted true means converted values are searched
        // and physicalQuantity must match.
        this.searchOriginalValue = !searchConverted;
        this.searchExactValue = exactSearch;
        this.physicalQuantity = physicalQuantity;

        this.ranges = new byte[16];
        encode(lower, ranges, 0);
        encode(upper, ranges, 8);

        this.bytesPerDim = 8;
    }

    /**
     * Use the static factory methods unless you know what you do
     */
    ValueRangeQuery(String field, double lower, double upper)
    {
        this(field, lower, upper, false, 0, false);
    }

    public double getMin()
    {
        return minValue;
    }

    public double getMax()
    {
        return maxValue;
    }

    boolean isSearchOriginalValue()
    {
        return searchOriginalValue;
    }

    public static Query newIntersectsQuery(String field, double lower, double upper, boolean searchConverted,
                                           int physicalQuantity)
    {
        return new ValueRangeQuery(field, lower, upper, searchConverted, physicalQuantity, false);
    }

    public static Query newIntersectsQuery(String field, double lower, double upper, double originalValue,
                                           boolean searchConverted, int physicalQuantity, boolean exactSearch)
    {
        var query = new ValueRangeQuery(field, lower, upper, searchConverted, physicalQuantity, exactSearch);
        query.originalValue = originalValue;
        return query;
    }

    /**
     * Encode a double into a byte buffer in sortable form.
     */
    private static void encode(double val, byte[] bytes, int offset)
    {
        NumericUtils.longToSortableBytes(NumericUtils.doubleToSortableLong(val), bytes, offset);
    }

    @Override
    public void visit(QueryVisitor visitor)
    {
        if (visitor.acceptField(field))
        {
            visitor.visitLeaf(this);
        }
    }

    @Override
    public final Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost)
    {
        return new ConstantScoreWeight(ValueRangeQuery.this, boost)
        {
            private ValueRangeIntersectVisitor getIntersectVisitor(DocIdSetBuilder result)
            {
                return new ValueRangeIntersectVisitor(result,
                        new ValueRangeMatcher(searchOriginalValue, physicalQuantity, searchExactValue));
            }

            @Override
            public ScorerSupplier scorerSupplier(LeafReaderContext context) throws IOException
            {
                LeafReader reader = context.reader();

                PointValues values = reader.getPointValues(field);
                if (values == null)
                {
                    // No docs in this segment had any points fields
                    return null;
                }
                FieldInfo fieldInfo = reader.getFieldInfos().fieldInfo(field);
                if (fieldInfo == null)
                {
                    // No docs in this segment indexed this field at all
                    return null;
                }

                boolean allDocsMatch = false;
                float scoreMultiplier = 1;

                byte[] minPackedValue = values.getMinPackedValue();

                // When every document in the segment has a point, the segment bounds are compared
                // once. If the whole segment is inside, all documents match without visiting
                // points, and the low-priority marker halves the score of every document in the
                // segment.
                if (values.getDocCount() == reader.maxDoc())
                {
                    ValueRangeMatcher matcher = new ValueRangeMatcher(searchOriginalValue, physicalQuantity,
                            searchExactValue);

                    int match = matcher.compare(ranges, minPackedValue, values.getMaxPackedValue(), minPackedValue.length == 32 ? 2 : 1, bytesPerDim);

                    if ((match & 0xffff) == PointValues.Relation.CELL_INSIDE_QUERY.ordinal())
                    {
                        if ((match >> 16) == 1) scoreMultiplier = 0.5f;
                        allDocsMatch = true;
                    }
                }

                float sc = score() * scoreMultiplier;

                var weight = this;

                if (allDocsMatch)
                {
                    // all docs have a value and all points are within bounds, so everything matches
                    return new ScorerSupplier()
                    {
                        @Override
                        public Scorer get(long leadCost)
                        {
                            return new ConstantScoreScorer(weight, sc, scoreMode, DocIdSetIterator.all(reader.maxDoc()));
                        }

                        @Override
                        public long cost()
                        {
                            return reader.maxDoc();
                        }
                    };
                }
                else
                {
                    return new ScorerSupplier()
                    {

                        final DocIdSetBuilder result = new DocIdSetBuilder(reader.maxDoc(), values, field);
                        final ValueRangeIntersectVisitor visitor = getIntersectVisitor(result);
                        long cost = -1;

                        @Override
                        public Scorer get(long leadCost) throws IOException
                        {
                            // ScorerSupplier.get may only be called once; a second call would
                            // intersect again into the same builder.
                            values.intersect(visitor);
                            DocIdSetIterator iterator = result.build().iterator();
                            // scoreMultiplier applies only to the all-match path above. Here
                            // ValueRangeScorer halves the score of each low-priority document
                            // instead.
                            if (visitor.lowPrioDocs.isEmpty())
                            {
                                return new ConstantScoreScorer(weight, score(), scoreMode, iterator);
                            }
                            else
                            {
                                return new ValueRangeScorer(weight, score(), visitor.lowPrioDocs, iterator);
                            }
                        }

                        @Override
                        public long cost()
                        {
                            // The estimate is computed once and cached.
                            if (cost == -1)
                            {
                                // Computing the cost may be expensive, so only do it if necessary
                                cost = values.estimateDocCount(visitor);
                                assert (cost >= 0);
                            }
                            return cost;
                        }
                    };
                }
            }

            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException
            {
                ScorerSupplier scorerSupplier = scorerSupplier(context);
                if (scorerSupplier == null)
                {
                    return null;
                }
                // Long.MAX_VALUE means no leading clause is assumed to cut the work.
                return scorerSupplier.get(Long.MAX_VALUE);
            }

            @Override
            public boolean isCacheable(LeafReaderContext ctx)
            {
                return true;
            }
        };
    }

    @Override
    public int hashCode()
    {
        int hash = classHash();
        hash = 31 * hash + field.hashCode();
        hash = 31 * hash + Arrays.hashCode(ranges);
        return hash;
    }

    @Override
    public final boolean equals(Object o)
    {
        return sameClassAs(o) && equalsTo(getClass().cast(o));
    }

    protected boolean equalsTo(ValueRangeQuery other)
    {
        return Objects.equals(field, other.field) && minValue == other.minValue && maxValue == other.maxValue
                && searchOriginalValue == other.searchOriginalValue && physicalQuantity == other.physicalQuantity
                && searchExactValue == other.searchExactValue;
    }

    @Override
    public String toString(String field)
    {
        final StringBuilder sb = new StringBuilder();
        if (!this.field.equals(field))
        {
            sb.append(this.field);
            sb.append(':');
        }
        sb.append("<ranges:");
        sb.append(toString(ranges));
        sb.append('>');
        return sb.toString();
    }

    /**
     * Returns the lower and upper bound of the range in a human-readable format for
     * debugging. This is used by {@link #toString(String)}.
     *
     * @param ranges The range bytes
     * @return human readable range string
     */
    private String toString(byte[] ranges)
    {
        int offset = 0;

        double lower = NumericUtils.sortableLongToDouble(NumericUtils.sortableBytesToLong(ranges, offset));

        offset = ranges.length / 2;
        double upper = NumericUtils.sortableLongToDouble(NumericUtils.sortableBytesToLong(ranges, offset));

        return "[" + lower + " : " + upper + "]";
    }

    /**
     * For cells reported inside, visit(docID) is called without values, and lowPriosMode from the
     * last compare marks those documents. A document counts as low priority if any of its cells or
     * points marked it, even when another of its points is normal.
     */
    class ValueRangeIntersectVisitor implements PointValues.IntersectVisitor
    {

        DocIdSetBuilder.BulkAdder adder;
        ValueRangeMatcher matcher;
        DocIdSetBuilder result;
        IntSet lowPrioDocs = new IntOpenHashSet();
        boolean lowPriosMode = false;

        ValueRangeIntersectVisitor(DocIdSetBuilder result, ValueRangeMatcher matcher)
        {
            this.result = result;
            this.matcher = matcher;
        }

        @Override
        public void grow(int count)
        {
            // visit uses the adder that grow returns, so grow must run before any visit.
            adder = result.grow(count);
        }

        @Override
        public void visit(int docID) throws IOException
        {
            adder.add(docID);

            if (lowPriosMode)
            {
                lowPrioDocs.add(docID);
            }
        }

        @Override
        public void visit(int docID, byte[] leaf) throws IOException
        {
            int numDims = leaf.length == 32 ? 2 : 1;
            int match = matcher.matches(ranges, leaf, numDims, bytesPerDim);

            if (match > 0)
            {
                adder.add(docID);
                if (match > 1) lowPrioDocs.add(docID);
            }
        }

        @Override
        public void visit(DocIdSetIterator iterator, byte[] leaf) throws IOException
        {
            int numDims = leaf.length == 32 ? 2 : 1;
            int match = matcher.matches(ranges, leaf, numDims, bytesPerDim);

            // All documents sharing this leaf value get the same result, so the value is checked
            // once.
            if (match > 0)
            {
                int docID;
                while ((docID = iterator.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
                {
                    adder.add(docID);
                    if (match > 1) lowPrioDocs.add(docID);
                }
            }
        }

        @Override
        public PointValues.Relation compare(byte[] minPackedValue, byte[] maxPackedValue)
        {
            // The mode is reset for each cell so a marker doesn't carry over to the next inside
            // cell.
            lowPriosMode = false;

            int numDims = minPackedValue.length == 32 ? 2 : 1;
            int match = matcher.compare(ranges, minPackedValue, maxPackedValue, numDims, bytesPerDim);

            if ((match >> 16) == 1) lowPriosMode = true;

            // The low 16 bits hold a Relation ordinal, and values() turns it back into the enum.
            return PointValues.Relation.values()[match & 0xffff];
        }
    }

    /**
     * A scorer that returns the default score, halved for low-priority documents.
     */
    private static class ValueRangeScorer extends Scorer
    {
        private final IntSet lowPrioDocs;
        private final DocIdSetIterator disi;
        private final float defaultScore;

        public ValueRangeScorer(Weight weight, float defaultScore, IntSet lowPrioDocs, DocIdSetIterator disi)
        {
            super(weight);

            this.lowPrioDocs = lowPrioDocs;
            this.disi = disi;
            this.defaultScore = defaultScore;
        }

        @Override
        public float getMaxScore(int upTo)
        {
            return defaultScore;
        }

        @Override
        public DocIdSetIterator iterator()
        {
            return disi;
        }

        @Override
        public TwoPhaseIterator twoPhaseIterator()
        {
            return null;
        }

        @Override
        public int docID()
        {
            return disi.docID();
        }

        @Override
        public float score() throws IOException
        {
            if (lowPrioDocs.contains(disi.docID()))
            {
                return defaultScore * 0.5f;
            }
            else
            {
                return defaultScore;
            }
        }
    }
}
