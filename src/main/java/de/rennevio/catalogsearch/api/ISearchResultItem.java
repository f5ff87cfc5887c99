/*
 * One hit of a search: score, explanation text, catalog, path, line and sub-line ids, varset,
 * whether it hides the original line, and attached document infos, each with paths and text
 * fragments.
 */
package de.rennevio.catalogsearch.api;

import java.util.List;

public interface ISearchResultItem
{
    public static class DocumentInfo
    {
        public String columnName;
        public String documentPath;
        public String basePath;
        public String documentRelPath;
        public String[] fragments;
    }

    double getScore();

    String getExplanation();

    String getCatalog();

    String getPath();

    int getLineId();
    
    int getLineSubId();

    String getVarset();
    
    boolean hidesOriginalLine();

    List<DocumentInfo> getDocumentInfos();
}
