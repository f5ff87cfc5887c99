/*
 * Codes for the kind of value a field holds, numbered from 1.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

@SuppressWarnings("unused")
public final class ValueType {
  private ValueType() { }
  public static final byte Text = 1;
  public static final byte Number = 2;
  public static final byte ValueRange = 3;

  public static final String[] names = { "Text", "Number", "ValueRange", };

  /**
   * Subtracting Text maps codes 1..3 onto indices 0..2, so Number gives "Number".
   */
  public static String name(int e) { return names[e - Text]; }
}
