/*
 * Plain holder for a project path, its lines and its per-column document contents; -1 marks unset
 * ids.
 */
package de.rennevio.catalogsearch.lucene.index;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;

public class ProjectInfoData {
    public String path = "";
    public List<Line> lines = null;
    public List<DocInfo> documents = null;

    public static class Line {
        public int docId = -1;
        public int lineId = -1;
        public int lineSubId = -1;
        public String varset = "";
    }

    public static class DocInfo {
        public int docId = -1;
        public String column;
        public String content;
        public IntArrayList lineIds;
    }
}
