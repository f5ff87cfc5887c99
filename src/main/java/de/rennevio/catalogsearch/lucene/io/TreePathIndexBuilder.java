/*
 * Collects records under slash-separated paths and writes them in the binary format that
 * TreePathIndex.load reads. Path ids are positions in pathList, with pathMap mapping (parentId,
 * name) to them; dataMap holds the LineData for each persistent id. readTreepathIndex can seed
 * these from an existing file and addLineData adds more. buildIndex then resolves persistent ids
 * to Lucene document numbers and writes the file.
 */
package de.rennevio.catalogsearch.lucene.io;

import de.rennevio.catalogsearch.lucene.index.CatalogIndexer;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PLogger;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.util.Bits;

/* builds the tree path index file that is read by TreePathIndex */
public class TreePathIndexBuilder {

    /**
     * inner class for collecting data, there is one instance existing for every persistentId
     */
    private static class LineData {
        /**
         * docId stays -1 until buildIndex finds a live document with this persistent id, and only
         * lines with a docId are written.
         */
        int persistentId;
        int docId;

        private LineData() {
            persistentId = -1;
            docId = -1;
        }
    }

    /**
     * Same key rules as TreePathIndex.PathItem, plus the attached lines; data stays null until a
     * line is added.
     */
    private static class PathItem {
        int parentId;
        String name;
        List<LineData> data;

        public PathItem(int parentId, String name) {
            this.parentId = parentId;
            this.name = name;
            data = null;
        }

        @Override
        public int hashCode() {
            if (name != null) {
                return parentId + name.hashCode();
            } else {
                return parentId;
            }
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof PathItem o2) {
                if (parentId != o2.parentId) {
                    return false;
                }
                if (name == null && o2.name == null) {
                    return true;
                }
                if (name != null && o2.name != null && name.equals(o2.name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final PLogger logger = new PLogger(CatalogIndexer.class.getSimpleName());

    private final Int2ObjectOpenHashMap<LineData> dataMap;

    private final Object2IntMap<PathItem> pathMap;

    private final List<PathItem> pathList;

    public TreePathIndexBuilder() {
        this.dataMap = new Int2ObjectOpenHashMap<>();
        this.pathMap = new Object2IntOpenHashMap<>();
        this.pathMap.defaultReturnValue(-1);
        this.pathList = new ArrayList<>();
    }

    /**
     * Rebuilds pathList, pathMap and dataMap from a file in the reader's format, keeping file
     * positions as path ids so stored parent ids stay valid. Document ids in the file are not
     * kept, so buildIndex must assign them again. Returns the highest persistent id seen, or -1
     * for an empty, unreadable or non-version-1 file.
     */
    public int readTreepathIndex(String path) {
        int maxPersId = -1;

        File file = new File(path);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            inputStream.read(buffer);
            PDataStream stream = new PDataStream(buffer, 0, buffer.length);

            int version = stream.readInt();
            if (version == 1) {
                int subVersion = stream.readInt();
                int dataBlockSize = stream.readVInt();
                int maxDocId = stream.readInt();
                // Same block layout as the reader: the 4 bytes of maxDocId are already read, the
                // rest is skipped.
                TreePathIndex.readAndIgnore(stream, 4, dataBlockSize);

                int pathCount = stream.readInt();

                for (int i = 0; i < pathCount; i++) {
                    String name = stream.readVString();
                    int parentId = stream.readInt();
                    int size = stream.readVInt();
                    TreePathIndex.readAndIgnore(stream, 0, size);

                    PathItem item = new PathItem(parentId, name);

                    int lineCount = stream.readVInt();
                    if (lineCount > 0) {
                        item.data = new ArrayList<>();
                    }

                    for (int l = 0; l < lineCount; l++) {
                        int persistentId = stream.readInt();
                        int docId = stream.readInt();
                        size = stream.readVInt();
                        TreePathIndex.readAndIgnore(stream, 0, size);

                        LineData data = new LineData();
                        data.persistentId = persistentId;

                        dataMap.put(persistentId, data);

                        item.data.add(data);

                        if (persistentId > maxPersId) {
                            maxPersId = persistentId;
                        }
                    }
                    pathMap.put(item, pathList.size());
                    pathList.add(item);
                }
            }
        } catch (IOException e) {
        }

        return maxPersId;
    }

    /**
     * Creates each missing segment with the next free id, so a new item's id is always above its
     * parent's. Example: on an empty builder "a/b" creates 0 as (-1, "a") and 1 as (0, "b") and
     * attaches the record to 1. A persistent id added under two paths shares one LineData and is
     * written under both, which the reader keeps as a primary and an additional path.
     */
    public synchronized void addLineData(String treepath, int persistentId) {
        LineData data = dataMap.computeIfAbsent(persistentId, k -> new LineData());

        // One reusable key saves an allocation per segment; only newly built items are stored in
        // the map, never the key.
        PathItem searchKey = new PathItem(-1, null);
        int parentId = -1;

        String[] itemNames = treepath.split("/");
        for (String itemName : itemNames) {
            searchKey.parentId = parentId;
            searchKey.name = itemName;
            int pathId = pathMap.getInt(searchKey);
            if (pathId == -1) {
                pathId = pathList.size();
                PathItem newItem = new PathItem(parentId, itemName);
                pathMap.put(newItem, pathId);
                pathList.add(newItem);
            }
            parentId = pathId;
        }

        // A path of only slashes splits into no segments, so the record lands in dataMap but under
        // no item.
        if (parentId != -1) {
            PathItem pathItem = pathList.get(parentId);
            List<LineData> dataList = pathItem.data;
            if (dataList == null) {
                dataList = new ArrayList<>();
                pathItem.data = dataList;
            }
            dataList.add(data);
        }
    }

    /**
     * First pass reads the stored "persid" field of every live document and records the document
     * number in the matching LineData; values starting with "v", non-numeric values and documents
     * that throw are skipped. Second pass writes the header and every path in id order with its
     * resolved lines.
     */
    public synchronized void buildIndex(IndexReader reader, String path) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            PDataStream stream = new PDataStream(outputStream);
            int maxDocId = 0;
            int count = reader.maxDoc();
            // null live docs means no deletions, so every document is read.
            Bits bits = MultiBits.getLiveDocs(reader);
            for (int i = 0; i < count; i++) {
                try {
                    if (bits != null && !bits.get(i)) {
                        continue;
                    }
                    Document doc = reader.document(i);
                    if (doc != null) {
                        int persistantId = -1;
                        String persidVal = doc.get("persid");
                        if (persidVal != null) {
                            try {
                                if (persidVal.startsWith("v")) {
                                    continue;
                                } else {
                                    persistantId = Integer.parseInt(persidVal);
                                }
                            } catch (NumberFormatException e) {
                                continue;
                            }
                            LineData data = dataMap.get(persistantId);
                            if (data != null) {
                                data.persistentId = persistantId;
                                data.docId = i;
                                // maxDocId starts at 0, so with no matches the reader still
                                // allocates a one-element table.
                                if (i > maxDocId) {
                                    maxDocId = i;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            int majorVersion = 1;
            int minorVersion = 0;

            stream.write(majorVersion); // version 1
            stream.write(minorVersion); // version 0

            // The block holds only maxDocId, so its size is 4 and the reader skips nothing after
            // it.
            stream.writeVInt(4);
            stream.write(maxDocId); // the max docId

            stream.write(pathList.size());
            for (PathItem item : pathList) {
                stream.writeVString(item.name);
                stream.write(item.parentId);
                stream.writeVInt(0); // extra data size

                List<LineData> dataList = item.data;
                if (dataList != null) {
                    // Lines are counted first because the count precedes them; records without a
                    // matching document are left out of both.
                    int lineCount = 0;
                    for (LineData data : dataList) {
                        if (data.docId != -1) {
                            lineCount++;
                        }
                    }
                    stream.writeVInt(lineCount);

                    for (LineData data : dataList) {
                        if (data.docId != -1) {
                            stream.write(data.persistentId);
                            stream.write(data.docId);
                            stream.writeVInt(0); // extra data size
                        }
                    }
                } else {
                    stream.writeVInt(0);
                }
            }
        }
    }
}
