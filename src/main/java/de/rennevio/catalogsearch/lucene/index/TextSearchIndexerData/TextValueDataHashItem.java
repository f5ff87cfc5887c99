/*
 * Wraps a FlatBuffers table of two string fields, key in slot 0 and value in slot 1, which are
 * read lazily from the buffer and written through a FlatBufferBuilder. Both strings must be
 * created in the builder before the table is started. The create method then records their offsets
 * and closes the table, returning the offset that a TextValueData vector holds.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class TextValueDataHashItem extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static TextValueDataHashItem getRootAsTextValueDataHashItem(ByteBuffer _bb) { return getRootAsTextValueDataHashItem(_bb, new TextValueDataHashItem()); }
  public static TextValueDataHashItem getRootAsTextValueDataHashItem(ByteBuffer _bb, TextValueDataHashItem obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public TextValueDataHashItem __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable offset 4 is field 0, and a zero offset means the field was never written, so key()
   * returns null rather than an empty string; value() behaves the same through offset 6.
   */
  public String key() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns the raw UTF-8 bytes of key as a view on the buffer, which avoids decoding a String.
   */
  public ByteBuffer keyAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer keyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public String value() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer valueAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer valueInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }

  public static int createTextValueDataHashItem(FlatBufferBuilder builder,
      int keyOffset,
      int valueOffset) {
    builder.startTable(2);
    // The vtable records each field's slot, so adding value before key does not change how either
    // one reads back.
    TextValueDataHashItem.addValue(builder, valueOffset);
    TextValueDataHashItem.addKey(builder, keyOffset);
    return TextValueDataHashItem.endTextValueDataHashItem(builder);
  }

  public static void startTextValueDataHashItem(FlatBufferBuilder builder) { builder.startTable(2); }
  /**
   * An offset equal to the default 0 is not stored, so the field stays absent and key() returns
   * null.
   */
  public static void addKey(FlatBufferBuilder builder, int keyOffset) { builder.addOffset(0, keyOffset, 0); }
  public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(1, valueOffset, 0); }
  public static int endTextValueDataHashItem(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public TextValueDataHashItem get(int j) { return get(new TextValueDataHashItem(), j); }
    public TextValueDataHashItem get(TextValueDataHashItem obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
