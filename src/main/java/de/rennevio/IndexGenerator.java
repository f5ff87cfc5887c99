/*
 * Wraps one CatalogIndexer for a single index-building session and keeps the catalog name used
 * when a removal item names none. The segment-size and deleted-document limits are shared by the
 * whole class: they are read once from a setup configuration file when the class loads and passed
 * to every indexer. A project is indexed either as one project-level entry or row by row. Row
 * failures are collected and thrown together after every row has been tried. Removals are applied
 * item by item and then committed once.
 */
package de.rennevio;

import de.rennevio.catalogsearch.lucene.index.CatalogIndexer;
import de.rennevio.catalogsearch.lucene.index.OpenIndexRequest;
import de.rennevio.catalogsearch.lucene.index.RemoveDataRequest;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ProjectData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TableRowData;
import de.rennevio.util.PConfig;

import org.apache.lucene.index.IndexWriterConfig;

class IndexGenerator {
	private final CatalogIndexer indexer;
	private final String         catalogName;
	
	/**
	 * The defaults of 100000/2 = 50000 documents per segment and 100 deleted documents are passed
	 * to getInt as fallbacks for the configured values.
	 */
	private static int maxDocsPerSegment = 100000/2;
	private static int maxDeletedDocsPerIndex = 100;
	static {
		try (PConfig config = new PConfig("$CADENAS_SETUP/partsol.cfg")) {
			maxDocsPerSegment      = config.getInt("MaxDocsPerSegment",      "INDEX:LUCENE", maxDocsPerSegment);
			maxDeletedDocsPerIndex = config.getInt("MaxDeletedDocsPerIndex", "INDEX:LUCENE", maxDeletedDocsPerIndex);
		}
	}

	IndexGenerator(OpenIndexRequest request, IndexWriterConfig.OpenMode openMode) throws Exception {
		indexer = new CatalogIndexer(request.indexPath, request.type, openMode, maxDocsPerSegment, maxDeletedDocsPerIndex);
		catalogName = request.catalogName;
	}

	public boolean close() {
		try {
			indexer.close();
		} catch (@SuppressWarnings("unused") Exception e) {
			return false;
		}
		return true;
	}

	public void addProject(ProjectData prjData) throws Exception {
		// A project flagged for project indexing with no rows is indexed once, with a null row.
		if (prjData.indexProjectData() && (prjData.rowsLength() == 0)) {
			try {
				indexer.addData(prjData, null);
			}
			catch (Exception e) {
				throw e;
			}
		}
		if (prjData.rowsLength() != 0) {
			StringBuilder messages  = new StringBuilder();
			int           rowsLength = prjData.rowsLength();
			for (int r = 0; r < rowsLength; r++) {
				TableRowData rowData = prjData.rows(r);
				// Row errors are collected instead of thrown, so one bad row does not stop the
				// rest. The messages are joined one per line, each as class name, colon, message.
				try {
					indexer.addData(prjData, rowData);
				}
				catch (Exception e) {
					if (messages.length() > 0) messages.append("\n");
					messages.append(e.getClass().getCanonicalName());
					messages.append(": ");
					messages.append(e.getLocalizedMessage());
				}
			}
			if (prjData.indexProjectData()) {
				try {
					// When rows are present, the project-level data is added after the rows
					// through fillDocumentsDoc instead of addData. Its failure is collected the
					// same way as a row failure.
					indexer.fillDocumentsDoc(prjData);
				}
				catch (Exception e) {
					if (messages.length() > 0) messages.append("\n");
					messages.append(e.getClass().getCanonicalName());
					messages.append(": ");
					messages.append(e.getLocalizedMessage());
				}
			}
			if (messages.length() > 0) {
				throw (new Exception(messages.toString()));
			}

		}
	}

	public int removeData(RemoveDataRequest removeData) throws Exception {
		for (var item : removeData.itemsToRemove)
		{
			String catalog = item.catalog;
			// A null or empty catalog falls back to the session's catalog name.
			if ((catalog == null) || (catalog.isEmpty())) {
				catalog = catalogName;
			}
			// A null lineIds removes the whole path, passing -1. Otherwise there is one removal
			// per line id, so an empty array removes nothing.
			if (item.lineIds == null) {
				indexer.removeData(catalog, item.path, -1);
			}
			else {
				for (int lineId : item.lineIds) {
					indexer.removeData(catalog, item.path, lineId);
				}
			}
		}
		// Commits once after all items, then returns the indexer's document count.
		indexer.commit();
		return indexer.numDocs();
	}
}
