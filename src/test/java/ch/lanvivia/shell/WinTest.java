/*
 * Drives the Win window from code. Before each test it builds the window with new3 and layout3 at
 * 600 by 400, and afterwards disposes the display. Each test then puts source into the src text,
 * runs it with compRun and reads the out text.
 */
package ch.lanvivia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display: under xvfb-run where there is no screen.
 */
public class WinTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Win win;

	@Before
	public void open() {
		win = new Win();
		win.new3();
		win.layout3(600, 400);
	}

	@After
	public void close() { win.display.dispose(); }

	/**
	 * type follows EnvMan.compile: 's' for shell source and 'd' for data source.
	 */
	String run(char type, String source) {
		win.src.text.setText(source);
		win.compRun(type);
		return win.out.text.getText();
	}

	@Test
	public void runShell() {
		final String out = run('s', "$$ hello $; $=v=x $$ v is $v");
		// The out text ends its lines with \r\n, whatever the platform.
		assertTrue(out, out.contains("hello\r\nv is x\r\n"));
	}

	@Test
	public void runData() {
		final String out = run('d', "data $(1+1$) lines\n$=w=y\nvalue $w");
		assertTrue(out, out.contains("data 2 lines\r\nvalue y\r\n"));
	}

	@Test
	public void javaErrorShowsCompilerMessages() {
		final PrintStream console = System.out;
		// Compiler messages, which JavaCmpLoad prints to System.out, must show up in the out text.
		// assertSame then checks that System.out is back to the console stream.
		final String out = run('s', "$(abc$)");
		assertTrue(out, out.contains("error: not a statement"));
		assertTrue(out, out.contains("compile failed: java.lang.AssertionError: compile rc 1 errors"));
		assertSame(console, System.out);
	}

	@Test
	public void saveOpenAndAdapt() throws Exception {
		final File f = new File(tmp.getRoot(), "src.s");
		win.src.text.setText("$$ saved\n");
		assertFalse(win.srcSv.getEnabled());
		// Saving clears isModified. A later edit enables the save button, and opening the file
		// restores its text and disables the button again.
		win.src.save(f);
		assertFalse(win.src.isModified);
		win.src.text.setText("changed");
		assertTrue(win.srcSv.getEnabled());
		win.src.open(f);
		assertEquals("$$ saved\n", win.src.text.getText());
		assertFalse(win.src.isModified);
		assertFalse(win.srcSv.getEnabled());
	}
}
