/*
 * Accessor and builder for a three-field FlatBuffers table: two doubles, value and convertedValue,
 * plus an int physicalQuantity. A reader gets an instance from getRoot or __assign, and each
 * accessor finds its field through the vtable, falling back to the default when the field is
 * absent. A writer uses createNumericData or the start/add/end sequence on a FlatBufferBuilder.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class NumericData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static NumericData getRootAsNumericData(ByteBuffer _bb) { return getRootAsNumericData(_bb, new NumericData()); }
  public static NumericData getRootAsNumericData(ByteBuffer _bb, NumericData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public NumericData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * An absent field reads as 0.0, the same as a stored 0.0, because the add methods skip values
   * equal to their default.
   */
  public double value() { int o = __offset(4); return o != 0 ? bb.getDouble(o + bb_pos) : 0.0; }
  public double convertedValue() { int o = __offset(6); return o != 0 ? bb.getDouble(o + bb_pos) : 0.0; }
  public int physicalQuantity() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  public static int createNumericData(FlatBufferBuilder builder,
      double value,
      double convertedValue,
      int physicalQuantity) {
    builder.startTable(3);
    // The two 8-byte doubles go in before the 4-byte int so the builder needs less alignment
    // padding. Readers find each field by its slot, so this order does not affect them.
    NumericData.addConvertedValue(builder, convertedValue);
    NumericData.addValue(builder, value);
    NumericData.addPhysicalQuantity(builder, physicalQuantity);
    return NumericData.endNumericData(builder);
  }

  public static void startNumericData(FlatBufferBuilder builder) { builder.startTable(3); }
  public static void addValue(FlatBufferBuilder builder, double value) { builder.addDouble(0, value, 0.0); }
  public static void addConvertedValue(FlatBufferBuilder builder, double convertedValue) { builder.addDouble(1, convertedValue, 0.0); }
  /**
   * Slot 2 maps to vtable offset 8 (4 + 2*2), which physicalQuantity() reads. A value of 0 is not
   * stored at all.
   */
  public static void addPhysicalQuantity(FlatBufferBuilder builder, int physicalQuantity) { builder.addInt(2, physicalQuantity, 0); }
  public static int endNumericData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public NumericData get(int j) { return get(new NumericData(), j); }
    public NumericData get(NumericData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
