/*
 * Describes one column of a row as a FlatBuffers table: a name string, a byte type, a short flags
 * value, and a union made of a dataType tag byte plus a data offset. The tag tells the reader
 * which Table subclass to pass to data(). The writer builds that subclass's table first and passes
 * its offset together with the matching tag.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class TableRowColumnData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static TableRowColumnData getRootAsTableRowColumnData(ByteBuffer _bb) { return getRootAsTableRowColumnData(_bb, new TableRowColumnData()); }
  public static TableRowColumnData getRootAsTableRowColumnData(ByteBuffer _bb, TableRowColumnData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public TableRowColumnData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer nameAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer nameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  /**
   * The default is 1, not 0, so a column written without type, or with type exactly 1, reads back
   * as 1.
   */
  public byte type() { int o = __offset(6); return o != 0 ? bb.get(o + bb_pos) : 1; }
  public short flags() { int o = __offset(8); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  public byte dataType() { int o = __offset(10); return o != 0 ? bb.get(o + bb_pos) : 0; }
  /**
   * Union accessor: __union points the caller-supplied obj at the table the offset refers to
   * without checking its class. The caller must choose obj according to dataType(); an object of
   * the wrong class reads the bytes with the wrong layout.
   */
  public Table data(Table obj) { int o = __offset(12); return o != 0 ? __union(obj, o + bb_pos) : null; }

  public static int createTableRowColumnData(FlatBufferBuilder builder,
      int nameOffset,
      byte type,
      short flags,
      byte dataType,
      int dataOffset) {
    builder.startTable(5);
    // Sizes descend: the two 4-byte offsets, then the 2-byte flags, then the two single bytes, so
    // padding stays minimal.
    TableRowColumnData.addData(builder, dataOffset);
    TableRowColumnData.addName(builder, nameOffset);
    TableRowColumnData.addFlags(builder, flags);
    TableRowColumnData.addDataType(builder, dataType);
    TableRowColumnData.addType(builder, type);
    return TableRowColumnData.endTableRowColumnData(builder);
  }

  public static void startTableRowColumnData(FlatBufferBuilder builder) { builder.startTable(5); }
  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(0, nameOffset, 0); }
  /**
   * Passing 1 stores nothing, because it equals the default that type() returns.
   */
  public static void addType(FlatBufferBuilder builder, byte type) { builder.addByte(1, type, 1); }
  public static void addFlags(FlatBufferBuilder builder, short flags) { builder.addShort(2, flags, 0); }
  public static void addDataType(FlatBufferBuilder builder, byte dataType) { builder.addByte(3, dataType, 0); }
  public static void addData(FlatBufferBuilder builder, int dataOffset) { builder.addOffset(4, dataOffset, 0); }
  public static int endTableRowColumnData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public TableRowColumnData get(int j) { return get(new TableRowColumnData(), j); }
    /**
     * Resolves the offset at vector start + 4*j to a column table in the same buffer.
     */
    public TableRowColumnData get(TableRowColumnData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
