/*
 * Lists the type tags of a table-row column union, where NONE, with value 0, means no value is
 * set.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

@SuppressWarnings("unused")
public final class TableRowColumnVariant {
  private TableRowColumnVariant() { }
  public static final byte NONE = 0;
  public static final byte StringData = 1;
  public static final byte NumericData = 2;
  public static final byte TextValueData = 3;
  public static final byte ValueRangeData = 4;

  public static final String[] names = { "NONE", "StringData", "NumericData", "TextValueData", "ValueRangeData", };

  /**
   * Indexes names directly, so e must lie in 0..4 or an ArrayIndexOutOfBoundsException is thrown.
   */
  public static String name(int e) { return names[e]; }
}
