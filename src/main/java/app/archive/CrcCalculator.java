/*
 * Computes the CRC-32 of a file by streaming it through java.util.zip.CRC32 in 16 KB chunks,
 * reporting each chunk's byte count to an optional progress monitor. If the monitor requests
 * cancellation, it is given result 3 and state 0 and the method returns 0 instead of a checksum.
 * An empty path, read errors and close errors all surface as ZipException.
 */
package app.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import net.lingala.zip4j.exception.ZipException;

import progress.ProgressMonitor;

public class CrcCalculator {
	public static long computeCrc(String filePath, ProgressMonitor monitor) throws ZipException {
        InputStream inputStream;
        // A null or empty path skips the whole try block and reaches the throw at the end.
        if (FileUtils.isNotEmpty(filePath)) {
            inputStream = null;
            try {
                FileUtils.checkFile(filePath);
                inputStream = new FileInputStream(new File(filePath));
                byte[] buff = new byte[16384];
                CRC32 crc32 = new CRC32();
                while (true) {
                    int readLen = inputStream.read(buff);
                    // read returns -1 only at end of stream; a short read still updates the CRC
                    // with just readLen bytes.
                    if (readLen == -1) {
                        break;
                    }
                    crc32.update(buff, 0, readLen);
                    if (monitor != null) {
                        monitor.updateWorkCompleted(readLen);
                        if (monitor.isCancelRequested()) {
                            monitor.setResult(3);
                            monitor.setState(0);
                            // 0 can also be a real CRC value, so callers must check the monitor's
                            // result to tell a cancel from a checksum.
                            return 0;
                        }
                    }
                }
                return crc32.getValue();
            } catch (IOException ex) {
                throw new ZipException(ex);
            } catch (Exception ex2) {
                // Any other exception raised inside the try is wrapped in a ZipException in the
                // same way.
                throw new ZipException(ex2);
            } finally {
                // Closing is attempted on every path; a close failure replaces the result
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex3) {
                        throw new ZipException("error while closing the file after calculating crc");
                    }
                }
            }
        }
        throw new ZipException("input file is null or empty, cannot calculate CRC for the file");
    }
}
