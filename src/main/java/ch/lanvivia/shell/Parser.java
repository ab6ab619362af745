package ch.lanvivia.shell;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser extends Top {

	// regexps
	public static final Pattern eol = Pattern.compile("(\r\n)|\r|\n");
	public static final Pattern space = Pattern.compile("\\s+");
	public static final Pattern notSpace = Pattern.compile("\\S+"); 
	public static final Pattern number = Pattern.compile("[+-]?((\\d+(\\.\\d*)?)|(\\.\\d+))");
	public static final Pattern shName = Pattern.compile("[\\w&&[^\\d]][\\w.]*");
	public static final Pattern string = Pattern.compile("\"([^\"]|\"\")*\"|'([^']|'')*'");
	public static final Pattern notDo = Pattern.compile("[^$]+");
	public static final Pattern shWord = Pattern.compile("[^${}=\u00a3:\\s]+");	

	// user fields, set by methods
	public String src; // current line/lines with pos charIx 
	public String tok;
	public String key, val;

	// lines to be parsed and read when exhausted
	Read<String> in = null;
	boolean atEnd = true;
	int inIx;
	int lineBeg, lineEnd;
	int charIx;
	String lines; // src is taken from here

	Matcher match = space.matcher(""); // reused

	/** Constructor parsing the lines of a reader.
	 */
	public Parser(Read<String> input) { reset(input); }

	/** Constructor parsing a String.
	 */
	public Parser(String text) { reset(text); }

	void reset() {
		in = null;
		// src starts empty so switchLine can set charIx from src.length() before any line is read.
		lines = src = "";
		charIx = -1;
		inIx = -1;
		lineBeg = lineEnd = 0;
		atEnd = false;
		key = val = tok = null;
	}

	/** Open the reader and parse its lines.
	 */
	public void reset(Read<String> i) {
		reset();
		in = i;
		in.open("-r");
		switchLine();
	}

	/** Source is one (maybe long) String ss
	 */
	public void reset(String ss) {
		reset();
		lines = ss;
		switchLine();
	}

	/** (Forward) scan input and take line if any.
	 * @return more input?
	 */
	public boolean switchLine() {
		if (atEnd)
			return false;
		tok = null;
		// The current chunk is used up; fetch the next one from the reader, if there is one.
		if (lineEnd >= lines.length()) {
			if (in == null || (lines = in.read()) == null) {
				atEnd = true;
				// At end charIx sits past the last line so atEol stays true.
				charIx = src.length();
				return false;
			} else {
				inIx++;
				lineEnd = 0;
			}
		}
		match.usePattern(eol).reset(lines);
		// lineBeg is set to the old lineEnd, so each call cuts the next line of a multi-line
		// chunk.
		if (match.find(lineBeg = lineEnd)) {
			src = lines.substring(lineBeg,match.start());
			lineEnd = match.end();
		} else {
			src = lines.substring(lineBeg);
			lineEnd = lines.length();
		}
		charIx = 0;
		// The shared matcher now works on src, which next() relies on for its regions.
		match.reset(src);
		return true;
	}

	public boolean atEnd() { return atEnd; }

	public boolean atEol() {
		if(charIx >= src.length() || src.charAt(charIx) == '\n' || src.charAt(charIx) == '\r') {
			return true;
		} else
			return false;
	}

	/** Take next line if at eol
	 */
	public boolean nl() {
		if (atEol())
			return switchLine();
		else return false;
	}

	/** At current pos in src moves to following substring matched by pat, 
	 * starting at current charIx.
	 * @return successful
	 */
	public boolean next(Pattern pat) {
		// lookingAt anchors at charIx, so a pattern only matches right at the current position.
		match.region(charIx,src.length());
		match.usePattern(pat);
		if (match.lookingAt()) {
			charIx = match.end();
			tok = match.group();
			sTrc(null, "next(" + pat + ") found " + tok);
			return true;
		} else {
			tok = null;
			return false;
		}
	}

	/** To look ahead without calling next: substring to eol
	 */
	public String look() { return src.substring(charIx); }
	/** To look ahead without calling next: substring of len chars
	 */
	public String look(int len) {
		return src.substring(charIx, charIx + len > src.length() ? src.length() : charIx + len);
	}

	/** At current pos in src moves to following lit
	 * starting at current charIx, no regexps involved.
	 * @return successful
	 */
	public boolean lit(String lit) {
		if (charIx + lit.length() <= src.length() && lit.equals(src.substring(charIx,charIx + lit.length()))) {
			tok = lit;
			charIx += lit.length();
			return true;
		} else {
			tok = null;
			return false;
		}
	}

	/** Attempt to read the characters of chars in their order, skipping missing ones.
	 * @return the characters read
	 */
	public String chars(String chars) {
		String res = "";
		for (int cx=0; cx<chars.length(); cx++)
			if (lit(chars.substring(cx,cx+1)))
				res += chars.charAt(cx);
		return res;
	}

	public boolean comment() {
		int depth = 0;
		boolean found = false;
		while (true) {
			// "$**" ends the line, "$*+" continues on the next one, "$*(" and "$*)" nest; strings
			// after "$" are skipped so their content does not close a bracket.
			if (lit("$**")) // rest line is a comment
				charIx = src.length();
			else if (lit("$*+")) // line continued
				switchLine();
			else if (lit("$*(")) // opening bracket
				depth++;
			else if (depth == 0) {
				// Outside brackets anything other than a comment opener ends the scan.
				return found;
			} else if (lit("$*)")) // closing bracket
				depth--;
			else if (lit("$")) // string literal
				next(string);
			else if (! next(notDo) && ! nl())
				fail("source end (depth " + depth + ") in comment");
			found = true;
		}
	} 

	public boolean spaceComment() {
		boolean found = false;
		while (next(space) || comment())
			found = true;
		return found;
	}

	public boolean spaceNlComment() {
		boolean found = false;
		while (next(space) || nl() || comment())
			found = true;
		return found;
	}

	/** Procedure reads a word, which is split according to options.
	 * @return success, the members set with optional key too
	 */
	public boolean keyValue() {
		spaceComment();
		if (! next(notSpace)) return false;
		if (tok.startsWith("-")) {
			// "-xval" gives key "x" and val "val"; a lone "-" gives key "" and val "".
			key = tok.length() > 1 ? tok.substring(1,2):"" ;
			val = tok.length() > 2 ? tok.substring(2):"" ;
		} else {
			key = null;
			val = tok;
		}
		return true;
	}

	public void fail(String msg) {
		super.fail(
				msg + "\ntok " + tok + " charIx " + (lineBeg + charIx) + ": " + src.substring(charIx) +
				"\nin line " + inIx + ": " + lines);
	}

	/** Give current location in file.
	 */
	public String loc() { return String.valueOf(inIx) + "." + (lineBeg + charIx); }

	/** Conveniene method, which returns the index behind
	 * a regexp pattern, if the pattern matches at the beginning
	 * of the line, otherwise 0.
	 */
	public static int matchesEnd(CharSequence src, Pattern pat) {
		Matcher match = pat.matcher(src);
		return match.lookingAt() ? match.end() : 0;
	}

	/** Conveniene method, which returns the start index
	 * of the first match hitting the end of src, otherwise its length.
	 */
	public static int findEndStart(CharSequence src, Pattern pat) {
		Matcher match = pat.matcher(src);
		while (true) {
			if (! match.find())
				return src.length();
			else if (match.hitEnd())
				return match.start();
		}
	}

	/** Method to skip a pattern and find the next one.
	 * @return the next match or null
	 */
	public static String skipScan(String src, Pattern ski, Pattern sca) {
		Matcher match = ski.matcher(src);
		// The skip pattern is optional; sca is then anchored right after it.
		if (match.lookingAt())
			match.region(match.end(), src.length());
		match.usePattern(sca);
		return match.lookingAt() ? match.group() : null;
	}

}
