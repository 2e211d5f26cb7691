package org.zaltenia.launcher;

import java.io.File;
import java.io.IOException;

/**
 * Instruments classes and keeps what the instrumented classes record in a data file.
 */
public interface Instrumenter {
	/**
	 * @param instrumenting true on the instance that instruments classes, false on the one that
	 *            points the running classes at the file
	 */
	void open(File file, boolean instrumenting) throws IOException;

	byte[] instrumentClass(byte[] bytes) throws IOException;

	void close() throws IOException;
}
