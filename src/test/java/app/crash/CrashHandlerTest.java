package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	/**
	 * A thread without a Looper: the handled path stops at dumpCrashFile's toast (it is given the
	 * bare file name, so it finds no file), after the log is written and before the kill.
	 */
	@Test
	public void anUncaughtExceptionIsWrittenToTheHourlyCrashFile() throws Exception {
		assertSame(CrashHandler.INSTANCE, Thread.getDefaultUncaughtExceptionHandler());
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("test crash");
		});
		thread.start();
		thread.join();

		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(context.getFilesDir(), "crash");
		String[] names = dir.list();
		assertEquals(1, names.length);
		assertTrue(names[0], names[0].matches("crash-\\d{4}_\\d{2}_\\d{2}_\\d{2}\\.txt"));
		String log = new String(Files.readAllBytes(new File(dir, names[0]).toPath()), StandardCharsets.UTF_8);
		assertTrue(log.startsWith("************* Log Head Start"));
		assertTrue(log.contains("java.lang.IllegalStateException: test crash"));
	}
}
