package fileutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipExtractorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zip(String... namesAndTexts) throws Exception {
		File file = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	@Test
	public void extractsEntriesIntoTheirFolders() throws Exception {
		File out = tmp.newFolder("out");
		assertTrue(ZipExtractor.extractZip(zip("a.txt", "one", "sub/b.txt", "two", "题库/说明.txt", "三").getPath(), out.getPath()));
		assertEquals("one", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("two", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("三", new String(Files.readAllBytes(new File(out, "题库/说明.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void refusesAnEntryOutsideTheOutputFolder() throws Exception {
		File out = tmp.newFolder("out");
		assertFalse(ZipExtractor.extractZip(zip("../evil.txt", "x").getPath(), out.getPath()));
		assertFalse(new File(out.getParentFile(), "evil.txt").exists());
	}
}
