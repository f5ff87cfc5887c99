/*
 * Holds one numeric range as three doubles, min, max and step, in a FlatBuffers table that serves
 * as the element type of both vectors in NumericValueRangeData. Each accessor reads its double
 * through the vtable and returns 0.0 when the field is absent. The table is written with
 * createNumericValueRangeDataItem or with start/add/end.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class NumericValueRangeDataItem extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static NumericValueRangeDataItem getRootAsNumericValueRangeDataItem(ByteBuffer _bb) { return getRootAsNumericValueRangeDataItem(_bb, new NumericValueRangeDataItem()); }
  public static NumericValueRangeDataItem getRootAsNumericValueRangeDataItem(ByteBuffer _bb, NumericValueRangeDataItem obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public NumericValueRangeDataItem __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * A missing min reads as 0.0, the same as an explicit 0.0, so readers cannot tell the two apart.
   */
  public double min() { int o = __offset(4); return o != 0 ? bb.getDouble(o + bb_pos) : 0.0; }
  public double max() { int o = __offset(6); return o != 0 ? bb.getDouble(o + bb_pos) : 0.0; }
  public double step() { int o = __offset(8); return o != 0 ? bb.getDouble(o + bb_pos) : 0.0; }

  public static int createNumericValueRangeDataItem(FlatBufferBuilder builder,
      double min,
      double max,
      double step) {
    builder.startTable(3);
    // Fields are added as step, max, min. All three are 8 bytes, so the order does not change
    // padding, and readers locate each field by its slot.
    NumericValueRangeDataItem.addStep(builder, step);
    NumericValueRangeDataItem.addMax(builder, max);
    NumericValueRangeDataItem.addMin(builder, min);
    return NumericValueRangeDataItem.endNumericValueRangeDataItem(builder);
  }

  public static void startNumericValueRangeDataItem(FlatBufferBuilder builder) { builder.startTable(3); }
  /**
   * Slot 0 maps to vtable offset 4, which min() reads. In general slot n maps to 4 + 2n, so slot 2
   * (step) is read at offset 8.
   */
  public static void addMin(FlatBufferBuilder builder, double min) { builder.addDouble(0, min, 0.0); }
  public static void addMax(FlatBufferBuilder builder, double max) { builder.addDouble(1, max, 0.0); }
  public static void addStep(FlatBufferBuilder builder, double step) { builder.addDouble(2, step, 0.0); }
  public static int endNumericValueRangeDataItem(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public NumericValueRangeDataItem get(int j) { return get(new NumericValueRangeDataItem(), j); }
    /**
     * Follows the 4-byte offset at vector start + 4*j to an item table. Passing obj reuses it.
     */
    public NumericValueRangeDataItem get(NumericValueRangeDataItem obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
