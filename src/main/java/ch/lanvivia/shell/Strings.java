package ch.lanvivia.shell;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static tools for String handling.
 */
public class Strings extends Top {

	/** Pattern for one word after optional
	 * white space, the word is group 1.
	 */
	static final Pattern oneWord = Pattern.compile("\\s*(\\S+)");

	/**
	 * Cut or rejoin apostrophes.
	 */
	public static String unquote (String src) {
		if (src.length() == 0) return src;
		char qu = src.charAt(0);
		String res = "";
		int bx = 1;
		while (true) {
			// Quotes inside are doubled; "'a''b'" gives a'b.
			int ex = src.indexOf(qu,bx);
			if (ex < 0)
				sFail("non terminated string: " + src);
			else if (ex == src.length()-1)
				return res + src.substring(bx,ex);
			else if (src.charAt(ex+1) != qu)
				sFail("single quote at position " + ex + " in string: " + src);
			res += src.substring(bx,ex) + qu;
			bx = ex+2;
		}
	}

	/** Find apostrophes and duplicate them.
	 */
	public static String quote(String src) {
		if (src == null)
			return "\"\"";
		int fx = 0; // first intact pos
		String q = "\"";
		while (true) {
			int px = src.indexOf('"',fx); // no escapes
			if (px < 0) {
				return q + src.substring(fx) + '"';
			} else {
				// Each inner '"' is kept and followed by a second one; a"b gives "a""b".
				q += src.substring(fx, fx = 1 + px) + '"';
			}
		}
	}

	/** Represent characters in hex, wide characters as \\u(hex).
	 */
	public static String hex(CharSequence src) {
		StringBuffer b = new StringBuffer(src.length() * 2);
		for (int ix=0; ix<src.length(); ix++) {
			char c = src.charAt(ix);
			// Chars below 256 give two hex digits, padded with a space if below 16.
			if (c < 256)
				b.append(String.format("%2h",c));
			else
				b.append("\\u(").append(String.format("%h",c)).append(')');
		}
		return b.toString();
	}

	/** Remove quotes and
	 * unquote inner backslashes,
	 * may be empty, never null.
	 */
	public static String xUnquote(String src) {
		if (src == null || src.length() <= 1)
			sFail("cannot unquote this string: <" + src + ">");
		StringBuffer buf = new StringBuffer("");
		char qu = src.charAt(0);
		char c = 0;
		for (int sx = 1, qx = 0, bx = 0;;) {
			// Positions of the next quote and backslash are only searched again once passed, so
			// each is found once.
			if (qx < sx && (qx = src.indexOf(qu, sx)) < 0)
				qx = src.length();
			if (bx < sx && (bx = src.indexOf('\\', sx)) < 0)
				bx = src.length();
			if (bx < qx) {
				if (bx + 1 >= src.length())
					sFail("backslash at end of String: <" + src + ">");
				buf.append(src, sx, bx).append(
					(c = src.charAt(bx + 1)) == 'n' ? '\n' : (c == 't' ? '\t' : c));
				sx = bx + 2;
			} else if (qx + 1 == src.length())
				return buf.append(src, sx, qx).toString();
			else
				sFail("quote within String: <" + src + ">");
		}
	}

	/** Enquote with quotes and escape quotes, backslashes
	 * and newlines inside with \.
	 */
	public static String xQuote(String src) {
		if (src == null)
			return "\"\"";
		StringBuffer buf = new StringBuffer("\"");
		int nx = 0; // end pos so far
		// The matcher is shared static state, so concurrent calls interfere.
		Matcher match = xQuoteMatcher;
		match.reset(src);
		while (true) {
			if (match.lookingAt()) { // characters not needing an escape
				buf.append(match.group());
				nx = match.end();
			}
			if (nx < src.length())
				buf.append('\\')
					.append(src.charAt(nx) == '\n' ? 'n' : src.charAt(nx));
			else
				return buf.append('"').toString();
			match.region(++nx, src.length());
		}
	}
	private static final Matcher xQuoteMatcher = Pattern.compile("[^\"\\\\\n]+").matcher("");

	public static String fill(String rep, int len) {
		// A null or empty rep fills with blanks.
		StringBuffer b = new StringBuffer(rep == null || rep.equals("") ? " " : rep);
		// The buffer doubles each round, so few appends reach len; fill("ab",5) gives "ababa".
		while (b.length() < len)
			b.append(b);
		return b.substring(0, len);
	}

	/** Join a collection of strings with separator mi,
	 * enclosed in le and ri.
	 */
	public static String cat(Collection<String> lst, String le, String mi, String ri) {
		StringBuffer b = new StringBuffer(le);
		boolean first = true;
		for (String s : lst) {
			if (first)
				first = false;
			else
				b.append(mi);
			b.append(s);
		}
		return b.append(ri).toString();
	}

	/** Join a collection of strings with separator mi.
	 */
	public static String cat(Collection<String> lst, String mi) {
		return cat(lst,"",mi,"");
	}

	/** Split each input line into words
	 * and write each word.
	 */
	public static void words() {
		Matcher match = oneWord.matcher("");
		String one; 
		while ((one = EnvMan.env().read()) != null) {
			match.reset(one);
			while (match.lookingAt()) {
				EnvMan.env().write(match.group(1));
				match.region(match.end(), one.length());
			}
		}
	}

	/** Count lines, words and characters of the input,
	 * optionally writing the lines.
	 */
	public static void wc(boolean wrLines) {
		Matcher match = oneWord.matcher("");
		int lc = 0, wc =0, cc = 0;
		String one; 
		while ((one = EnvMan.env().read()) != null) {
			lc++;
			cc += one.length();
			match.reset(one);
			while (true) {
				if (! match.lookingAt()) {
					if (wrLines)
						EnvMan.env().write(one);
					break;
				} else {
					wc++;
					match.region(match.end(), one.length());
				}
			}
		}
		EnvMan.env().write("counted " + lc  + " lines, "  + wc + " words, " + cc + " chars");
	}

}
