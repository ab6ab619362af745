package ch.lanvivia.shell;

import java.io.IOException;
import java.io.OutputStream;

/** Encapsulate an OutputStream to be written as write.
 * It cuts the output into lines.
 * The reset(out) sets the destination write.
 * Only open("a") and open("w") are allowed, other options fail.
 */
public class OutputStream2Write extends OutputStream implements Write<String> {
	Write<String> out;
	StringBuffer buf = new StringBuffer();
	boolean bufUsed = false;
	/** The last byte of write(int) was '\r', so a '\n' right after it ends no further line. */
	boolean afterCr = false;

	OutputStream2Write(Write<String> w) {
		out = w;
	}

	public void flush() {
		if (bufUsed) {
			out.write(buf.toString());
			buf.setLength(0);
			bufUsed = false;
		}
	}

	public void close() {
		flush();
	}

	public void write(int b) throws IOException {
		// A "\r\n" pair counts as one line end, as in the array write.
		if (afterCr && b == '\n') { afterCr = false; return; }
		afterCr = b == '\r';
		// Set even for a line end, so an empty line still writes an empty string on flush.
		bufUsed = true;
		if (b == '\n' || b == '\r') 
			flush();
		else
			buf.append((char)b);
	}

	/** overrides OutputStream.write, splitting at line ends
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		int x = off;
		int end = off+len;
		afterCr = false;
		while (x < end) {
			bufUsed = true;
			if (b[x] == '\n') {
				flush();
				x++;
			} else if (b[x] == '\r') {
				flush();
				// A "\r\n" pair counts as one line end; a lone '\r' or '\n' ends a line too.
				x += x+1 < end && b[x+1] == '\n' ? 2 : 1;
			} else {
				// Each byte is taken as one char, so multi-byte encodings are not decoded.
				buf.append((char)b[x]);
				x++;
			}
		}
	}

    /** write one line to the destination write
     */
	public void write(String arg) {
		afterCr = false;
		buf.append(arg);
		flush();
	}

	/** Check the values (fail).
	 */
	public void open(String opt) {
		// Opening flushes any pending partial line first.
		close();
		if (! "w".equals(opt) && ! "a".equals(opt))
			Top.sFail("bad opt " + opt);
	}

	public void reset(Object... args) {
		if (args.length > 0)
			out = (Write<String>)args[0];
	}
}
