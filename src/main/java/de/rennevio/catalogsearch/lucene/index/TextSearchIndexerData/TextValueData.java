/*
 * Reads and writes a FlatBuffers table with one field, in vtable slot 0, that is a vector of
 * offsets to TextValueDataHashItem tables. Readers wrap a little-endian ByteBuffer with
 * getRootAsTextValueData or a Vector entry and index into values without copying. Writers first
 * build every item and the vector with a FlatBufferBuilder, then call createTextValueData or the
 * start, add and end trio, because the builder keeps only one table open at a time.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class TextValueData extends Table {
  /**
   * Calling this fails with NoSuchMethodError when the FlatBuffers runtime on the classpath lacks
   * the method named here, so a mismatched library shows up before any buffer is read.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static TextValueData getRootAsTextValueData(ByteBuffer _bb) { return getRootAsTextValueData(_bb, new TextValueData()); }
  /**
   * The int at the buffer's position holds the root table's offset from that position, so a root
   * offset of 12 with position 0 puts the table at byte 12.
   */
  public static TextValueData getRootAsTextValueData(ByteBuffer _bb, TextValueData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public TextValueData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public TextValueDataHashItem values(int j) { return values(new TextValueDataHashItem(), j); }
  /**
   * Each vector entry is a 4-byte relative offset, so item j sits behind the entry at vector start
   * plus j*4, which is byte 8 for j = 2; j is not range-checked, and an absent field yields null.
   */
  public TextValueDataHashItem values(TextValueDataHashItem obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int valuesLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public TextValueDataHashItem.Vector valuesVector() { return valuesVector(new TextValueDataHashItem.Vector()); }
  public TextValueDataHashItem.Vector valuesVector(TextValueDataHashItem.Vector obj) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }

  public static int createTextValueData(FlatBufferBuilder builder,
      int valuesOffset) {
    builder.startTable(1);
    TextValueData.addValues(builder, valuesOffset);
    return TextValueData.endTextValueData(builder);
  }

  public static void startTextValueData(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addValues(FlatBufferBuilder builder, int valuesOffset) { builder.addOffset(0, valuesOffset, 0); }
  /**
   * The builder writes back to front, so adding offsets from the last index down leaves data[0] as
   * the first element.
   */
  public static int createValuesVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startValuesVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endTextValueData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public TextValueData get(int j) { return get(new TextValueData(), j); }
    public TextValueData get(TextValueData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
