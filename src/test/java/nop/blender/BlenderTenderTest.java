/*
 * Tests for BlenderTender, which starts or watches blender rendering and stops once the end frame
 * is rendered. Each run test first writes tender.cfg and a scene into a temporary folder with
 * writeScene, and only then calls runTender. runTender starts the tender as a separate JVM in that
 * folder. The tests then check the tender's console output, its log and the rendered frame files.
 */
package nop.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlenderTenderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Made absolute because the tender runs with the temporary folder as its working directory,
	 * where a relative stub path would not resolve.
	 */
	private final File blender = new File("stubs/blender.exe").getAbsoluteFile();

	@Test
	public void helpPrintsTheReferenceOfTheConfigKeys() {
		for (String arg : new String[] { "-h", "--help" }) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// System.out is restored in the finally block, so later tests still print to the
			// console even if main throws.
			PrintStream out = System.out;
			System.setOut(new PrintStream(buffer, true));
			try {
				BlenderTender.main(new String[] { arg });
			} finally {
				System.setOut(out);
			}
			for (String key : new String[] { "blenderPath", "projectPath", "refresh", "imagePath", "imagePattern", "endFrame" }) {
				// Requiring a line separator before the key and ": " after it means a key only
				// counts at the start of a line.
				assertTrue(arg + " lists " + key, buffer.toString().contains(System.lineSeparator() + key + ": "));
			}
		}
	}

	@Test
	public void watchdogRestartsBlenderAfterACrashUntilTheEndFrame() throws Exception {
		// The scene crashes after two frames, so only a restart can reach all five.
		writeScene("2");
		String out = runTender();
		assertEquals(5, new File(folder.getRoot(), "frames").list().length);
		// The search for "Starting blender" begins at the crash report, so it finds the restart
		// rather than the first start.
		assertTrue(out, out.indexOf("Starting blender", out.indexOf("Last rendered frame: 2")) > 0);
		assertTrue(out, out.trim().endsWith("Rendering is complete. Exiting."));
	}

	@Test
	public void runningBlenderIsMonitoredNotStartedAgain() throws Exception {
		// Blender is started before the tender, so the tender finds it already running.
		Process running = new ProcessBuilder(blender.getPath(), "-b", writeScene("").getPath(), "-a").start();
		try {
			String out = runTender();
			String log = new String(Files.readAllBytes(new File(folder.getRoot(), "tender.log").toPath()));
			assertTrue(log, log.contains("Blender is running. Starting to monitor it."));
			assertFalse(out, out.contains("Starting blender"));
			assertTrue(out, out.trim().endsWith("Rendering is complete. Exiting."));
		} finally {
			running.destroy();
		}
	}

	@Test
	public void logStampUsesThe24HourClock() {
		// Month 11 is December because GregorianCalendar months start at zero, and hour 15 must
		// print as 15 rather than 03.
		GregorianCalendar afternoon = new GregorianCalendar(2026, 11, 12, 15, 30, 0);
		assertEquals("12.12.26 15:30:00", new BlenderTender().fmt.format(afternoon.getTime()));
	}

	/**
	 * Writes tender.cfg and a scene of 5 frames that crashes after the given number of frames. The
	 * frames folder is left to blender, so it doesn't exist yet at the tender's first check.
	 */
	private File writeScene(String crash) throws Exception {
		File frames = new File(folder.getRoot(), "frames");
		File scene = new File(folder.getRoot(), "scene.blend");
		// The f_ output prefix matches imagePattern f_*.png, and end=5 matches endFrame=5.
		Files.write(scene.toPath(), ("start=1\nend=5\noutput=" + frames + "/f_\ncrash=" + crash + "\n").getBytes());
		Files.write(new File(folder.getRoot(), "tender.cfg").toPath(), ("blenderPath=" + blender
				+ "\nprojectPath=scene.blend\nrefresh=0\nimagePath=frames\nimagePattern=f_*.png\nendFrame=5\n").getBytes());
		return scene;
	}

	/** Runs the tender as a user does, in the temporary folder, and answers its output. */
	private String runTender() throws Exception {
		File out = new File(folder.getRoot(), "out");
		Process tender = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), BlenderTender.class.getName())
				.directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = tender.waitFor(60, TimeUnit.SECONDS);
		// The tender is destroyed before the assertion, so a hung tender does not outlive a failed
		// test.
		tender.destroy();
		assertTrue("the tender ended by itself", ended);
		return new String(Files.readAllBytes(out.toPath()));
	}
}
