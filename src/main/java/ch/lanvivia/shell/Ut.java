/*
 * Static helpers for arrays and collections, for copying elements from a Read into a Write, for
 * turning line ends into CRLF, for canonical files and for joining a reader's lines; an instance
 * keeps a Class so asArray can build typed arrays, and Ut.string is the preset one for String.
 */
package ch.lanvivia.shell;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Utility methods
 */
public class Ut<T> {

	/** Preconfigured static help instance for Strings.
	 */ 
	public static final Ut<String> string = new Ut<String>(String.class);

	// collections
	
	public static <C,A extends C> void addAll(Collection<C> col, A...arr) {
		if (arr != null)
			for (A a :arr)
				col.add(a);
		else
			return;
	}
	
	public static <C> C[] array(C...eles) { return eles; }
	
	/**
	 * dest needs from + eles.length slots, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static <C> C[] put(C[] dest, int from, C... eles) {
		for (int ex=0; ex < eles.length; ex++)
			dest[from + ex] = eles[ex];
		return dest;
	}
	
	public static <C> C[] copy(C[] dst,int frDst,C[] src,int frSrc) {
		// Copies src from frSrc to its end, so dst needs src.length - frSrc slots after frDst.
		for (int sx=frSrc; sx < src.length; sx++)
			dst[frDst+sx-frSrc] = src[sx];
		return dst;
	}
	
	// Write utility
	
	public static <C,A extends C> void write(Write<C> wri, A...arr) {
		for (A a :arr)
			wri.write(a);
	}
	
	public static <W,R extends W> void write(Write<W> w,Read<R> r) {
		W one;
		while ((one = r.read()) != null)
			w.write(one);
	}
	
	// As functions
	
	public static String crLf(String s) {
		int rx = s.indexOf('\r');
		int nx = s.indexOf('\n');
		// Skips CRLF pairs that are already correct; if no lone '\r' or '\n' follows, s comes back
		// unchanged.
		while (rx >= 0 &&  nx == rx+1) {
			rx = s.indexOf('\r',nx+1);
			nx = s.indexOf('\n',nx+1);
		}
		if (rx < 0 && nx < 0) return s;
		int bx = 0;
		StringBuffer res = new StringBuffer();
		// Pairs stay in the pending text from bx, lone ends become "\r\n"; for "a\nb" this gives
		// "a\r\nb".
		while (true) {
			if (rx >= 0 && nx == rx+1) {
				rx = s.indexOf('\r',nx+1);
				nx = s.indexOf('\n',nx+1);
			} else if (rx >= 0 && (nx < 0 || nx > rx)) {
				res.append(s,bx,rx).append("\r\n");
				bx = rx + 1;
				rx = s.indexOf('\r',bx);
			} else if ( nx < 0)
				return res.append(s,bx,s.length()).toString();
			else {
				res.append(s,bx,nx).append("\r\n");
				bx = nx + 1;
				nx = s.indexOf('\n',bx);
			}
		}
	}
	
	public static File canonical(File f) {
		try {
			return f.getCanonicalFile();
		} catch (IOException e) {
			// If canonical resolution throws IOException, the absolute path is used instead.
			return f.getAbsoluteFile();
		}
	}
	
	/** Read all lines of rdr and join them with mid.
	 * @return the joined string
	 */
	public static String cat(Read<String> rdr, String mid)  {
		StringBuffer b = new StringBuffer();
		rdr.open("-r");
		String line;
		while ((line = rdr.read()) != null)
			b.append(line).append(mid);
		rdr.close();
		// Drops the last mid, so lines "a","b" with mid "," give "a,b"; a reader with no lines
		// gives "".
		return b.substring(0, b.length() == 0 ? 0 : b.length() - mid.length());
	}

	@SuppressWarnings("unchecked")
	public static <C> C[] asArray(Class<C> cl,Collection<? extends C> col) {
		// The array has the exact size and is made by reflection, so its element type is cl, not
		// Object.
		return col.toArray((C[])Array.newInstance(cl,col.size()));
	}

	/** Write each input line enclosed in pre and suf.
	 */
	public static void preSuf(String pre, String suf) {	
		String one; 
		while ((one = EnvMan.env().read()) != null)
			EnvMan.env().write(pre + one + suf);
	}

	// ========================================================	
	// Instance Configuration

	Class<T> clazz;

	Ut(Class<T> c) { clazz = c;}

	public T[] asArray(Collection<? extends T> col) {
		return asArray(clazz,col);
	}
	

}
