/*
 * Checks `DownloadPaths.buildPath`: a folder that exists gets the file name appended after "/". An
 * empty path or a folder that does not exist falls back to the app's files directory.
 */
package fileutil;

import static org.junit.Assert.assertEquals;

import com.telteria.exam.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadPathsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Before consent the app has no download folder, and unmounted storage leaves the files folder. */
	@Test
	public void aFileGoesToTheChosenFolderOrElseTheStorageRoot() throws Exception {
		File chosen = tmp.newFolder("chosen");
		assertEquals(chosen.getPath() + "/exam.apk", DownloadPaths.buildPath("exam.apk", chosen.getPath()));
		File root = App.getContext().getFilesDir();
		// Both the empty string and the nonexistent `/proc` path produce the same `files/exam.apk`
		// path.
		assertEquals(new File(root, "exam.apk").getPath(), DownloadPaths.buildPath("exam.apk", ""));
		assertEquals(new File(root, "exam.apk").getPath(), DownloadPaths.buildPath("exam.apk", "/proc/no/such/dir"));
	}
}
