package ch.lanvivia.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/** An io on one of the program's own standard streams, the shell's $& redirection:
 * "0" reads lines from standard input, "1" writes lines to standard output, "2" to standard error.
 */
public class ExtFD extends Top implements Read<String>, Write<Object> {
	/** One reader for standard input, so no ExtFD buffers away the lines of another; a new one
	 * after System.setIn.
	 */
	static BufferedReader stdIn = null;
	static InputStream stdInOf = null;

	final String fd;

	public ExtFD(String opt, Object arg) {
		// valueOf accepts any object, so 0 as an Integer also names standard input.
		fd = String.valueOf(arg);
		if (!fd.equals("0") && !fd.equals("1") && !fd.equals("2")) fail("no standard stream " + fd + " for " + opt);
	}

	/** The stream is looked up at each write, so a System.setOut is followed.
	 */
	PrintStream stream() { return fd.equals("2") ? System.err : System.out; }

	public String read() {
		if (!fd.equals("0")) fail("cannot read " + fd);
		try {
			// The reader is rebuilt only when System.in has changed. Reusing it keeps the lines it
			// has already buffered.
			if (stdInOf != System.in) stdIn = new BufferedReader(new InputStreamReader(stdInOf = System.in));
			return stdIn.readLine();
		} catch (IOException e) { fail("read " + e); }
		return null;
	}

	/**
	 * println takes any object, so non-String values are written through their toString.
	 */
	public void write(Object line) { stream().println(line); }

	/** The standard streams stay open; close flushes.
	 */
	public void close() { stream().flush(); }
	public void open(String opt) {}
	public void reset(Object... args) {}
}
