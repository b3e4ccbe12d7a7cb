/*
 * Robolectric tests of `OpenFileActivity`, started with a "type" extra and a "fileName" path. Text
 * is shown page by page and reopens on the page last shown. Images go into `ZoomImageView`. ZIP,
 * RAR and password-protected ZIP archives are extracted into a folder named after the archive and
 * then listed. Unreadable input deletes the file or records the path, shows a toast and finishes
 * the screen. Fixtures are built in a `TemporaryFolder`, and background work is awaited with
 * `TestApp.idleUntil`.
 */
package com.telteria.exam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telteria.exam.R;
import com.telteria.exam.TestApp;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import storage.SharedPrefs;

/** Native graphics: the text page size comes from real text metrics, as on a phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenFileActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * `setup` takes the activity through create, start and resume, so its views exist when this
	 * returns.
	 */
	private OpenFileActivity open(String type, File file) {
		Intent intent = new Intent().putExtra("type", type).putExtra("fileName", file.getPath());
		return Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get();
	}

	private static String page(OpenFileActivity a) {
		return ((TextView) a.findViewById(R.id.txt_preview_view)).getText().toString();
	}

	private static ListView list(OpenFileActivity a) {
		return a.findViewById(R.id.lv_decompress);
	}

	/** A text of the given length without sentence ends, so that pages are whole page sizes. */
	private File book(int length) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The letters cycle a to z, so index 27 is 'b'.
		for (int i = 0; i < length; i++) sb.append((char) ('a' + i % 26));
		// `TemporaryFolder.newFile` throws if "book.txt" already exists, so a test may build only
		// one book.
		File file = tmp.newFile("book.txt");
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private File zip(String name, String... namesAndTexts) throws Exception {
		File file = new File(tmp.getRoot(), name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Arguments alternate entry name and text. An odd count makes the last name read past
			// the end of the array.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	private File encryptedZip(String password) throws Exception {
		File inner = tmp.newFile("secret.txt");
		Files.write(inner.toPath(), "hidden".getBytes(StandardCharsets.UTF_8));
		ZipParameters params = new ZipParameters();
		params.setEncryptFiles(true);
		params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		params.setPassword(password);
		File file = new File(tmp.getRoot(), "locked.zip");
		new ZipFile(file).addFile(inner, params);
		// Deleting the source leaves the archive as the only copy of "hidden", so finding it under
		// `locked/` proves the extraction.
		inner.delete();
		return file;
	}

	/** A RAR 4 archive holding one stored (uncompressed) file, written field by field. */
	private File rar(String name, String entry, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
		// Every header block is allocated exactly to its size. The size field counts the 2 CRC
		// bytes that `block` adds, so 11 bytes are declared as 13.
		block(out, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x73).putShort((short) 0).putShort((short) 13).putShort((short) 0).putInt(0));
		CRC32 crc = new CRC32();
		crc.update(data);
		byte[] entryName = entry.getBytes(StandardCharsets.US_ASCII);
		// The entry header has 30 fixed bytes plus the name, so the size field is 32 + name
		// length. Packed and unpacked sizes are both `data.length` because the data is stored as
		// it is.
		block(out, ByteBuffer.allocate(30 + entryName.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x74)
				.putShort((short) 0x8000).putShort((short) (32 + entryName.length)).putInt(data.length).putInt(data.length)
				.put((byte) 0).putInt((int) crc.getValue()).putInt(0x00210000).put((byte) 20).put((byte) 0x30)
				.putShort((short) entryName.length).putInt(0x20).put(entryName));
		out.write(data);
		// The closing block is 5 bytes and is declared as 7 for the same reason.
		block(out, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x7b).putShort((short) 0x4000).putShort((short) 7));
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	/**
	 * Writes the low 16 bits of the header's CRC32, low byte first, and then the header. `array`
	 * and `capacity` cover exactly the header because each buffer is allocated to its filled
	 * length.
	 */
	private static void block(ByteArrayOutputStream out, ByteBuffer header) {
		CRC32 crc = new CRC32();
		crc.update(header.array());
		out.write((int) crc.getValue() & 0xff);
		out.write((int) (crc.getValue() >> 8) & 0xff);
		out.write(header.array(), 0, header.capacity());
	}

	@Test
	public void pagesThroughATextAndKeepsThePlace() throws Exception {
		File file = book(3000);
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		OpenFileActivity a = open("txt", file);
		TestApp.idleUntil(() -> !page(a).isEmpty());
		// The page size is taken from the first page rather than fixed, because it depends on the
		// measured text.
		int size = page(a).length();
		assertEquals(text.substring(0, size), page(a));
		assertEquals("book", ((TextView) a.findViewById(R.id.common_tv_title)).getText().toString());

		a.findViewById(R.id.bt_next).performClick();
		assertEquals(text.substring(size, 2 * size), page(a));
		a.findViewById(R.id.bt_pre).performClick();
		assertEquals(text.substring(0, size), page(a));
		a.findViewById(R.id.bt_next).performClick();
		a.findViewById(R.id.common_img_back).performClick();
		assertTrue(a.isFinishing());

		// A second activity on the same file opens on the page shown when the first one left,
		// which is the second page.
		OpenFileActivity again = open("txt", file);
		TestApp.idleUntil(() -> !page(again).isEmpty());
		assertEquals(text.substring(size, 2 * size), page(again));
	}

	@Test
	public void theLastPageHidesNext() throws Exception {
		File file = book(1000);
		OpenFileActivity a = open("txt", file);
		TestApp.idleUntil(() -> !page(a).isEmpty());
		View next = a.findViewById(R.id.bt_next);
		// At most five clicks are made, and the loop stops once next is hidden, so a text that
		// never reaches its end fails the assertion instead of looping forever.
		for (int i = 0; i < 5 && next.getVisibility() == View.VISIBLE; i++) {
			next.performClick();
		}
		assertEquals(View.INVISIBLE, next.getVisibility());
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.endsWith(page(a)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bt_pre).getVisibility());
	}

	@Test
	public void showsAnImage() throws Exception {
		File file = tmp.newFile("photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		OpenFileActivity a = open("image", file);
		ZoomImageView image = a.findViewById(R.id.zoom_image_view);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The private "bitmap" field is half the 600-pixel width of the source.
		Bitmap shown = ReflectionHelpers.getField(image, "bitmap");
		assertEquals(300, shown.getWidth());
		assertFalse(a.isFinishing());

		// a picture that overflows the view's height by a little more than its width is fitted to the width
		int w = image.getWidth(), h = image.getHeight();
		image.setImageBitmap(Bitmap.createBitmap(2 * w, h + w + 10, Bitmap.Config.ARGB_8888));
		image.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
		assertEquals(w, (float) ReflectionHelpers.getField(image, "imageWidth"), 0.5f);
	}

	@Test
	public void extractsAZipListsItAndOpensAnEntry() throws Exception {
		File file = zip("notes.zip", "a.txt", "one", "sub/b.txt", "two");
		OpenFileActivity a = open("Compress", file);
		TestApp.idleUntil(() -> list(a).getAdapter() != null);
		assertEquals(2, list(a).getAdapter().getCount());
		assertEquals("two", new String(Files.readAllBytes(new File(tmp.getRoot(), "notes/sub/b.txt").toPath()), StandardCharsets.UTF_8));

		// Item 1 is `sub/b.txt`. Clicking it starts a text view of the extracted copy.
		list(a).performItemClick(null, 1, 1);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals("txt", started.getStringExtra("type"));
		assertEquals(new File(tmp.getRoot(), "notes/sub/b.txt").getPath(), started.getStringExtra("fileName"));
	}

	@Test
	public void extractsARar() throws Exception {
		File file = rar("pack.rar", "inside.txt", "from rar".getBytes(StandardCharsets.UTF_8));
		OpenFileActivity a = open("Compress", file);
		TestApp.idleUntil(() -> list(a).getAdapter() != null);
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("from rar", new String(Files.readAllBytes(new File(tmp.getRoot(), "pack/inside.txt").toPath()), StandardCharsets.UTF_8));
	}

	private AlertDialog passwordAsked(OpenFileActivity a, String password) throws Exception {
		// The password dialog appears only after the archive has been examined, so the test waits
		// for it. Idling the main looper after the click lets the result be handled before
		// returning.
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void anEncryptedZipAsksForThePassword() throws Exception {
		File file = encryptedZip("pw");
		OpenFileActivity a = open("Compress", file);
		passwordAsked(a, "pw");
		assertEquals("hidden", new String(Files.readAllBytes(new File(tmp.getRoot(), "locked/secret.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(a.isFinishing());
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		File file = encryptedZip("pw");
		OpenFileActivity a = open("Compress", file);
		passwordAsked(a, "nope");
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.openfile_decompress_error), ShadowToast.getTextOfLatestToast());
		// After the refusal, the archive path is recorded with the flag false.
		assertTrue(SharedPrefs.isRecorded(file.getPath(), false));
	}

	@Test
	public void anUnreadableFileIsRemovedAndTheScreenLeaves() throws Exception {
		File image = tmp.newFile("broken.png");
		Files.write(image.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
		File archive = tmp.newFile("broken.zip");
		Files.write(archive.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		File missing = new File(tmp.getRoot(), "missing.txt");

		OpenFileActivity a = open("image", image);
		OpenFileActivity b = open("Compress", archive);
		OpenFileActivity c = open("txt", missing);
		String error = a.getString(R.string.openfile_error);
		// All three screens run at once. The wait ends only when both of the later screens have
		// finished and the error toast is shown.
		TestApp.idleUntil(() -> b.isFinishing() && c.isFinishing() && error.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		assertTrue(b.isFinishing());
		assertTrue(c.isFinishing());
		// Broken files are deleted, while the missing text file is recorded under its path
		// followed by "txt".
		assertFalse(image.exists());
		assertFalse(archive.exists());
		assertTrue(SharedPrefs.isRecorded(missing.getPath() + "txt", false));
		assertEquals(error, ShadowToast.getTextOfLatestToast());
	}
}
