/*
 * Lists the type tags of a value-range union, where NONE, with value 0, means no value is set.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

@SuppressWarnings("unused")
public final class ValueRangeDataVariant {
  private ValueRangeDataVariant() { }
  public static final byte NONE = 0;
  public static final byte TextValueRangeData = 1;
  public static final byte TranslatedValueRangeData = 2;
  public static final byte NumericValueRangeData = 3;

  public static final String[] names = { "NONE", "TextValueRangeData", "TranslatedValueRangeData", "NumericValueRangeData", };

  /**
   * Indexes names directly, so any e outside 0..3 throws ArrayIndexOutOfBoundsException.
   */
  public static String name(int e) { return names[e]; }
}
