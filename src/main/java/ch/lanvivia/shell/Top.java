package ch.lanvivia.shell;

import java.util.WeakHashMap;

/** Root of object hierarchy of shell.
 * Give methods for self identify, say, trace and fail.
 */
public class Top {

	public static boolean trace = false;

	/** Customize toString with reflective id naming.
	 */
	public String toString() { return name(this); }

	private static int nameCnt = 1;
	private static final WeakHashMap<Object,String> nameOf = new WeakHashMap<Object,String>();

	/** Self-identify for any object by counting.
	 * Unique as long as the object exists.
	 */
	public static String name(Object obj) {
		String name = nameOf.get(obj);
		// Names are kept in a weak map, so they live as long as the object; the counter never
		// reuses numbers unless reset.
		if (name == null)
			nameOf.put(obj, name = obj.getClass().getName() + '@' + nameCnt++);
		return name;
	}

	/** Set counting of objects for naming.
	 */
	public static void nameCnt(int nc) { nameCnt = nc; }

	/**Say some message and the object prefix.
	 * @param t message
	 */
	public void say(String t) { System.out.println("say " + this + ": " + t); }

	/**Say some message and an object prefix.
	 * @param rec explicitly external object
	 * @param t message
	 */
	public static void sSay(Object rec, String t) { System.out.println("say " + rec + ": " + t); }

	public static void sSay(String t) { System.out.println("say: " + t); }

	/** Say only when tracing is on.
	 * @param txt message
	 */
	public void trc(String txt) { if (trace) System.out.println("trc " + this + ": " + txt); }

	public static void sTrc(String txt) { if (trace) System.out.println("trc: " + txt); }

	/** Say only when tracing is on.
	 * @param rec explicitly external object
	 * @param txt message
	 */
	public static void sTrc(Object rec, String txt) { if (trace) System.out.println("trc " + rec + ": " + txt); }

	/** Write a fatal message and throw an AssertionError.
	 */
	public void fail(String t) { sFail(this, t); }

	public static void sFail(Object rec, String t) {
		// The message goes to the current environment's writer before the throw, so callers see it
		// even if the error is caught.
		EnvMan.env().write("fatal fail " + rec + ": " + t);
		// Throwing AssertionError means a fail is not caught by handlers for Exception.
		throw new AssertionError(t);
	}

	public static void sFail(String t) {
		EnvMan.env().write("fatal fail: " + t);
		throw new AssertionError(t);
	}
	public static final String[] emptyStrings = new String[0];

}
