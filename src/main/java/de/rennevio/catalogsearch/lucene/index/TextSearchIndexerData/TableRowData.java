/*
 * Represents one table row as a FlatBuffers table: integer ids, strings, two TextValueData
 * sub-tables, a long prio and two ints, scalar vectors of doubles and booleans, four string
 * vectors, and vectors of TextValueData, KeyAndTableRowColumnData, TableRowColumnData and
 * FacetDataItem tables. ProjectData.rows(j) hands out instances. From there a reader reaches each
 * column through columns(j), or through clsSystemColumns(j), whose entries key further column
 * vectors. A writer builds every string, sub-table and vector first, collects their offsets, and
 * passes them to createTableRowData or to start/add/end.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.BooleanVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.DoubleVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.StringVector;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class TableRowData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static TableRowData getRootAsTableRowData(ByteBuffer _bb) { return getRootAsTableRowData(_bb, new TableRowData()); }
  public static TableRowData getRootAsTableRowData(ByteBuffer _bb, TableRowData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public TableRowData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * An absent int reads as 0. Because addLineId skips 0, a row with lineId 0 and a row without the
   * field look the same.
   */
  public int lineId() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int lineSubId() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String varset() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer varsetAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer varsetInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  public TextValueData nb() { return nb(new TextValueData()); }
  /**
   * __indirect follows the stored relative offset to the nb sub-table. Passing obj reuses it.
   */
  public TextValueData nb(TextValueData obj) { int o = __offset(10); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public TextValueData keywords() { return keywords(new TextValueData()); }
  public TextValueData keywords(TextValueData obj) { int o = __offset(12); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public String orderNumber() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer orderNumberAsByteBuffer() { return __vector_as_bytebuffer(14, 1); }
  public ByteBuffer orderNumberInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 14, 1); }
  public String typeCode() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer typeCodeAsByteBuffer() { return __vector_as_bytebuffer(16, 1); }
  public ByteBuffer typeCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 16, 1); }
  /**
   * Reads an 8-byte long in little-endian order, defaulting to 0L.
   */
  public long prio() { int o = __offset(18); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * The default is -1, unlike percentO's 0. Writing -1 through addPercentU stores nothing and
   * readers still get -1, whereas 0 is stored explicitly.
   */
  public int percentU() { int o = __offset(20); return o != 0 ? bb.getInt(o + bb_pos) : -1; }
  public int percentO() { int o = __offset(22); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Scalar vector: doubles sit inline at an 8-byte stride, so j = 3 reads bytes 24 to 31 after the
   * vector start. There is no indirection, and j is not checked against topoAnyValuesLength().
   */
  public double topoAnyValues(int j) { int o = __offset(24); return o != 0 ? bb.getDouble(__vector(o) + j * 8) : 0; }
  public int topoAnyValuesLength() { int o = __offset(24); return o != 0 ? __vector_len(o) : 0; }
  public DoubleVector topoAnyValuesVector() { return topoAnyValuesVector(new DoubleVector()); }
  public DoubleVector topoAnyValuesVector(DoubleVector obj) { int o = __offset(24); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  /**
   * Returns a view over the raw little-endian doubles, 8 bytes per element, or null if the vector
   * is absent.
   */
  public ByteBuffer topoAnyValuesAsByteBuffer() { return __vector_as_bytebuffer(24, 8); }
  public ByteBuffer topoAnyValuesInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 24, 8); }
  /**
   * One byte per element, and nonzero means true. j = 5 reads the byte 5 positions past the vector
   * start.
   */
  public boolean linkActive(int j) { int o = __offset(26); return o != 0 ? 0!=bb.get(__vector(o) + j * 1) : false; }
  public int linkActiveLength() { int o = __offset(26); return o != 0 ? __vector_len(o) : 0; }
  public BooleanVector linkActiveVector() { return linkActiveVector(new BooleanVector()); }
  public BooleanVector linkActiveVector(BooleanVector obj) { int o = __offset(26); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer linkActiveAsByteBuffer() { return __vector_as_bytebuffer(26, 1); }
  public ByteBuffer linkActiveInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 26, 1); }
  /**
   * Each element is a 4-byte offset that __string follows to a UTF-8 string, decoded anew on each
   * call.
   */
  public String classIds(int j) { int o = __offset(28); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int classIdsLength() { int o = __offset(28); return o != 0 ? __vector_len(o) : 0; }
  public StringVector classIdsVector() { return classIdsVector(new StringVector()); }
  /**
   * A StringVector view sharing this row's buffer, with an element size of 4.
   */
  public StringVector classIdsVector(StringVector obj) { int o = __offset(28); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public TextValueData clsSystemShortDesc(int j) { return clsSystemShortDesc(new TextValueData(), j); }
  /**
   * Table vector: the offset of element j, at vector start + 4*j, is resolved to a TextValueData.
   */
  public TextValueData clsSystemShortDesc(TextValueData obj, int j) { int o = __offset(30); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int clsSystemShortDescLength() { int o = __offset(30); return o != 0 ? __vector_len(o) : 0; }
  public TextValueData.Vector clsSystemShortDescVector() { return clsSystemShortDescVector(new TextValueData.Vector()); }
  public TextValueData.Vector clsSystemShortDescVector(TextValueData.Vector obj) { int o = __offset(30); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public TextValueData clsSystemDesc(int j) { return clsSystemDesc(new TextValueData(), j); }
  public TextValueData clsSystemDesc(TextValueData obj, int j) { int o = __offset(32); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int clsSystemDescLength() { int o = __offset(32); return o != 0 ? __vector_len(o) : 0; }
  public TextValueData.Vector clsSystemDescVector() { return clsSystemDescVector(new TextValueData.Vector()); }
  public TextValueData.Vector clsSystemDescVector(TextValueData.Vector obj) { int o = __offset(32); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public KeyAndTableRowColumnData clsSystemColumns(int j) { return clsSystemColumns(new KeyAndTableRowColumnData(), j); }
  /**
   * Each element is a KeyAndTableRowColumnData holding a key and its own vector of
   * TableRowColumnData, one level deeper than columns(j).
   */
  public KeyAndTableRowColumnData clsSystemColumns(KeyAndTableRowColumnData obj, int j) { int o = __offset(34); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int clsSystemColumnsLength() { int o = __offset(34); return o != 0 ? __vector_len(o) : 0; }
  public KeyAndTableRowColumnData.Vector clsSystemColumnsVector() { return clsSystemColumnsVector(new KeyAndTableRowColumnData.Vector()); }
  public KeyAndTableRowColumnData.Vector clsSystemColumnsVector(KeyAndTableRowColumnData.Vector obj) { int o = __offset(34); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public TableRowColumnData columns(int j) { return columns(new TableRowColumnData(), j); }
  /**
   * Returns the column table directly. Reusing one obj across a loop avoids an allocation per
   * column, but values must be read out before the next call repoints it.
   */
  public TableRowColumnData columns(TableRowColumnData obj, int j) { int o = __offset(36); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int columnsLength() { int o = __offset(36); return o != 0 ? __vector_len(o) : 0; }
  public TableRowColumnData.Vector columnsVector() { return columnsVector(new TableRowColumnData.Vector()); }
  public TableRowColumnData.Vector columnsVector(TableRowColumnData.Vector obj) { int o = __offset(36); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public FacetDataItem facetData(int j) { return facetData(new FacetDataItem(), j); }
  public FacetDataItem facetData(FacetDataItem obj, int j) { int o = __offset(38); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int facetDataLength() { int o = __offset(38); return o != 0 ? __vector_len(o) : 0; }
  public FacetDataItem.Vector facetDataVector() { return facetDataVector(new FacetDataItem.Vector()); }
  public FacetDataItem.Vector facetDataVector(FacetDataItem.Vector obj) { int o = __offset(38); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  /**
   * Same string-vector layout as classIds: null for an absent vector, and 0 from
   * erpVisibleGroupsLength().
   */
  public String erpVisibleGroups(int j) { int o = __offset(40); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int erpVisibleGroupsLength() { int o = __offset(40); return o != 0 ? __vector_len(o) : 0; }
  public StringVector erpVisibleGroupsVector() { return erpVisibleGroupsVector(new StringVector()); }
  public StringVector erpVisibleGroupsVector(StringVector obj) { int o = __offset(40); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public String erpPreferredLineGroups(int j) { int o = __offset(42); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int erpPreferredLineGroupsLength() { int o = __offset(42); return o != 0 ? __vector_len(o) : 0; }
  public StringVector erpPreferredLineGroupsVector() { return erpPreferredLineGroupsVector(new StringVector()); }
  public StringVector erpPreferredLineGroupsVector(StringVector obj) { int o = __offset(42); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public String erpStates(int j) { int o = __offset(44); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int erpStatesLength() { int o = __offset(44); return o != 0 ? __vector_len(o) : 0; }
  public StringVector erpStatesVector() { return erpStatesVector(new StringVector()); }
  public StringVector erpStatesVector(StringVector obj) { int o = __offset(44); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }

  /**
   * Every offset argument must come from this builder and be complete, and 0 leaves that field
   * out. Scalars equal to their defaults (0, 0L, or -1 for percentU) are also left out.
   */
  public static int createTableRowData(FlatBufferBuilder builder,
      int lineId,
      int lineSubId,
      int varsetOffset,
      int nbOffset,
      int keywordsOffset,
      int orderNumberOffset,
      int typeCodeOffset,
      long prio,
      int percentU,
      int percentO,
      int topoAnyValuesOffset,
      int linkActiveOffset,
      int classIdsOffset,
      int clsSystemShortDescOffset,
      int clsSystemDescOffset,
      int clsSystemColumnsOffset,
      int columnsOffset,
      int facetDataOffset,
      int erpVisibleGroupsOffset,
      int erpPreferredLineGroupsOffset,
      int erpStatesOffset) {
    // The 21 slots match fields 0 to 20. prio, the only 8-byte field, goes first, followed by the
    // twenty 4-byte ints and offsets, in descending size to limit padding.
    builder.startTable(21);
    TableRowData.addPrio(builder, prio);
    TableRowData.addErpStates(builder, erpStatesOffset);
    TableRowData.addErpPreferredLineGroups(builder, erpPreferredLineGroupsOffset);
    TableRowData.addErpVisibleGroups(builder, erpVisibleGroupsOffset);
    TableRowData.addFacetData(builder, facetDataOffset);
    TableRowData.addColumns(builder, columnsOffset);
    TableRowData.addClsSystemColumns(builder, clsSystemColumnsOffset);
    TableRowData.addClsSystemDesc(builder, clsSystemDescOffset);
    TableRowData.addClsSystemShortDesc(builder, clsSystemShortDescOffset);
    TableRowData.addClassIds(builder, classIdsOffset);
    TableRowData.addLinkActive(builder, linkActiveOffset);
    TableRowData.addTopoAnyValues(builder, topoAnyValuesOffset);
    TableRowData.addPercentO(builder, percentO);
    TableRowData.addPercentU(builder, percentU);
    TableRowData.addTypeCode(builder, typeCodeOffset);
    TableRowData.addOrderNumber(builder, orderNumberOffset);
    TableRowData.addKeywords(builder, keywordsOffset);
    TableRowData.addNb(builder, nbOffset);
    TableRowData.addVarset(builder, varsetOffset);
    TableRowData.addLineSubId(builder, lineSubId);
    TableRowData.addLineId(builder, lineId);
    return TableRowData.endTableRowData(builder);
  }

  /**
   * Manual path: call start, then the add methods in any order, then endTableRowData. No string or
   * vector may be begun between start and end.
   */
  public static void startTableRowData(FlatBufferBuilder builder) { builder.startTable(21); }
  public static void addLineId(FlatBufferBuilder builder, int lineId) { builder.addInt(0, lineId, 0); }
  public static void addLineSubId(FlatBufferBuilder builder, int lineSubId) { builder.addInt(1, lineSubId, 0); }
  public static void addVarset(FlatBufferBuilder builder, int varsetOffset) { builder.addOffset(2, varsetOffset, 0); }
  public static void addNb(FlatBufferBuilder builder, int nbOffset) { builder.addOffset(3, nbOffset, 0); }
  public static void addKeywords(FlatBufferBuilder builder, int keywordsOffset) { builder.addOffset(4, keywordsOffset, 0); }
  public static void addOrderNumber(FlatBufferBuilder builder, int orderNumberOffset) { builder.addOffset(5, orderNumberOffset, 0); }
  public static void addTypeCode(FlatBufferBuilder builder, int typeCodeOffset) { builder.addOffset(6, typeCodeOffset, 0); }
  public static void addPrio(FlatBufferBuilder builder, long prio) { builder.addLong(7, prio, 0L); }
  /**
   * Slot 8 maps to vtable offset 20 (4 + 2*8), which percentU() reads.
   */
  public static void addPercentU(FlatBufferBuilder builder, int percentU) { builder.addInt(8, percentU, -1); }
  public static void addPercentO(FlatBufferBuilder builder, int percentO) { builder.addInt(9, percentO, 0); }
  public static void addTopoAnyValues(FlatBufferBuilder builder, int topoAnyValuesOffset) { builder.addOffset(10, topoAnyValuesOffset, 0); }
  /**
   * startVector(8, n, 8) reserves n 8-byte elements aligned to 8. The doubles are added last to
   * first, so data[0] becomes element 0.
   */
  public static int createTopoAnyValuesVector(FlatBufferBuilder builder, double[] data) { builder.startVector(8, data.length, 8); for (int i = data.length - 1; i >= 0; i--) builder.addDouble(data[i]); return builder.endVector(); }
  public static void startTopoAnyValuesVector(FlatBufferBuilder builder, int numElems) { builder.startVector(8, numElems, 8); }
  public static void addLinkActive(FlatBufferBuilder builder, int linkActiveOffset) { builder.addOffset(11, linkActiveOffset, 0); }
  /**
   * Element size and alignment are 1, so each boolean takes one byte, written in reverse like the
   * other vectors.
   */
  public static int createLinkActiveVector(FlatBufferBuilder builder, boolean[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addBoolean(data[i]); return builder.endVector(); }
  public static void startLinkActiveVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addClassIds(FlatBufferBuilder builder, int classIdsOffset) { builder.addOffset(12, classIdsOffset, 0); }
  /**
   * Expects offsets from builder.createString, not table offsets. They are pushed in reverse, so
   * with data = {s0, s1}, s1 is added first and classIds(0) returns the text of s0.
   */
  public static int createClassIdsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startClassIdsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addClsSystemShortDesc(FlatBufferBuilder builder, int clsSystemShortDescOffset) { builder.addOffset(13, clsSystemShortDescOffset, 0); }
  public static int createClsSystemShortDescVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startClsSystemShortDescVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addClsSystemDesc(FlatBufferBuilder builder, int clsSystemDescOffset) { builder.addOffset(14, clsSystemDescOffset, 0); }
  public static int createClsSystemDescVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startClsSystemDescVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addClsSystemColumns(FlatBufferBuilder builder, int clsSystemColumnsOffset) { builder.addOffset(15, clsSystemColumnsOffset, 0); }
  public static int createClsSystemColumnsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startClsSystemColumnsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addColumns(FlatBufferBuilder builder, int columnsOffset) { builder.addOffset(16, columnsOffset, 0); }
  public static int createColumnsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * endVector records n as the length, so after startColumnsVector(builder, n) the caller must add
   * exactly n offsets with builder.addOffset, in reverse order, before calling
   * builder.endVector().
   */
  public static void startColumnsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addFacetData(FlatBufferBuilder builder, int facetDataOffset) { builder.addOffset(17, facetDataOffset, 0); }
  public static int createFacetDataVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startFacetDataVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addErpVisibleGroups(FlatBufferBuilder builder, int erpVisibleGroupsOffset) { builder.addOffset(18, erpVisibleGroupsOffset, 0); }
  public static int createErpVisibleGroupsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startErpVisibleGroupsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addErpPreferredLineGroups(FlatBufferBuilder builder, int erpPreferredLineGroupsOffset) { builder.addOffset(19, erpPreferredLineGroupsOffset, 0); }
  public static int createErpPreferredLineGroupsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startErpPreferredLineGroupsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addErpStates(FlatBufferBuilder builder, int erpStatesOffset) { builder.addOffset(20, erpStatesOffset, 0); }
  public static int createErpStatesVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startErpStatesVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  /**
   * Returns the table's offset within the builder, which goes into ProjectData's rows vector via
   * createRowsVector.
   */
  public static int endTableRowData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public TableRowData get(int j) { return get(new TableRowData(), j); }
    /**
     * __element(j) is the vector start + 4*j, and __indirect follows the offset stored there to
     * the row.
     */
    public TableRowData get(TableRowData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
