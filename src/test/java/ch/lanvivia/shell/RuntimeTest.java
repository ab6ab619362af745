/*
 * Exercises Dir, FileRW, Env variables, ExtFD on standard input and JavaCmpLoad directly, each on
 * files in a JUnit temporary folder or on a replaced standard stream.
 */
package ch.lanvivia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the runtime classes that the self-tests of Test do not reach on this machine.
 */
public class RuntimeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads r from open("r") to its end, then checks that read still returns null after the end.
	 */
	static ArrayList<String> readAll(Read<String> r) {
		final ArrayList<String> all = new ArrayList<String>();
		r.open("r");
		for (String one; (one = r.read()) != null; ) all.add(one);
		assertNull(r.read());
		r.close();
		return all;
	}

	@Test
	public void dirListsSortedDepthFirst() throws Exception {
		final File root = tmp.newFolder("r");
		// The files are created out of name order, so the expected listing can only come from
		// Dir's sorting.
		for (String name : new String[] {"b/z", "b/c/d", "a", "b/a"}) {
			new File(root, name).getParentFile().mkdirs();
			new File(root, name).createNewFile();
		}
		final String r = root.getPath(), s = File.separator;
		final Dir dir = new Dir(r);
		// Names sort within each folder, and a folder's content comes at the folder's place: a,
		// b/a, b/c/d (c sorts before z), b/z. Folders themselves are left out without -d.
		assertEquals(Arrays.asList(r + s + "a", r + s + "b" + s + "a", r + s + "b" + s + "c" + s + "d", r + s + "b" + s + "z"), readAll(dir));
		dir.reset("-d", r + s + "a", "-l1", null, r);
		// -d holds for all later names. The file r/a is listed once, and null is skipped. With
		// -l1, r lists itself, then a and b, but not b's content.
		assertEquals(Arrays.asList(r + s + "a", r, r + s + "a", r + s + "b"), readAll(dir));
	}

	@Test
	public void fileWritesAppendsAndReads() throws Exception {
		// The folders new/dir do not exist yet, and open("w") creates them.
		final FileRW f = new FileRW(new File(tmp.getRoot(), "new/dir/f.txt").getPath());
		f.open("w");
		Ut.write(f, "eins", "ü ö £");
		f.close();
		f.open("a");
		f.write("drei");
		f.close();
		assertEquals(Arrays.asList("eins", "ü ö £", "drei"), readAll(f));
		f.open("w");
		// Opening with w and closing at once leaves the file with no lines.
		f.close();
		assertEquals(Arrays.asList(), readAll(f));
		Console.fails("bad opt", () -> f.open("x"));
	}

	@Test
	public void envViaMethodsAndFields() throws Exception {
		final Env<String, String> env = EnvMan.env();
		// Env variables are static, so viaVar stays defined for later tests in the same JVM.
		env.put("viaVar", new File("x/y"));
		assertEquals("y", env.via("viaVar.getName"));
		// File has no method named separator, so via falls back to the static field
		// File.separator.
		assertEquals(File.separator, env.via("viaVar.separator"));
		assertTrue(env.isDefined("viaVar", File.class));
		assertFalse(env.isDefined("viaVar", String.class));
		Console.fails("viaUndefined not defined", () -> env.via("viaUndefined"));
		Console.fails("at noSuch", () -> env.via("viaVar.noSuch"));
	}

	@Test
	public void standardStreams() throws Exception {
		final InputStream in = System.in;
		// ExtFD makes a new reader once System.in has changed, so these two lines are what it
		// reads.
		System.setIn(new ByteArrayInputStream("eins\nzwei\n".getBytes()));
		try {
			final Buf<String> b = new Buf<String>();
			// "&" with "0" becomes the input and ">£" writes to Buf b. pop closes what this Env
			// opened.
			EnvMan.envMan().push(new Env<String, String>("&", "0", ">£", b));
			EnvMan.env().readWrite();
			EnvMan.envMan().pop();
			assertEquals(Arrays.asList("eins", "zwei"), b.contents);
		} finally { System.setIn(in); }
		Console.fails("no standard stream 3", () -> new ExtFD(null, "3"));
	}

	@Test
	public void loaderKeepsFilesOnlyWhenAsked() throws Exception {
		for (boolean keep : new boolean[] {false, true}) {
			final File dir = tmp.newFolder();
			// Each loader has its own counter, so both rounds get the same name. A fresh folder
			// per round means the existence checks see only this round's files.
			final JavaCmpLoad<Object> loader = new JavaCmpLoad<Object>(null, "p.q", keep, dir, Object.class);
			final String name = loader.uniqueName("K");
			assertEquals("p.q." + name, loader.makeClass(name, loader.classSource(new Object[0], name, new Object[0])).getName());
			// Without keep, makeClass deletes both files in its finally block once the class is
			// loaded.
			assertEquals(keep, new File(dir, "p/q/" + name + ".java").exists());
			assertEquals(keep, new File(dir, "p/q/" + name + ".class").exists());
		}
	}
}
