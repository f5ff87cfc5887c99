/*
 * Keeps a side table that links each catalog line record to a persistent ID, its Lucene document
 * ID and a shared value-range blob, and saves that table as a binary file. The constructor that
 * takes a path loads an earlier file and turns on update mode. initBuilder4Update then scans the
 * existing index for "v"-prefixed value-range documents, so loaded lines get their blob index
 * back. During indexing, addLineData hands out persistent IDs and setValueRangeData deduplicates
 * blobs through vrLookup; storeValueRangeData writes new blobs to the index and deletes unused
 * ones. buildIndex scans a reader to record document IDs and writes the version 4 file that
 * readDocIdIndex parses.
 */
package de.rennevio.catalogsearch.lucene.io;

import de.rennevio.catalogsearch.lucene.index.CatalogIndexer;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PLogger;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class DocIdIndexBuilder {

  /**
   * One line record; a value of -1 in valueRangeIndex, vrDocId, persistentId or docId marks that
   * value as not yet known.
   */
  private static class LineData {
    String  varset;
    int     valueRangeIndex = -1;
    int     vrDocId         = -1;
    int     lineId;
    int     lineSubId;
    int     persistentId    = -1;
    int     docId           = -1;
  }

  /**
   * A value-range blob; loaded means a document for it was found in the existing index, used means
   * a line still refers to it, and storeValueRangeData decides from these two flags whether to add
   * or delete a document.
   */
  private static class VrData {
    final BytesRef data;
    final boolean  loaded;
    boolean        used;

    VrData(BytesRef d, boolean l, boolean u) {
      this.data = d;
      this.loaded = l;
      this.used = u;
    }

  }

  private static final PLogger         logger         = new PLogger(CatalogIndexer.class.getSimpleName());
  /**
   * Highest value-range index handed out so far; setValueRangeData pre-increments it, so in a
   * fresh builder the first new blob gets index 1.
   */
  private int                          vrDataIndex    = 0;
  /**
   * Next persistent ID to assign; it is raised past every ID read from the file and past any value
   * given to setMinimumLastId.
   */
  private int                          lastId         = 0;
  private final boolean                linkDbIndex;
  /**
   * Maps a persistent ID to its line record; these are the same objects that dataByCatalog lists
   * by catalog and project path.
   */
  private final Int2ObjectOpenHashMap<LineData> dataMap = new Int2ObjectOpenHashMap<LineData>();
  private final Map<String, Map<String, List<LineData>>> dataByCatalog = new HashMap<>();
  private final Int2ObjectOpenHashMap<VrData>    vrData   = new Int2ObjectOpenHashMap<VrData>();
  /**
   * Reverse lookup from blob bytes to value-range index, keyed by byte content; both constructors
   * set its default return value to -1 so a missing key reads as -1.
   */
  private final Object2IntMap<BytesRef>          vrLookup = new Object2IntOpenHashMap<BytesRef>();
  private final boolean                          updateMode;

  /**
   * Only ever raises lastId, so a lower value cannot cause IDs that were already handed out to be
   * reused.
   */
  public void setMinimumLastId(int minLastId) {
    if (this.lastId < minLastId) this.lastId = minLastId;
  }
  
  /**
   * Reads the whole file into memory, then parses a version 3 or 4 header: the stored link flag is
   * skipped in favour of the constructor's linkDbIndex, then comes a catalog count and, for each
   * catalog, its name and path data; any other version leaves the builder empty.
   */
  private void readDocIdIndex(String indexPath) {
    File file = new File(indexPath);
    try (FileInputStream inputStream = new FileInputStream(file)) {
      byte[] data = new byte[(int) file.length()];
      inputStream.read(data);
      PDataStream stream = new PDataStream(data, 0, data.length);
      int version = stream.readInt();
      if ((version == 3) || (version == 4)) {
        stream.readBool(); // linkDbIndex contained
        int catalogSize = stream.readInt();
        for (int i = 0; i < catalogSize; i++) {
          String catalog = stream.readString();
          readPathData(stream, catalog);
        }
      }
    } catch (IOException ex) {
      // a missing or unreadable index starts empty
    }
  }

  /**
   * Parses one catalog's block: a path count, then for each path a value count and that many line
   * entries, in the field order that buildIndex writes them.
   */
  private void readPathData(PDataStream stream, String catalog) {
    final int dataSize = stream.readInt();
    for (int i = 0; i < dataSize; i++) {
      final String path = stream.readVString();
      final int valueCount = stream.readVInt();
      for (int j = 0; j < valueCount; j++) {
        final LineData item = new LineData();
        final int persistentId = stream.readInt();
        // Keeps lastId above every stored ID, so addLineData never reuses one; for example, a
        // stored 41 with lastId 10 makes lastId 42.
        if ((persistentId + 1) > lastId) {
          lastId = persistentId + 1;
        }
        item.persistentId = persistentId;
        item.docId = stream.readInt();
        item.lineId = stream.readVInt();
        // The sub ID is present only when the builder works on a link index, matching the
        // condition buildIndex uses when writing.
        if (linkDbIndex)
          item.lineSubId = stream.readVInt();
        item.varset = stream.readVString();
        // The file stores the value-range document ID plus one, with 0 meaning none, so a stored 8
        // becomes document 7 and a stored 0 becomes -1; initBuilder4Update later turns this
        // document ID into a value-range index.
        item.vrDocId = stream.readVInt() - 1; // internal new reference of docId is based on last index(docID+1)
        dataMap.put(persistentId, item);
        Map<String, List<LineData>> dataByPath = dataByCatalog.computeIfAbsent(catalog, k -> new HashMap<String, List<LineData>>() );
        List<LineData> dataList = dataByPath.computeIfAbsent(path, k -> new ArrayList<LineData>() );
        dataList.add(item);
      }
    }
  }

  /**
   * Must run after the file has been loaded: it maps each live value-range document in the reader
   * to an index, then resolves every loaded line's vrDocId through that map, leaving -1 when that
   * document is gone.
   */
  public void initBuilder4Update(IndexReader reader) {
    final Int2IntMap vrDocId2Index = new Int2IntOpenHashMap();
    final int count = reader.maxDoc();
    final Bits bits = MultiBits.getLiveDocs(reader);
    for (int i = 0; i < count; i++) {
      try {
        // A null live-docs set means the index has no deletions, so every document is read.
        if ((bits == null) || bits.get(i)) {
          final Document doc = reader.document(i);
          if (doc != null) {
            String persIdValue = doc.get("persid");
            if ((persIdValue != null) && persIdValue.startsWith("v")) {
              persIdValue = persIdValue.substring(1);
              final int valueRangeId = Integer.parseInt(persIdValue);
              // Tracks the highest existing index so that setValueRangeData numbers new blobs
              // above it; for example, existing documents v3 and v7 make the next new blob v8.
              if (valueRangeId > vrDataIndex) {
                vrDataIndex = valueRangeId;
              }
              BytesRef br = doc.getBinaryValue("valuerangedef");
              if (br != null) {
                // Identical bytes share one index: the first document with a given blob registers
                // it as loaded but unused, and later documents with the same bytes map to that
                // same index.
                vrDocId2Index.put(i, vrLookup.computeIntIfAbsent(br, k -> {
                  vrData.put(valueRangeId, new VrData(br, true, false));
                  return valueRangeId;
                }));
              }
            }
          }
        }
      }
      catch (Exception ex) {
        logger.error(ex);
      }
    }
    // Lines whose file entry had no value-range document keep a valueRangeIndex of -1.
    dataMap.int2ObjectEntrySet().fastForEach(entry -> 
    {
        LineData data = entry.getValue();
        if (data.vrDocId != -1) {
          data.valueRangeIndex = vrDocId2Index.getOrDefault(data.vrDocId, -1);
        }
    });
  }

  public DocIdIndexBuilder(boolean linkDbIndex) {
    this.linkDbIndex = linkDbIndex;
    this.updateMode = false;
    this.vrLookup.defaultReturnValue(-1);
  }

  public DocIdIndexBuilder(boolean linkDbIndex, String indexPath) {
    this.linkDbIndex = linkDbIndex;
    this.updateMode = true;
    this.vrLookup.defaultReturnValue(-1);
    readDocIdIndex(indexPath);
  }

  /**
   * add the Line data of a new document, the data are referred with a persistent ID
   * @return the persistent ID assigned to the line data
   */
  synchronized public int addLineData(String catalog, String prjPath, int lineId, int lineSubId, String varset) {
    final LineData data = new LineData();
    data.lineId = lineId;
    data.lineSubId = lineSubId;
    data.varset = varset;
    dataMap.put(lastId, data);
    Map<String, List<LineData>> dataByPath = dataByCatalog.computeIfAbsent(catalog, k -> new HashMap<String, List<LineData>>() );
    List<LineData> dataList = dataByPath.computeIfAbsent(prjPath, k -> new ArrayList<LineData>() );
    dataList.add(data);
    // Returns the current ID and then advances lastId, so consecutive calls yield consecutive IDs.
    return lastId++;
  }

  /**
   * Unknown persistent IDs are ignored. Bytes already seen reuse the existing index and mark it
   * used. New bytes get the next index (a vrDataIndex of 5 gives 6) and are stored as not loaded,
   * so storeValueRangeData will write them.
   */
  synchronized public void setValueRangeData(int persistentId, byte[] data) {
    LineData lineData = dataMap.get(persistentId);
    if (lineData != null) {
       BytesRef br = new BytesRef(data);
       lineData.valueRangeIndex = vrLookup.getInt(br);
       if( lineData.valueRangeIndex == vrLookup.defaultReturnValue() ) {
         vrDataIndex++;
         vrData.put(vrDataIndex, new VrData(br, false, true));
         lineData.valueRangeIndex = vrDataIndex;
       } else vrData.get(lineData.valueRangeIndex).used = true;
    }
  }

  /**
   * Call this after all setValueRangeData and removeData calls, so that the used flags are final.
   */
  public void storeValueRangeData(IndexWriter indexWriter) {
      // check if any document is removed and update used-status
      if (updateMode) {
        // Blobs loaded from the index start out unused, so only those still referenced by a line
        // left in the lists are kept; lines dropped by removeData no longer count.
        for (Entry<String, Map<String, List<LineData>>> catalogData : dataByCatalog.entrySet()) {
          final Map<String, List<LineData>> dataByPath = catalogData.getValue();
          for (Entry<String, List<LineData>> prjData : dataByPath.entrySet()) {
            final List<LineData> lineList = prjData.getValue();
            if (lineList != null) {
              for (LineData lineData : lineList) {
                int valueRangeIndex = lineData.valueRangeIndex;
                if( valueRangeIndex != -1 ) {
                  VrData data = vrData.get(lineData.valueRangeIndex);
                  if( data != null ) data.used = true;
                }
              }
            }          
          }
        }
      }
      vrData.int2ObjectEntrySet().fastForEach(entry ->
      {
          final int index = entry.getIntKey();
          VrData data  = entry.getValue();
          try {
            // A used blob that is not yet loaded becomes a new document, with its bytes stored and
            // its "v"-prefixed ID both stored as persid and indexed as persidx. A loaded blob that
            // no line uses is deleted by that indexed term. Any other combination needs no change,
            // and an IOException is logged without stopping the loop.
            if( data.used && !data.loaded ) {
              Document doc = new Document();
              doc.add(new StoredField("valuerangedef", data.data));
              String id = "v" + index;
              doc.add(new StoredField("persid", id));
              doc.add(new StringField("persidx", id, Field.Store.NO));
              indexWriter.addDocument(doc);
            } else 
              if( data.loaded && !data.used ) {
                // delete already loaded but not used anymore
                String id = "v" + index;
                Query vrDelQuery = new TermQuery(new Term("persidx", id));
                indexWriter.deleteDocuments(vrDelQuery);
              }
          } catch (IOException ex) {
            logger.error(ex);
          }
      });
  }

  /**
   * The first pass records where each line and each value-range document now sits in the reader;
   * the second pass writes the file in the layout that readDocIdIndex and readPathData parse.
   */
  synchronized public void buildIndex(IndexReader reader, String outPath) throws IOException {
    try (FileOutputStream outputStream = new FileOutputStream(outPath)) {
      final PDataStream stream = new PDataStream(outputStream);
      final Int2IntMap vrIndexToDocId = new Int2IntOpenHashMap();
      final int count = reader.maxDoc();
      final Bits bits = MultiBits.getLiveDocs(reader);
      for (int i = 0; i < count; i++) {
        try {
          if ((bits == null) || bits.get(i)) {
            final Document doc = reader.document(i);
            if (doc != null) {
              int persistentId = -1;
              String persIdValue = doc.get("persid");
              if (persIdValue != null) {
                try {
                  if (persIdValue.startsWith("v")) {
                    persIdValue = persIdValue.substring(1);
                    persistentId = Integer.parseInt(persIdValue);
                    // Value-range documents are recorded as document ID plus one, so that 0 can
                    // mean none when the line entries are written.
                    vrIndexToDocId.put(persistentId, i + 1);
                    continue;
                  }
                  // Any other persid value is a line's persistent ID; a non-numeric value skips
                  // the document.
                  persistentId = Integer.parseInt(persIdValue);
                }
                catch (NumberFormatException nfe) {
                  continue;
                }
                // Lines not found in the reader keep their earlier values, which are -1 for lines
                // added in this run.
                final LineData lineData = dataMap.get(persistentId);
                if (lineData != null) {
                  lineData.persistentId = persistentId;
                  lineData.docId = i;
                }
              }
            }
          }
        } catch (Exception ex) {
          // unreadable documents are skipped
        }
      }
      // Header layout: version, link flag and catalog count; each catalog then has its name, a
      // path count and, for each path, its line entries.
      int version = 4; // file format version
      stream.write(version);
      stream.write(linkDbIndex);
      stream.write(dataByCatalog.size());
      for (Entry<String, Map<String, List<LineData>>> catalogData : dataByCatalog.entrySet()) {
        stream.write(catalogData.getKey());
        final Map<String, List<LineData>> dataByPath = catalogData.getValue();
        stream.write(dataByPath.size());
        for (Entry<String, List<LineData>> prjData : dataByPath.entrySet()) {
          final String path = prjData.getKey();
          stream.writeVString(path);
          final List<LineData> lineList = prjData.getValue();
          if (lineList != null) {
            stream.writeVInt(lineList.size());
           for (LineData lineData : lineList) {
              // find the corresponding valuerange docId
              stream.write(lineData.persistentId);
              stream.write(lineData.docId);
              stream.writeVInt(lineData.lineId);
              if (linkDbIndex) 
                stream.writeVInt(lineData.lineSubId);
              stream.writeVString(lineData.varset);
              // A line with no value range, or whose value-range document is not in the reader, is
              // written as 0, which reads back as -1.
              int vrDoc = vrIndexToDocId.getOrDefault(lineData.valueRangeIndex, 0);
              stream.writeVInt(vrDoc);
            }
          } else stream.writeVInt(0);
        }
      }
    }
  }

  /**
   * A lineId of -1 removes every entry of the path. Only the per-path lists change, so in update
   * mode storeValueRangeData no longer counts the removed lines' blobs as used.
   */
  synchronized public void removeData(String catalog, String prjPath, int lineId) {
    Map<String, List<LineData>> dataByPath = dataByCatalog.get(catalog);
    if (dataByPath != null) {
      List<LineData> lineList = dataByPath.get(prjPath);
      if (lineList != null) {
        for (Iterator<LineData> i = lineList.iterator(); i.hasNext();) {
          LineData ldata = i.next();
          if ((lineId == -1) || (lineId == ldata.lineId)) {
            i.remove();
          }
        }
      }
    }
  }
}
