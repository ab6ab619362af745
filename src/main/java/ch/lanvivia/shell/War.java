/*
 * Packs files into one line-based text archive and unpacks them again, driven by the arguments
 * passed to run. With cf, each name is listed through the dir reader, and append copies every
 * listed file that passes filter between a begin marker line and an end marker line. With xf,
 * extract reads the archive and writes each selected member below home. The fields home, filter,
 * fromZos and the two counters are set by run's options and read by the helpers, so an option only
 * affects the names that follow it.
 */
package ch.lanvivia.shell;

import java.io.File;
import java.util.regex.Pattern;

public class War extends Run
{
	public static final String Mark = "]";
	public static final String Begin = "beg ";
	public static final String End = "end ";

	private final Read<String> dir;
	private final Read<String>read;
	private final Write<String> write;

	File wFile = null;	
	final static Option argAna = new Option("", "Cfz");
	
	File home = new File(".");
	boolean fromZos = false;
	Pattern filter = null;
	
	/**
	 * Both counters are reset by run: iFiles counts every name seen, listed or archived, and
	 * oFiles counts those that passed filter and were written.
	 */
	int iFiles = 0;
	int oFiles = 0;

	/**
	 * Any null argument is replaced by a default Dir or Cat instance.
	 */
	public War(final Read<String> dir, final Read<String> read, final Write<String> write) {
		this.dir = dir == null ? new Dir() : dir;
		this.read = read == null ? new Cat<String>() : read;
		this.write = write == null ? new Cat<String>() : write;
		home = new File(".");
	}

	public War() { this(null, null, null); }

	@Override
	public void run(final String... args) {
		oFiles = 0;
		iFiles = 0;
	
		char fun = ' ';
		boolean started = false;
		String wFile = null;
		// Filled by argAna.analyze: ana[0] holds the option letter, and ana[1] holds its value or
		// the plain argument.
		String[] ana = new String[2];
	
		if (args.length < 2) fail("usage: cf|xf archive [-Cfolder] [-fregex] [-z] names");
		// The first argument must be plain cf or xf, and its first letter selects the mode.
		if (argAna.analyze(args[0], ana) || !"cf".equals(ana[1]) && !"xf".equals(ana[1])) {
			fail("only cf and xf supported not "+args[0]);
		}
		fun = ana[1].charAt(0);
			
		if ( argAna.analyze(args[1], ana) || (wFile = ana[1]) == null) {
			fail("file name expected not "+args[1]);
		}

		// Options and names may be mixed; in cf a x -Csrc y, x is resolved against the current
		// directory and y against src.
		for (int ax = 2; ax < args.length; ++ax) {
			if (argAna.analyze(args[ax], ana)) {
				if ("C".equals(ana[0])) {
					home = new File(ana[1]);
				}
				else if ("f".equals(ana[0])) {
					filter = "".equals(ana[1]) ? null : Pattern.compile(ana[1]);
				}
				else if ("z".equals(ana[0])) {
					fromZos = !"0".equals(ana[1]);
				}
				else fail("bad opt "+ana[0]);
			}
			else if (fun == 'c') {
				// The archive is opened only at the first name, so a command with only options
				// never touches it, and the close below is guarded by started.
				if (!started) {
					started = true;
					write.reset(wFile);
					write.open("w");
				}
				dir.reset(canonical(new File(home, ana[1])));
				dir.open("r");
				append(write, dir);
				dir.close();
			}
			else if (fun == 'x') {
				if (!started) {
					started = true;
					read.reset(wFile);
					read.open("r");
				}
				extract(read);
			}
			else fail("bad fun "+fun);
		}
		
		if (fun == 'x') {
			if (started) read.close();
			EnvMan.env().write("extracted "+oFiles+" of "+iFiles+" files from "+wFile);
		}
		else {
			if (started) write.close();
			EnvMan.env().write("added "+oFiles+" of "+iFiles+" files to "+wFile);
		}
	}
	
	/**
	 * With fromZos, A.B(C) becomes A/B/C; the result is null when a filter pattern is set and does
	 * not match the whole name.
	 */
	public String filter(String in) {
		if (fromZos) {
			in = in.replace('.', '/').replaceFirst("\\(", "/");
			if (in.charAt(in.length()-1) == ')') in = in.substring(0, in.length()-1);
		}
		return filter != null && !filter.matcher(in).matches() ? null : in;		
	}
	
	void append(final Write<String> w, final String name) {
		// Stores the name relative to home, so with home /h the file /h/src/a.txt is recorded as
		// src/a.txt.
		final String wNm = name.startsWith(canonical(home)) ? name.substring(canonical(home).length()+1) : name;
		w.write(Mark+Begin+wNm); String line;
		read.reset(name);
		read.open("r");
		while ( (line = read.read()) != null) {
			// A data line that starts with Mark gets one more Mark, so it cannot be mistaken for a
			// marker line.
			w.write(line.startsWith(Mark) ? Mark+line : line);
		}
		w.write(Mark+End+wNm);
		read.close();
		++oFiles;
	}
	
	void append(final Write<String> w, final Read<String> dir) {
		String name;
		while ((name = dir.read()) != null) {
			++iFiles;
			if (filter(name) != null) append(w, name);
		}
	}
	
	/**
	 * Copies member lines to w, or just skips them when w is null, and returns the first unescaped
	 * marker line, or null at the end of the input.
	 */
	String extract(final Read<String>r, final Write<String> w) {
		++iFiles; if (w != null) ++oFiles;
		String line;
		while ( (line = r.read()) != null) {
			if (line.startsWith(Mark)) {
				// A doubled Mark is escaped data: one Mark is stripped, so ]]x is written out as
				// ]x.
				if (!line.startsWith(Mark, Mark.length())) {
					return line;
				}
				else line = line.substring(Mark.length());
			}
			if (w != null) w.write(line);
		}
		return null;
	}
	
	void extract(final Read<String>r) {
		int errs = 0;
		String line, l2 = null;
		String name = null;
		
		// l2 is a line already read after a stray one; it is handled next instead of being lost.
		while ( (line = l2 != null ? l2 : r.read()) != null) {
			l2 = null;
			if (line.startsWith(Mark) && line.startsWith(Begin, Mark.length())) {
				// its a begin
				name = Parser.skipScan(line.substring(Begin.length()+Mark.length()), Parser.space, Parser.notSpace);
				if (name == null) fail("begin without name");
				String out = filter(name); 
				// A member rejected by filter is still read through to its end marker, so the next
				// begin line is found.
				if (out == null) {
					line = extract(r, null);					
				}
				else {
					final File target = new File(home, out);
					// Rejects names that resolve outside home, for example ../x.
					if (!isInside(home, target)) fail("begin name "+name+" outside of "+canonical(home));
					write.reset(target.getPath());
					write.open("w");
					line = extract(r, write);
					write.close();
				}
				
				// The line that stopped the copy must be the end marker with the same name as the
				// begin marker.
				if (line != null && line.startsWith(Mark) && line.startsWith(End, Mark.length())) {
					// its an end
					if (!name.equals(Parser.skipScan(line.substring(End.length()+Mark.length()), Parser.space, Parser.notSpace)))
						fail("begin name "+name+" mismatches end "+ line);
				}
				else fail("end expected: "+line);
			}
			else {
				// Reads ahead one line to report context, and l2 is consumed next. A final line
				// holding only the character U+001A ends the loop without an error.
				l2 = r.read();
				if (l2 == null && line.equals(String.valueOf('\u001a'))) break;
				say("data outside file"+
					" line after "+name+" len "+line.length()+
					" hex: "+Strings.hex(line)+" ascii: "+line+" befor: "+l2
				);
				// After 100 stray lines the extraction fails.
				if (++errs > 99) fail("too many errors");
			}
		}
	}
	
	/**
	 * Adds a trailing separator before the prefix test, so /h2/x is not counted as inside /h. A
	 * path that cannot be canonicalized counts as outside.
	 */
	private static boolean isInside(final File base, final File file) {
		final String b = canonical(base);
		final String f = canonical(file);
		if (b == null || f == null) return false;
		return f.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}
	
	public static String canonical(final String name) { return canonical(new File(name)); }
	
	/**
	 * On an IOException this calls sFail and returns null.
	 */
	public static String canonical(final File file) {
		try { return file.getCanonicalPath(); }
		catch (java.io.IOException e) {
			sFail("canonical of "+file+" caught "+e);
			return null;
		}		
	}
	
	public static void main(final String... args) {
		final War w = new War();
		EnvMan.env().write("begin War "+args.length+" "+(args.length > 0 ? args[0] : ""));
		w.run(args);
		EnvMan.env().write("end   War "+args.length+" "+(args.length > 0 ? args[0] : ""));
	}
}
