/*
 * Lists data to remove, each item naming a catalog, a path and a list of line ids.
 */
package de.rennevio.catalogsearch.lucene.index;

import java.util.ArrayList;
import java.util.List;

public class RemoveDataRequest {
    public List<Item> itemsToRemove = new ArrayList<>();

    public static class Item {
        public String catalog;
        public String path;
        public List<Integer> lineIds;
    }
}
