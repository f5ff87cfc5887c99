/*
 * Stores a FlatBuffers table of three fields: a boolean IsFm in slot 0, a byte dataType in slot 1,
 * and in slot 2 a union data table whose concrete type dataType names. Readers check dataType
 * first and pass data an instance of the matching table class, which it repositions onto the
 * stored table.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class ValueRangeData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static ValueRangeData getRootAsValueRangeData(ByteBuffer _bb) { return getRootAsValueRangeData(_bb, new ValueRangeData()); }
  public static ValueRangeData getRootAsValueRangeData(ByteBuffer _bb, ValueRangeData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ValueRangeData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Absent fields read as their defaults: false here, 0 for dataType and null from data.
   */
  public boolean IsFm() { int o = __offset(4); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public byte dataType() { int o = __offset(6); return o != 0 ? bb.get(o + bb_pos) : 0; }
  public Table data(Table obj) { int o = __offset(8); return o != 0 ? __union(obj, o + bb_pos) : null; }

  public static int createValueRangeData(FlatBufferBuilder builder,
      boolean isFm,
      byte dataType,
      int dataOffset) {
    builder.startTable(3);
    // Adding the 4-byte offset before the two 1-byte fields lets the builder pack them with less
    // padding, and read results do not depend on this order.
    ValueRangeData.addData(builder, dataOffset);
    ValueRangeData.addDataType(builder, dataType);
    ValueRangeData.addIsFm(builder, isFm);
    return ValueRangeData.endValueRangeData(builder);
  }

  public static void startValueRangeData(FlatBufferBuilder builder) { builder.startTable(3); }
  /**
   * Values equal to the default (false, 0, or offset 0) are not written, so they read back through
   * the defaults rather than from stored bytes.
   */
  public static void addIsFm(FlatBufferBuilder builder, boolean isFm) { builder.addBoolean(0, isFm, false); }
  public static void addDataType(FlatBufferBuilder builder, byte dataType) { builder.addByte(1, dataType, 0); }
  public static void addData(FlatBufferBuilder builder, int dataOffset) { builder.addOffset(2, dataOffset, 0); }
  public static int endValueRangeData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public ValueRangeData get(int j) { return get(new ValueRangeData(), j); }
    public ValueRangeData get(ValueRangeData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
