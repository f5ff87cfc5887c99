/*
 * Describes a FlatBuffers table with one field, in slot 0, that is a vector of offsets to
 * TranslatedValueRangeDataItem tables. Reading starts at getRootAsTranslatedValueRangeData or a
 * Vector entry and follows relative offsets within the same ByteBuffer, so the returned objects
 * read their data straight from that buffer. Building runs inside out, with the items first, then
 * the offset vector, then this table, because a FlatBufferBuilder keeps only one table open.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class TranslatedValueRangeData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static TranslatedValueRangeData getRootAsTranslatedValueRangeData(ByteBuffer _bb) { return getRootAsTranslatedValueRangeData(_bb, new TranslatedValueRangeData()); }
  /**
   * Switching the buffer to little-endian is required because every offset and length in the
   * format is stored that way; the int at the current position is the root table's offset from
   * there.
   */
  public static TranslatedValueRangeData getRootAsTranslatedValueRangeData(ByteBuffer _bb, TranslatedValueRangeData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public TranslatedValueRangeData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public TranslatedValueRangeDataItem value(int j) { return value(new TranslatedValueRangeDataItem(), j); }
  /**
   * Passing in a reused item object lets a loop over valueLength() entries avoid one allocation
   * per element; the returned object is the same one that was passed in.
   */
  public TranslatedValueRangeDataItem value(TranslatedValueRangeDataItem obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int valueLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public TranslatedValueRangeDataItem.Vector valueVector() { return valueVector(new TranslatedValueRangeDataItem.Vector()); }
  public TranslatedValueRangeDataItem.Vector valueVector(TranslatedValueRangeDataItem.Vector obj) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }

  public static int createTranslatedValueRangeData(FlatBufferBuilder builder,
      int valueOffset) {
    builder.startTable(1);
    TranslatedValueRangeData.addValue(builder, valueOffset);
    return TranslatedValueRangeData.endTranslatedValueRangeData(builder);
  }

  public static void startTranslatedValueRangeData(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(0, valueOffset, 0); }
  /**
   * For offsets {a, b, c} the loop adds c, b and a, and the back-to-front builder leaves a at
   * index 0.
   */
  public static int createValueVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startValueVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endTranslatedValueRangeData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public TranslatedValueRangeData get(int j) { return get(new TranslatedValueRangeData(), j); }
    public TranslatedValueRangeData get(TranslatedValueRangeData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
