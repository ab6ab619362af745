package ch.lanvivia.shell;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/** Read and write the lines of one text file in UTF-8.
 * open reads its letters as Buf.open does: r reads from the start, w writes afresh, a appends.
 */
public class FileRW extends Top implements Read<String>, Write<String> {
	String name = null;
	BufferedReader reader = null;
	BufferedWriter writer = null;

	public FileRW() { }

	public FileRW(String name) { reset(name); }

	/** Name the file, closing the old one.
	 */
	public void reset(Object... args) { close(); name = (String) args[0]; }

	public void open(String opt) {
		// Closing first means a reopen never leaves a reader and a writer open together.
		close();
		final File f = new File(name);
		try {
			// 'r' wins when opt also holds 'w' or 'a'.
			if (opt.indexOf('r') >= 0) {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
			} else if (opt.indexOf('w') >= 0 || opt.indexOf('a') >= 0) {
				// Missing parent folders are created, so a file can be written anywhere below.
				f.getAbsoluteFile().getParentFile().mkdirs();
				// The append flag is set only without 'w': "a" appends, while "w" (even with 'a')
				// truncates.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, opt.indexOf('w') < 0), StandardCharsets.UTF_8));
			} else {
				fail("open(" + opt + ") bad opt");
			}
		} catch (IOException e) { fail("open(" + opt + ") " + name + ": " + e); }
	}

	/** The next line, null at the end.
	 */
	public String read() {
		try { return reader.readLine(); }
		catch (IOException e) { fail("read " + name + ": " + e); }
		return null;
	}

	public void write(String line) {
		// newLine writes the platform's line separator.
		try { writer.write(line); writer.newLine(); }
		catch (IOException e) { fail("write " + name + ": " + e); }
	}

	public void close() {
		try {
			if (reader != null) reader.close();
			if (writer != null) writer.close();
		} catch (IOException e) { fail("close " + name + ": " + e); }
		// Cleared so a second close does nothing.
		reader = null;
		writer = null;
	}
}
