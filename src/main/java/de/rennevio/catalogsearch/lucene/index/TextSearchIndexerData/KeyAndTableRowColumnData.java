/*
 * Reads and writes a FlatBuffers table that pairs a string key with a vector of TableRowColumnData
 * tables, the element type of TableRowData.clsSystemColumns. Reading works as a view over a
 * ByteBuffer: __assign points the object at a table position, and each accessor finds its field
 * through the table's vtable. An accessor returns null, or a length of zero, when the field was
 * never written. Writing uses static helpers over a FlatBufferBuilder. The key string and the
 * value vector must be built first and their offsets passed in, because the builder cannot start
 * another object while a table is open.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class KeyAndTableRowColumnData extends Table {
  /**
   * Calls a method that exists only in a matching flatbuffers runtime, so a mismatched library jar
   * fails with NoSuchMethodError when this runs.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static KeyAndTableRowColumnData getRootAsKeyAndTableRowColumnData(ByteBuffer _bb) { return getRootAsKeyAndTableRowColumnData(_bb, new KeyAndTableRowColumnData()); }
  /**
   * Reads the root offset stored in the four bytes at the buffer's position and adds the position
   * to get the table start. As a side effect it switches the caller's buffer to little-endian, the
   * byte order FlatBuffers data uses.
   */
  public static KeyAndTableRowColumnData getRootAsKeyAndTableRowColumnData(ByteBuffer _bb, KeyAndTableRowColumnData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public KeyAndTableRowColumnData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String key() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer keyAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer keyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public TableRowColumnData value(int j) { return value(new TableRowColumnData(), j); }
  /**
   * Vtable offset 6 belongs to field slot 1. j is not checked against valueLength(), so callers
   * must keep 0 <= j < length. Element j sits at vector start + 4*j: for j = 2, the offset 8 bytes
   * in is read, and __indirect follows it to the column table. Passing obj repoints that object
   * instead of allocating a new one.
   */
  public TableRowColumnData value(TableRowColumnData obj, int j) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int valueLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public TableRowColumnData.Vector valueVector() { return valueVector(new TableRowColumnData.Vector()); }
  public TableRowColumnData.Vector valueVector(TableRowColumnData.Vector obj) { int o = __offset(6); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }

  public static int createKeyAndTableRowColumnData(FlatBufferBuilder builder,
      int keyOffset,
      int valueOffset) {
    builder.startTable(2);
    KeyAndTableRowColumnData.addValue(builder, valueOffset);
    KeyAndTableRowColumnData.addKey(builder, keyOffset);
    return KeyAndTableRowColumnData.endKeyAndTableRowColumnData(builder);
  }

  public static void startKeyAndTableRowColumnData(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addKey(FlatBufferBuilder builder, int keyOffset) { builder.addOffset(0, keyOffset, 0); }
  public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(1, valueOffset, 0); }
  /**
   * Elements are pushed last to first because the builder grows from the end of its buffer. With
   * data = {a, b}, b is added first and a reads back as value(0).
   */
  public static int createValueVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startValueVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endKeyAndTableRowColumnData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public KeyAndTableRowColumnData get(int j) { return get(new KeyAndTableRowColumnData(), j); }
    /**
     * __element(j) is the vector start + j*4, and __indirect follows the offset stored there to
     * the key/value table.
     */
    public KeyAndTableRowColumnData get(KeyAndTableRowColumnData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
