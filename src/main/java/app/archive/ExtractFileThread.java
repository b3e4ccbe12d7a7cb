/*
 * Runs ZipExtractor.extractFile for one file on its own named thread, using the parameters and
 * monitor fixed at construction; call start(), not run(), to keep the work off the caller's
 * thread.
 */
package app.archive;

import java.io.File;

import net.lingala.zip4j.exception.ZipException;

import model.ZipParameters;
import progress.ProgressMonitor;

class ExtractFileThread extends Thread {
	final ZipExtractor extractor;
	private final ProgressMonitor monitor;
	private final ZipParameters params;
	private final File file;
	
	ExtractFileThread(ZipExtractor zipExtractor, String threadName, ZipParameters zipParams, File file, ProgressMonitor progressMonitor) {
		super(threadName);
		extractor = zipExtractor;
		params = zipParams;
		this.file = file;
		monitor = progressMonitor;
	}

	@Override
	public void run() {
		try {
			// Unlike the entry thread, nothing reports success to the monitor here, and a
			// ZipException ends the thread without being rethrown.
			extractor.extractFile(params, file, monitor);
		} catch (ZipException e) {

		}
	}
}
