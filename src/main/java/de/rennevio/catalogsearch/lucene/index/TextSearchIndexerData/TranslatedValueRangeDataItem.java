/*
 * Reads and writes a FlatBuffers table pairing an optional string, first, with an optional nested
 * TextValueData table, second. Reading starts from getRootAsTranslatedValueRangeDataItem or
 * Vector.get and decodes from the shared little-endian buffer on each call. Writing needs the
 * string and the nested table finished on the builder beforehand; their offsets then go to
 * createTranslatedValueRangeDataItem or to the start, add and end methods.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class TranslatedValueRangeDataItem extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static TranslatedValueRangeDataItem getRootAsTranslatedValueRangeDataItem(ByteBuffer _bb) { return getRootAsTranslatedValueRangeDataItem(_bb, new TranslatedValueRangeDataItem()); }
  public static TranslatedValueRangeDataItem getRootAsTranslatedValueRangeDataItem(ByteBuffer _bb, TranslatedValueRangeDataItem obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public TranslatedValueRangeDataItem __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String first() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer firstAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer firstInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public TextValueData second() { return second(new TextValueData()); }
  /**
   * The field stores a relative offset to the nested table, which __indirect resolves; the result
   * is null when the field is absent, and a passed-in obj is reused instead of allocating a new
   * one.
   */
  public TextValueData second(TextValueData obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }

  public static int createTranslatedValueRangeDataItem(FlatBufferBuilder builder,
      int firstOffset,
      int secondOffset) {
    builder.startTable(2);
    TranslatedValueRangeDataItem.addSecond(builder, secondOffset);
    TranslatedValueRangeDataItem.addFirst(builder, firstOffset);
    return TranslatedValueRangeDataItem.endTranslatedValueRangeDataItem(builder);
  }

  public static void startTranslatedValueRangeDataItem(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addFirst(FlatBufferBuilder builder, int firstOffset) { builder.addOffset(0, firstOffset, 0); }
  /**
   * secondOffset must be the offset returned when the nested TextValueData table was ended,
   * because readers follow it as a table reference.
   */
  public static void addSecond(FlatBufferBuilder builder, int secondOffset) { builder.addOffset(1, secondOffset, 0); }
  public static int endTranslatedValueRangeDataItem(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public TranslatedValueRangeDataItem get(int j) { return get(new TranslatedValueRangeDataItem(), j); }
    public TranslatedValueRangeDataItem get(TranslatedValueRangeDataItem obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
