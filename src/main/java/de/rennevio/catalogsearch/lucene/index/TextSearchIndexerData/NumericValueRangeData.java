/*
 * Wraps a FlatBuffers table with two vectors of NumericValueRangeDataItem (value and
 * convertedValue), an int physicalQuantity and a double conversionFactor. A reader reads each
 * vector element by element through value(j) or convertedValue(j) with the matching length method,
 * or as a whole through the nested Vector view. A writer builds the item tables first and collects
 * their offsets into vectors with createValueVector or createConvertedValueVector. Those vector
 * offsets then go to createNumericValueRangeData.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class NumericValueRangeData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static NumericValueRangeData getRootAsNumericValueRangeData(ByteBuffer _bb) { return getRootAsNumericValueRangeData(_bb, new NumericValueRangeData()); }
  public static NumericValueRangeData getRootAsNumericValueRangeData(ByteBuffer _bb, NumericValueRangeData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public NumericValueRangeData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public NumericValueRangeDataItem value(int j) { return value(new NumericValueRangeDataItem(), j); }
  /**
   * j is unchecked. The offset of element j sits at vector start + 4*j and is resolved to the item
   * table. An absent vector gives null here but 0 from valueLength(), so a loop bounded by the
   * length never reaches the null case.
   */
  public NumericValueRangeDataItem value(NumericValueRangeDataItem obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int valueLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public NumericValueRangeDataItem.Vector valueVector() { return valueVector(new NumericValueRangeDataItem.Vector()); }
  /**
   * The returned view shares bb with this table and treats each 4-byte element as an offset to an
   * item table.
   */
  public NumericValueRangeDataItem.Vector valueVector(NumericValueRangeDataItem.Vector obj) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public NumericValueRangeDataItem convertedValue(int j) { return convertedValue(new NumericValueRangeDataItem(), j); }
  public NumericValueRangeDataItem convertedValue(NumericValueRangeDataItem obj, int j) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int convertedValueLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public NumericValueRangeDataItem.Vector convertedValueVector() { return convertedValueVector(new NumericValueRangeDataItem.Vector()); }
  public NumericValueRangeDataItem.Vector convertedValueVector(NumericValueRangeDataItem.Vector obj) { int o = __offset(6); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public int physicalQuantity() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * The default is 1.0 rather than 0.0, so a table written without this field reads back a factor
   * of 1.0.
   */
  public double conversionFactor() { int o = __offset(10); return o != 0 ? bb.getDouble(o + bb_pos) : 1.0; }

  public static int createNumericValueRangeData(FlatBufferBuilder builder,
      int valueOffset,
      int convertedValueOffset,
      int physicalQuantity,
      double conversionFactor) {
    builder.startTable(4);
    // The 8-byte double goes first, then the three 4-byte fields, to keep alignment padding small.
    NumericValueRangeData.addConversionFactor(builder, conversionFactor);
    NumericValueRangeData.addPhysicalQuantity(builder, physicalQuantity);
    NumericValueRangeData.addConvertedValue(builder, convertedValueOffset);
    NumericValueRangeData.addValue(builder, valueOffset);
    return NumericValueRangeData.endNumericValueRangeData(builder);
  }

  public static void startNumericValueRangeData(FlatBufferBuilder builder) { builder.startTable(4); }
  public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(0, valueOffset, 0); }
  /**
   * Filled in reverse because the builder prepends. With data = {a, b, c}, c is added first and a
   * ends up at index 0.
   */
  public static int createValueVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startValueVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addConvertedValue(FlatBufferBuilder builder, int convertedValueOffset) { builder.addOffset(1, convertedValueOffset, 0); }
  public static int createConvertedValueVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startConvertedValueVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addPhysicalQuantity(FlatBufferBuilder builder, int physicalQuantity) { builder.addInt(2, physicalQuantity, 0); }
  /**
   * Passing exactly 1.0 stores nothing, yet readers still get 1.0 through the default in
   * conversionFactor().
   */
  public static void addConversionFactor(FlatBufferBuilder builder, double conversionFactor) { builder.addDouble(3, conversionFactor, 1.0); }
  public static int endNumericValueRangeData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public NumericValueRangeData get(int j) { return get(new NumericValueRangeData(), j); }
    public NumericValueRangeData get(NumericValueRangeData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
