/*
 * Runs a single-entry extraction on its own named thread by passing the stored parameters, file
 * header and monitor to ZipExtractor.extractEntry, then marking the monitor successful.
 */
package app.archive;

import net.lingala.zip4j.exception.ZipException;

import model.ZipFileSettings;
import model.ZipParameters;
import progress.ProgressMonitor;

class ExtractEntryThread extends Thread {
	final ZipExtractor extractor;
	private final ProgressMonitor monitor;
	private final ZipParameters params;
	private final ZipFileSettings fileInfo;
	
	ExtractEntryThread(ZipExtractor zipExtractor, String threadName, ZipParameters zipParams, ZipFileSettings fileHeader, ProgressMonitor progressMonitor) {
		super(threadName);
		extractor = zipExtractor;
		params = zipParams;
		fileInfo = fileHeader;
		monitor = progressMonitor;
	}

	@Override
	public void run() {
		try {
			extractor.extractEntry(params, fileInfo, monitor);
			// Reached only when extractEntry returns normally; a ZipException skips this call and
			// ends the thread without rethrowing.
			monitor.endSuccess();
		} catch (ZipException e) {

		}
	}
}
