/*
 * Describes a project as the one table in this set with finish methods, so a whole buffer is
 * rooted here. It holds strings, a boolean flag, TextValueData sub-tables, a string vector, and
 * vectors of FacetDataItem, DocumentData and TableRowData. A reader calls getRootAsProjectData on
 * the received buffer and walks down through rows(j) into each TableRowData and its columns. Each
 * accessor returns null, false or a length of zero for a field never written. A writer creates the
 * leaves first (strings, sub-tables, vectors), then this table, then finishes the buffer with the
 * table's offset.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.StringVector;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class ProjectData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static ProjectData getRootAsProjectData(ByteBuffer _bb) { return getRootAsProjectData(_bb, new ProjectData()); }
  /**
   * Expects a buffer without a size prefix. A buffer written by
   * finishSizePrefixedProjectDataBuffer starts with a 4-byte length, so the position must first be
   * moved past it, or that length would be read as the root offset. Also sets the buffer to
   * little-endian.
   */
  public static ProjectData getRootAsProjectData(ByteBuffer _bb, ProjectData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ProjectData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * __string decodes UTF-8 into a new String on every call. The AsByteBuffer variants below expose
   * the same bytes without decoding and return null when the field is absent.
   */
  public String catalogName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer catalogNameAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer catalogNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public String catalogPath() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer catalogPathAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer catalogPathInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public String path() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer pathAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer pathInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  /**
   * Stored as one byte, and any nonzero value means true. An absent field reads false, and writing
   * false also produces an absent field.
   */
  public boolean indexProjectData() { int o = __offset(10); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public TextValueData nn() { return nn(new TextValueData()); }
  /**
   * Sub-table field: __indirect follows the 4-byte offset stored in the table to the
   * TextValueData. obj is repointed rather than copied, so reusing one obj across calls overwrites
   * earlier results.
   */
  public TextValueData nn(TextValueData obj) { int o = __offset(12); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public TextValueData nt() { return nt(new TextValueData()); }
  public TextValueData nt(TextValueData obj) { int o = __offset(14); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public TextValueData keywords() { return keywords(new TextValueData()); }
  public TextValueData keywords(TextValueData obj) { int o = __offset(16); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public TextValueData pathTranslated() { return pathTranslated(new TextValueData()); }
  public TextValueData pathTranslated(TextValueData obj) { int o = __offset(18); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public String prjDate() { int o = __offset(20); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer prjDateAsByteBuffer() { return __vector_as_bytebuffer(20, 1); }
  public ByteBuffer prjDateInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 20, 1); }
  public String prjType() { int o = __offset(22); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer prjTypeAsByteBuffer() { return __vector_as_bytebuffer(22, 1); }
  public ByteBuffer prjTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 22, 1); }
  public String assType() { int o = __offset(24); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer assTypeAsByteBuffer() { return __vector_as_bytebuffer(24, 1); }
  public ByteBuffer assTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 24, 1); }
  /**
   * __string follows the offset stored at element j, so j = 1 reads the string referenced 4 bytes
   * after the vector start. j is not checked against treepathLength().
   */
  public String treepath(int j) { int o = __offset(26); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int treepathLength() { int o = __offset(26); return o != 0 ? __vector_len(o) : 0; }
  public StringVector treepathVector() { return treepathVector(new StringVector()); }
  public StringVector treepathVector(StringVector obj) { int o = __offset(26); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public FacetDataItem facetData(int j) { return facetData(new FacetDataItem(), j); }
  /**
   * Vector of table offsets: element j resolves through __indirect at vector start + 4*j. The same
   * pattern serves projectDocuments and rows.
   */
  public FacetDataItem facetData(FacetDataItem obj, int j) { int o = __offset(28); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int facetDataLength() { int o = __offset(28); return o != 0 ? __vector_len(o) : 0; }
  public FacetDataItem.Vector facetDataVector() { return facetDataVector(new FacetDataItem.Vector()); }
  public FacetDataItem.Vector facetDataVector(FacetDataItem.Vector obj) { int o = __offset(28); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public DocumentData projectDocuments(int j) { return projectDocuments(new DocumentData(), j); }
  public DocumentData projectDocuments(DocumentData obj, int j) { int o = __offset(30); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int projectDocumentsLength() { int o = __offset(30); return o != 0 ? __vector_len(o) : 0; }
  public DocumentData.Vector projectDocumentsVector() { return projectDocumentsVector(new DocumentData.Vector()); }
  public DocumentData.Vector projectDocumentsVector(DocumentData.Vector obj) { int o = __offset(30); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public TableRowData rows(int j) { return rows(new TableRowData(), j); }
  /**
   * Each TableRowData returned shares bb with this project, so its nested columns come from the
   * same buffer.
   */
  public TableRowData rows(TableRowData obj, int j) { int o = __offset(32); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int rowsLength() { int o = __offset(32); return o != 0 ? __vector_len(o) : 0; }
  public TableRowData.Vector rowsVector() { return rowsVector(new TableRowData.Vector()); }
  public TableRowData.Vector rowsVector(TableRowData.Vector obj) { int o = __offset(32); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }

  /**
   * Every argument except indexProjectData must be an offset already produced by the same builder.
   * Passing 0 for an offset leaves that field absent, since 0 equals the default given to
   * addOffset.
   */
  public static int createProjectData(FlatBufferBuilder builder,
      int catalogNameOffset,
      int catalogPathOffset,
      int pathOffset,
      boolean indexProjectData,
      int nnOffset,
      int ntOffset,
      int keywordsOffset,
      int pathTranslatedOffset,
      int prjDateOffset,
      int prjTypeOffset,
      int assTypeOffset,
      int treepathOffset,
      int facetDataOffset,
      int projectDocumentsOffset,
      int rowsOffset) {
    // The fourteen 4-byte offsets go in first and the one-byte boolean last, in descending size,
    // to keep alignment padding small.
    builder.startTable(15);
    ProjectData.addRows(builder, rowsOffset);
    ProjectData.addProjectDocuments(builder, projectDocumentsOffset);
    ProjectData.addFacetData(builder, facetDataOffset);
    ProjectData.addTreepath(builder, treepathOffset);
    ProjectData.addAssType(builder, assTypeOffset);
    ProjectData.addPrjType(builder, prjTypeOffset);
    ProjectData.addPrjDate(builder, prjDateOffset);
    ProjectData.addPathTranslated(builder, pathTranslatedOffset);
    ProjectData.addKeywords(builder, keywordsOffset);
    ProjectData.addNt(builder, ntOffset);
    ProjectData.addNn(builder, nnOffset);
    ProjectData.addPath(builder, pathOffset);
    ProjectData.addCatalogPath(builder, catalogPathOffset);
    ProjectData.addCatalogName(builder, catalogNameOffset);
    ProjectData.addIndexProjectData(builder, indexProjectData);
    return ProjectData.endProjectData(builder);
  }

  /**
   * The manual path must run start, then any add methods, then endProjectData, in that order, with
   * no other table, string or vector begun in between.
   */
  public static void startProjectData(FlatBufferBuilder builder) { builder.startTable(15); }
  public static void addCatalogName(FlatBufferBuilder builder, int catalogNameOffset) { builder.addOffset(0, catalogNameOffset, 0); }
  public static void addCatalogPath(FlatBufferBuilder builder, int catalogPathOffset) { builder.addOffset(1, catalogPathOffset, 0); }
  public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(2, pathOffset, 0); }
  public static void addIndexProjectData(FlatBufferBuilder builder, boolean indexProjectData) { builder.addBoolean(3, indexProjectData, false); }
  public static void addNn(FlatBufferBuilder builder, int nnOffset) { builder.addOffset(4, nnOffset, 0); }
  public static void addNt(FlatBufferBuilder builder, int ntOffset) { builder.addOffset(5, ntOffset, 0); }
  public static void addKeywords(FlatBufferBuilder builder, int keywordsOffset) { builder.addOffset(6, keywordsOffset, 0); }
  public static void addPathTranslated(FlatBufferBuilder builder, int pathTranslatedOffset) { builder.addOffset(7, pathTranslatedOffset, 0); }
  public static void addPrjDate(FlatBufferBuilder builder, int prjDateOffset) { builder.addOffset(8, prjDateOffset, 0); }
  public static void addPrjType(FlatBufferBuilder builder, int prjTypeOffset) { builder.addOffset(9, prjTypeOffset, 0); }
  public static void addAssType(FlatBufferBuilder builder, int assTypeOffset) { builder.addOffset(10, assTypeOffset, 0); }
  public static void addTreepath(FlatBufferBuilder builder, int treepathOffset) { builder.addOffset(11, treepathOffset, 0); }
  /**
   * Offsets are added last to first because the builder grows toward the front, so data[0] ends up
   * as treepath(0). Each entry must be an offset from builder.createString.
   */
  public static int createTreepathVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startTreepathVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addFacetData(FlatBufferBuilder builder, int facetDataOffset) { builder.addOffset(12, facetDataOffset, 0); }
  public static int createFacetDataVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startFacetDataVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addProjectDocuments(FlatBufferBuilder builder, int projectDocumentsOffset) { builder.addOffset(13, projectDocumentsOffset, 0); }
  public static int createProjectDocumentsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startProjectDocumentsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addRows(FlatBufferBuilder builder, int rowsOffset) { builder.addOffset(14, rowsOffset, 0); }
  public static int createRowsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startRowsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endProjectData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * Writes the root offset that getRootAsProjectData reads. Call it once, after endProjectData and
   * before taking the builder's bytes.
   */
  public static void finishProjectDataBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  /**
   * Like the plain finish, but first writes the total size as a 4-byte length. Readers must skip
   * those 4 bytes before calling getRootAsProjectData.
   */
  public static void finishSizePrefixedProjectDataBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public ProjectData get(int j) { return get(new ProjectData(), j); }
    /**
     * __element(j) is the vector start + j times the element size, and __indirect follows the
     * offset stored there to the table.
     */
    public ProjectData get(ProjectData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
