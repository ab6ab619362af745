/*
 * Packs folders into a war archive of text lines with War.main or War.run and unpacks it again. It
 * checks the printed counts, the extracted lines and the failures on bad archives. Each file in an
 * archive lies between a "]beg name" line and an "]end name" line.
 */
package ch.lanvivia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WarTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the parent folders, writes the lines and returns the file, so sources and archives
	 * can be set up by hand.
	 */
	File write(File dir, String name, String... lines) throws Exception {
		final File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	List<String> lines(File f) throws Exception { return Files.readAllLines(f.toPath()); }

	/**
	 * Passes only if War.run fails with message in its failure text.
	 */
	static void failsWith(String message, String... args) throws Exception {
		Console.fails(message, () -> new War().run(args));
	}

	@Test
	public void packAndUnpack() throws Exception {
		final File src = tmp.newFolder("src");
		// A line that begins with "]", the character that starts the archive's own beg and end
		// lines, must come back unchanged.
		write(src, "a.txt", "first", "]begins with the mark", "last");
		write(src, "sub/deep/b.txt", "ü ö £");
		final String war = new File(tmp.getRoot(), "x.war").getPath();
		// dst is not created here, so xf has to make it, along with sub/deep.
		final File dst = new File(tmp.getRoot(), "dst");

		final String out = Console.out(() -> {
			// -C carries its folder joined to the option. With "." both files below src are
			// packed, as the counts of 2 of 2 show.
			War.main("cf", war, "-C" + src, ".");
			War.main("xf", war, "-C" + dst, ".");
		});
		assertTrue(out, out.contains("added 2 of 2 files to " + war));
		assertTrue(out, out.contains("extracted 2 of 2 files from " + war));
		assertEquals(lines(new File(src, "a.txt")), lines(new File(dst, "a.txt")));
		assertEquals(lines(new File(src, "sub/deep/b.txt")), lines(new File(dst, "sub/deep/b.txt")));
	}

	@Test
	public void filterPacksMatchingNames() throws Exception {
		final File src = tmp.newFolder("src");
		write(src, "a.txt", "a");
		write(src, "b.log", "b");
		final String war = new File(tmp.getRoot(), "f.war").getPath();
		// The regex after -f, .*\.txt, lets only a.txt in, while the count still reports both
		// files seen.
		final String out = Console.out(() -> new War().run("cf", war, "-C" + src, "-f.*\\.txt", "."));
		assertTrue(out, out.contains("added 1 of 2 files to " + war));
		// Names in the archive are relative to the -C folder.
		assertTrue(lines(new File(war)).contains("]beg a.txt"));
		assertFalse(lines(new File(war)).contains("]beg b.log"));
	}

	@Test
	public void unpackRejectsBadArchives() throws Exception {
		final File dst = tmp.newFolder("dst");
		// Unpacking "../x" would write next to dst. It must fail and leave no x in the parent
		// folder.
		final File outside = write(tmp.getRoot(), "outside.war", "]beg ../x", "data", "]end ../x");
		failsWith("outside of", "xf", outside.getPath(), "-C" + dst, ".");
		assertFalse(new File(tmp.getRoot(), "x").exists());
		// The begin and end lines name different files, so extraction must fail.
		final File mismatch = write(tmp.getRoot(), "mismatch.war", "]beg a", "data", "]end b");
		failsWith("mismatches end", "xf", mismatch.getPath(), "-C" + dst, ".");
	}

	@Test
	public void strayLineBeforeBeginKeepsTheFile() throws Exception {
		final File dst = tmp.newFolder("dst");
		// A line before the first ]beg is reported and skipped, and the file after it is still
		// extracted.
		final File war = write(tmp.getRoot(), "stray.war", "stray", "]beg a", "A", "]end a");
		final String out = Console.out(() -> new War().run("xf", war.getPath(), "-C" + dst, "."));
		assertTrue(out, out.contains("ascii: stray befor: ]beg a"));
		assertTrue(out, out.contains("extracted 1 of 1 files"));
		assertEquals(Arrays.asList("A"), lines(new File(dst, "a")));
	}

	@Test
	public void onlyCfAndXf() throws Exception {
		failsWith("only cf and xf supported", "tf", "x.war", ".");
	}
}
