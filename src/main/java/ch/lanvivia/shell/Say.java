package ch.lanvivia.shell;

/** write to System.out, reset also prefix and suffix.
 */
public class Say<T> extends Top implements Write<T> {
	String pref = "";
	String suff = "";

	public Say(String... ps) { reset(ps); }

	/**
	 * Casts to String[], so anything but a String array given as varargs throws.
	 */
	public void reset(Object... ps) { reset((String[])ps);}

	public void reset(String... ps) {
		// Only prefix and suffix may be set; fewer arguments keep the old values.
		if (ps.length > 2) fail("reset with " + ps.length + " > 2 arguments");
		if (ps.length >= 1) pref = ps[0];
		if (ps.length >= 2) suff = ps[1];
	}

	public void write(T arg) { System.out.println(pref + arg + suff); }
	/** Open is not allowed. */
	public void open(String opt) { fail("open not allowed");	}
	/** Close is not allowed.
	 */
	public void close() { fail("close not allowed"); }
}
