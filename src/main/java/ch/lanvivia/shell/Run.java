package ch.lanvivia.shell;

/** Trivial abstract extension of Runnable with String arguments.
 * run() runs with an empty argument.
 */
public abstract class Run extends Top implements Runnable {

	public abstract void run(String... option);

	/** Run with a single argument.
	 */
	public void run(String option) {
		String[] args = {option};
		run(args);
	}

	/**
	 * The empty argument is passed as a one-element array, not as no arguments.
	 */
	public void run() { run("");}
}
