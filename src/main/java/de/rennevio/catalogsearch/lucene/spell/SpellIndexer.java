/*
 * Writes spell-check words to a Lucene index on disk. The constructor opens the IndexWriter.
 * addWords turns each word into a document through SpellChecker.createDocument, and commit makes
 * the added words durable. close merges everything into one segment before it releases the writer
 * and its directory.
 */
package de.rennevio.catalogsearch.lucene.spell;

import de.rennevio.catalogsearch.lucene.index.CatalogIndexer;
import de.rennevio.util.PLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class SpellIndexer {

	private static PLogger logger = new PLogger(CatalogIndexer.class.getSimpleName());
	
	private final Path _indexPath;
	private final OpenMode _openMode;
	private IndexWriter _indexWriter;

	public SpellIndexer(String absolutePath, OpenMode openMode) throws Exception {
		_indexPath = Paths.get(absolutePath);
		_openMode = openMode;

		init();
	}

	public void commit() throws Exception {
		_indexWriter.commit();
	}

	public synchronized void close() throws Exception {
		if (_indexWriter.isOpen()) {
			// Merges the index down to one segment and waits for the merge to finish; this step is
			// skipped when the writer is already closed.
			_indexWriter.forceMerge(1, true);
		}

		_indexWriter.close();
		_indexWriter.getDirectory().close();
	}

	private void init() throws Exception {
		Directory directory = FSDirectory.open(_indexPath);

		IndexWriterConfig config = new IndexWriterConfig(null);
		config.setOpenMode(_openMode);
		// Merges run in the thread that triggers them rather than in background threads, and
		// compound files are off, so each segment keeps its separate files.
		config.setMergeScheduler(new SerialMergeScheduler());
		config.setUseCompoundFile(false);

		config.setRAMBufferSizeMB(48.0);

		_indexWriter = new IndexWriter(directory, config);
	}
	
	public synchronized void addWords(String language, List<String> words) throws IOException {
		for (String word : words) {
			int len = word.length();
			// Words under three characters are skipped, so "ab" is never indexed while "abc" is.
			if (len < 3) {
				continue;
			}
			
			Document doc = SpellChecker.createDocument(word, language, SpellChecker.getMin(len), SpellChecker.getMax(len));
			try {
				_indexWriter.addDocument(doc);
			} catch (IOException ex) {
				logger.error("Error adding documents to spell index");
				throw ex;
			}
		}
	}

}
