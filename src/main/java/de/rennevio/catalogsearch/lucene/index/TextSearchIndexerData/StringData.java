/*
 * A one-field FlatBuffers table wrapping a single string. value() decodes it, the ByteBuffer
 * variants expose its raw bytes, and createStringData wraps a string offset made beforehand with
 * the builder's createString.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class StringData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static StringData getRootAsStringData(ByteBuffer _bb) { return getRootAsStringData(_bb, new StringData()); }
  public static StringData getRootAsStringData(ByteBuffer _bb, StringData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public StringData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Returns null, not an empty string, when the field was never written. This includes the case
   * where createStringData received offset 0.
   */
  public String value() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer valueAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer valueInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }

  public static int createStringData(FlatBufferBuilder builder,
      int valueOffset) {
    // The string must be created before this call, because once startTable has begun the builder
    // forbids starting other objects until endTable.
    builder.startTable(1);
    StringData.addValue(builder, valueOffset);
    return StringData.endStringData(builder);
  }

  public static void startStringData(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(0, valueOffset, 0); }
  public static int endStringData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public StringData get(int j) { return get(new StringData(), j); }
    /**
     * Follows the offset at element j to a StringData table. Reusing obj avoids a new allocation
     * per element.
     */
    public StringData get(StringData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
