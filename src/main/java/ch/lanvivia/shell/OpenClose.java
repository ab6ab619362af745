package ch.lanvivia.shell;

/** What every io of the shell can do: open with an option, close, and reset its arguments.
 */
public interface OpenClose<T> {

	/** Open, opt tells how: r(ead), w(rite), a(ppend).
	 */
	public void open(String opt);

	public void close();

	/**
	 * Sets what the io works on; Dir and FileRW close first.
	 */
	public void reset(Object... args);
}
