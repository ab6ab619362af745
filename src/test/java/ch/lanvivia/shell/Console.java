package ch.lanvivia.shell;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;

/** Captures what a piece of code prints to standard output.
 */
public class Console {

	public interface Job { void run() throws Exception; }

	public static String out(Job job) throws Exception {
		final PrintStream old = System.out;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush, so everything printed is in bytes when the job returns.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		// The old stream is restored even when the job throws.
		try { job.run(); }
		finally { System.setOut(old); }
		return bytes.toString("UTF-8");
	}

	/** The job must fail, with message in its failure.
	 */
	public static void fails(String message, Job job) throws Exception {
		try {
			out(job);
		} catch (AssertionError e) {
			// Only an AssertionError counts as the failure; other exceptions pass through.
			Assert.assertTrue(e.getMessage(), e.getMessage().contains(message));
			return;
		}
		// Outside the try, so this failure is not taken as the job's.
		Assert.fail("no failure " + message);
	}
}
