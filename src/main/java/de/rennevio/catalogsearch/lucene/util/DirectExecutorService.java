/*
 * Runs each task synchronously in the calling thread, so futures from submit are already complete
 * when submit returns, and shutdown requests change nothing.
 */
package de.rennevio.catalogsearch.lucene.util;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Executor running every task in the calling thread (single-threaded search mode); never shut down.
 */
public class DirectExecutorService extends AbstractExecutorService {

	@Override
	public void execute(Runnable command) {
		command.run();
	}

	@Override
	public void shutdown() {
	}

	@Override
	public List<Runnable> shutdownNow() {
		return Collections.emptyList();
	}

	@Override
	public boolean isShutdown() {
		return false;
	}

	@Override
	public boolean isTerminated() {
		return false;
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) {
		// Returns at once without waiting and reports not terminated.
		return false;
	}
}
