package ch.lanvivia.shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Read the paths of the files below each name given, sorted by name, each folder depth first.
 * Options hold for the names after them: -d lists folders too, each before its content,
 * -lN goes at most N levels below a name.
 */
public class Dir extends Top implements Read<String> {
	/**
	 * The two options this class knows: d (folders too) and l followed by a number (levels).
	 */
	static final Option opts = new Option("d", "l");

	final ArrayList<Object> args = new ArrayList<Object>();
	final ArrayList<String> paths = new ArrayList<String>();
	int readIx = 0;

	public Dir() { }

	public Dir(String name) { reset(name); }

	/** Names and options mixed, null entries are skipped.
	 */
	public void reset(Object... args) {
		// Closing first drops the paths of the last open, so the next open starts from an empty
		// list.
		close();
		this.args.clear();
		Ut.addAll(this.args, args);
	}

	public void open(String opt) {
		close();
		// Dir can only be read; any opt without 'r' fails.
		if (opt.indexOf('r') < 0) fail("open(" + opt + ") bad opt");
		boolean dirs = false;
		int levels = Integer.MAX_VALUE;
		String[] o = new String[2];
		for (Object arg : args) {
			if (arg == null) continue;
			// A name is listed with the options seen so far, so an option changes only the names
			// after it.
			if (!opts.analyze(arg.toString(), o)) list(new File(o[1]), o[1], dirs, levels);
			else if (o[0].equals("d")) dirs = true;
			else levels = Option.intOpt(o);
		}
	}

	/** Add path, which names f, and below a folder its entries up to levels deep.
	 */
	void list(File f, String path, boolean dirs, int levels) {
		if (!f.isDirectory()) {
			paths.add(path);
			return;
		}
		if (dirs) paths.add(path);
		// At level 0 a folder adds its own path (with -d) but none of its entries. For example,
		// -l1 on r gives r/a and r/b, but nothing inside b.
		if (levels <= 0) return;
		String[] names = f.list();
		// Sorting makes the order the same on every file system.
		Arrays.sort(names);
		for (String name : names) list(new File(f, name), path + File.separator + name, dirs, levels - 1);
	}

	/** The next path, null at the end and again after.
	 */
	public String read() { return readIx < paths.size() ? paths.get(readIx++) : null; }

	public void close() {
		paths.clear();
		readIx = 0;
	}
}
