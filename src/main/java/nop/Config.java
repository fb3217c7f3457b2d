package nop;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from a file in the java.util.Properties format, so a backslash is an escape.
 */
public class Config {
	private Properties props = new Properties();

	public Config(String fileName, String owner) {
		try (InputStream in = new FileInputStream(fileName)) {
			props.load(in);
		} catch (IOException e) {
			throw new RuntimeException(owner + " can't read " + fileName, e);
		}
	}

	public String get(String key) {
		// Null when the key is absent.
		return props.getProperty(key);
	}

	public int getInt(String key, int defaultValue) {
		String value = get(key);
		// A value that is not a whole number throws NumberFormatException instead of giving the
		// default.
		return value == null ? defaultValue : Integer.parseInt(value);
	}
}
