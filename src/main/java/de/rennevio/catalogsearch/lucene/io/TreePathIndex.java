/*
 * Loads a catalog tree of named path items from a binary file and answers lookups over it: path
 * string to id, id to name or full path, and document id to the items it sits under. load reads
 * the file, checks the major version and hands the stream to loadV1. loadV1 fills structures that
 * all share path ids, which are positions in the file's path list: pathIdToItem, pathLookup,
 * docIdToPathId and additionalPathIds. Lookups give -1 or null until a load has filled them.
 */
package de.rennevio.catalogsearch.lucene.io;

import de.rennevio.catalogsearch.api.ITreePathIndex;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PLogger;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class TreePathIndex implements ITreePathIndex {

    private static final PLogger logger = new PLogger(TreePathIndex.class.getSimpleName());

    private final String defaultCatalogPath;

    /**
     * Tree node keyed by its parent's id and its own name, with parentId -1 for a top-level item;
     * hashCode and equals use only these two fields, so a fresh instance works as a pathLookup
     * key.
     */
    public static class PathItem {
        int parentId;
        String name;

        public PathItem(int parentId, String name) {
            this.parentId = parentId;
            this.name = name;
        }

        @Override
        public int hashCode() {
            if (name != null) {
                return parentId + name.hashCode();
            }
            else {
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

    /** to docId -> pathId */
    private int[] docIdToPathId;

    /** to pathId -> PathItem */
    private PathItem[] pathIdToItem;

    /** PathItem -> pathId */
    private Object2IntMap<PathItem> pathLookup;

    /* if there are more than one path ids we use this additional map */
    private Int2ObjectMap<IntList> additionalPathIds = null;

    public TreePathIndex(String defaultCatalogPath) {
        this.docIdToPathId = null;
        this.pathIdToItem = null;
        this.pathLookup = null;
        this.defaultCatalogPath = defaultCatalogPath;
    }

    /**
     * Reads, after the two version ints, a size-prefixed block starting with maxDocId, then the
     * path count, then per path a name, a parent id, a skipped extra block and its document lines.
     * Returns false only when the stream ends inside a line list, leaving what was filled so far
     * in place.
     */
    private boolean loadV1(PDataStream stream, String path) {
        int dataBlockSize = stream.readVInt();
        int maxDocId = stream.readInt();
        // The 4 bytes of maxDocId count toward the block, so only the rest is skipped; a block
        // size of 4 skips nothing.
        readAndIgnore(stream, 4, dataBlockSize);
        // Only logged: loading continues and docIdToPathId is still sized from this value.
        if (maxDocId > 50_000_000) {
            logger.error("max docId in " + path + " is " + maxDocId + ". The index might be broken");
        }

        int pathCount = stream.readInt();
        if (pathCount > 50_000_000) {
            logger.error("path count in " + path + " is " + pathCount + ". The index might be broken");
        }
        pathLookup = new Object2IntOpenHashMap<>();
        docIdToPathId = new int[maxDocId + 1];
        pathIdToItem = new PathItem[pathCount];
        additionalPathIds = new Int2ObjectOpenHashMap<>();

        pathLookup.defaultReturnValue(-1);
        Arrays.fill(docIdToPathId, -1);


        for (int i = 0; i < pathCount; i++) {
            String pathName = stream.readVString();
            int parentId = stream.readInt();
            int size = stream.readVInt();
            readAndIgnore(stream, 0, size);
            PathItem item = new PathItem(parentId, pathName);

            pathIdToItem[i] = item;
            pathLookup.put(item, i);

            int lineCount = stream.readVInt();

            for (int l = 0; l < lineCount; l++) {
                if (stream.atEnd()) {
                    logger.error("file incomplete " + path);
                    return false;
                }

                stream.readInt();
                int docId = stream.readInt();
                size = stream.readVInt();
                readAndIgnore(stream, 0, size);

                // The first path listed for a document becomes its primary; each later one is
                // appended to additionalPathIds in file order. Example: doc 5 in the lines of
                // paths 2 and 7 gives docIdToPathId[5] = 2 and additionalPathIds {5: [7]}. Doc ids
                // above maxDocId are logged and dropped.
                if (docId > maxDocId) {
                    logger.error("docId (" + docId + ") > maxDocId (" + maxDocId + ") in " + path);
                } else if (docIdToPathId[docId] == -1) {
                    docIdToPathId[docId] = i;
                } else {
                    if (additionalPathIds == null) {
                        additionalPathIds = new Int2ObjectOpenHashMap<>();
                    }
                    IntList list = additionalPathIds.computeIfAbsent(docId, f -> new IntArrayList());
                    list.add(i);
                }
            }
        }
        return true;
    }

    /**
     * sizeRead is the count already consumed; single bytes are read until it reaches
     * dataBlockSize, so nothing is read when it is already there or beyond.
     */
    public static void readAndIgnore(PDataStream stream, int sizeRead, int dataBlockSize) {
        while (sizeRead < dataBlockSize) {
            stream.readByte();
            sizeRead++;
        }
    }

    /**
     * Returns true only when the file has content, the major version is 1 and loadV1 finishes;
     * another version or an IOException gives false.
     */
    public boolean load(String path) {
        boolean ret = false;
        File file = new File(path);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            int rc = inputStream.read(buffer);
            if (rc > 0) {
                PDataStream stream = new PDataStream(buffer, 0, buffer.length);

                int version = stream.readInt();
                int subVersion = stream.readInt();

                if (version == 1) {
                    ret = loadV1(stream, path);
                }
            }
        } catch (IOException e) {
            return false;
        }
        return ret;
    }


    /**
     * Resolves one segment at a time from the top level, each found id becoming the parent in the
     * next key. Example: "a/b" looks up (-1, "a") giving 0, then (0, "b") giving 3, so 3 is
     * returned. Any missing segment returns -1; a leading slash yields an empty first segment that
     * must match an item named "".
     */
    @Override
    public int getPathId(String path) {
        int pathId = -1;

        if (pathLookup != null) {
            String[] parts = path.split("/");
            for (String part : parts) {
                PathItem item = new PathItem(pathId, part);
                pathId = pathLookup.getInt(item);

                if (pathId == -1) {
                    return pathId;
                }
            }
        }
        return pathId;
    }

    @Override
    public int getFirstPathId(int docId) {
        if (docIdToPathId != null && docId >= 0 && docId < docIdToPathId.length) {
            return docIdToPathId[docId];
        } else {
            return -1;
        }
    }


    public int getParentId(int pathId) {
        if (pathId >= 0 && pathId < pathIdToItem.length) {
            return pathIdToItem[pathId].parentId;
        }
        return -1;
    }

    /**
     * Walks the parent chain upward, prepending each name with a slash between. Example: item 3
     * "b" whose parent 0 is "a" gives "a/b". Gives "" before a load and null when a parent id is
     * out of range.
     */
    public String getPath(int pathId) {

        if (pathIdToItem == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        while (pathId != -1) {
            if (pathId < 0 || pathId >= pathIdToItem.length) {
                return null;
            }
            PathItem item = pathIdToItem[pathId];
            pathId = item.parentId;
            if (!builder.isEmpty()) {
                builder.insert(0, '/');
            }
            builder.insert(0, item.name);
        }
        return builder.toString();
    }

    @Override
    public String getName(int pathId) {
        if (pathIdToItem == null || pathId < 0 || pathId >= pathIdToItem.length) {
            return null;
        }
        return pathIdToItem[pathId].name;
    }

    /**
     * An additional map is used because there can be more than one path for a docId.
     */
    @Override
    public void findMatchingChildPath(int parentId, int docId, IntSet childIds) {
        /* here we collect all matching children of parentId for this docId */
        int pathId = getFirstPathId(docId);
        // loadV1 fills additionalPathIds only for documents that already have a primary path, so
        // nothing is lost by skipping here.
        if (pathId != -1) {
            findMatchingChildPathHelper(parentId, pathId, childIds);

            if ((additionalPathIds != null) && !additionalPathIds.isEmpty()) {
                IntList addIdList = additionalPathIds.get(docId);
                if (addIdList != null) {
                    for (int pId : addIdList) {
                        findMatchingChildPathHelper(parentId, pId, childIds);
                    }
                }
            }
        } /* (pathId != -1) */
    }

    /**
     * Climbs from itemId until it meets the item whose parent is parentId, and adds that item.
     * Example: chain 0 "a", 3 "b", 7 "c", itemId 7, parentId 0: parent of 7 is 3, parent of 3 is
     * 0, so 3 is added. With parentId -1 the top-level item is added; if parentId is not an
     * ancestor the climb ends at -1 and nothing is added.
     */
    private void findMatchingChildPathHelper(int parentId, int itemId, IntSet childIds) {
        int pathId = itemId;
        while (pathId != -1) {
            int pId = getParentId(pathId);
            if (pId == parentId) {
                childIds.add(pathId);
                break;
            }
            pathId = pId;
        }
    }
}
