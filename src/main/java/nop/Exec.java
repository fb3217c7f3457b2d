package nop;

import java.io.IOException;

public class Exec {
	/**
	 * Starts cmd with its output and errors on this program's console, and waits for it to end
	 * when wait is true.
	 */
	public static void exec(String[] cmd, boolean wait) {
		try {
			Process process = new ProcessBuilder(cmd).inheritIO().start();
			if (wait) {
				// The exit code is ignored, so a failing command does not throw.
				process.waitFor();
			}
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
