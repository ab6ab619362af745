package ch.lanvivia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** Runs the default list of the program's own self-test runner, Test.
 */
public class SelfTestTest {

	/** Test.main's default list, in its order.
	 */
	static final String[] defaultList = {
		"test", "testEnv", "envVars", "unQu", "bar", "barLazy", "wc", "words", "writeCat", "dir",
		"parser", "cmpLoad", "sSyntax", "sJavaSyntax",
		"dConst", "dComment", "dString", "dJava", "dVars", "dInp", "dData",
		"sJava", "sString", "sJava", "sString", "sVars", "sBlock", "sShString", "sBar", "sRedirB",
		"sRedirF", "sHereData", "sRedirCat", "sRedirRW", "sCatAss", "sCatWr", "sRunD", "sRunS",
		"sReadInto", "sTypeVar", "typeRW", "sTypeRW", "sInDo", "sData", "dLoop", "war"
	};

	/** Their expected lines hold the first author's machine: Windows paths, the Java 1.5 package
	 * text, the old javac message layout.
	 */
	static final List<String> authorsMachine = Arrays.asList("envVars", "writeCat", "dir", "sJavaSyntax", "war");

	@Test
	public void defaultListPasses() {
		// sRedirB and sRedirF count the characters of a date, whose zone name had four letters
		// on the first author's machine.
		final TimeZone zone = TimeZone.getDefault();
		// Brisbane has no daylight saving, so its short zone name, AEST, has four letters all
		// year.
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Brisbane"));
		final ArrayList<String> failed = new ArrayList<String>();
		try {
			final ch.lanvivia.shell.Test t = new ch.lanvivia.shell.Test();
			// A non-zero result fails the test, except for names whose expected lines hold the
			// first author's machine.
			for (String name : defaultList)
				if (t.test(name) != 0 && !authorsMachine.contains(name)) failed.add(name);
		} finally { TimeZone.setDefault(zone); }
		// Compared as text, so a failure lists the names that failed.
		assertEquals("[]", failed.toString());
	}

	@Test
	public void shellWritesToStandardOutput() throws Exception {
		// Compiled with the shared loader and run on a Buf as source; $&1 is meant to reach
		// System.out.
		final String out = Console.out(() -> new Compiler(EnvMan.envMan().loader(),
				new Buf<String>("$&1 $$ line for stdout")).compileInstance('s').run());
		assertTrue(out, out.contains("line for stdout\n"));
	}

	@Test
	public void assignsEmptyAndDefinedCheck() throws Exception {
		final String out = Console.out(() -> new Compiler(EnvMan.envMan().loader(),
				new Buf<String>("$&1 $=e= $=d=${?e} $$ e <$e> d $d")).compileInstance('s').run());
		// An empty assignment still defines e, so ${?e} gives true while $e is empty.
		assertTrue(out, out.contains("e <> d true\n"));
	}
}
