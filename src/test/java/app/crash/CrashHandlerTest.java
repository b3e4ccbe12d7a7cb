/*
 * Checks that the app's default uncaught-exception handler turns a crash on a plain thread into
 * one hourly log file under the app's files/crash directory and then ends the process. A
 * SecurityManager catches the exit call so the JVM survives, and the assertions run only after the
 * crashing thread has been joined.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	/**
	 * A thread without a Looper: the handler writes the log, reads it back, waits and kills the
	 * process. The exit that follows the kill is trapped so that the test's JVM goes on.
	 */
	@Test
	@SuppressWarnings("removal")
	public void anUncaughtExceptionIsWrittenToTheHourlyCrashFileAndEndsTheProcess() throws Exception {
		// The handler must already be the default when the test runs, or the thrown exception
		// would go elsewhere.
		assertSame(CrashHandler.INSTANCE, Thread.getDefaultUncaughtExceptionHandler());
		int[] exitStatus = {-1};
		SecurityManager previous = System.getSecurityManager();
		// Allows every permission except exit, which records its status and throws, so the exit
		// never happens.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("test crash");
			});
			thread.start();
			// join returns once the handler has finished on that thread, so the file and the kill
			// are in place.
			thread.join();
		} finally {
			System.setSecurityManager(previous);
		}

		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(context.getFilesDir(), "crash");
		String[] names = dir.list();
		assertEquals(1, names.length);
		// One file named by year, month, day and hour, as crash-YYYY_MM_DD_HH.txt.
		assertTrue(names[0], names[0].matches("crash-\\d{4}_\\d{2}_\\d{2}_\\d{2}\\.txt"));
		String log = new String(Files.readAllBytes(new File(dir, names[0]).toPath()), StandardCharsets.UTF_8);
		assertTrue(log.startsWith("************* Log Head Start"));
		assertTrue(log.contains("java.lang.IllegalStateException: test crash"));
		assertNull(ShadowToast.getLatestToast());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(0, exitStatus[0]);
	}
}
