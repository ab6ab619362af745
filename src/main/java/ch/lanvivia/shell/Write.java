/*
 * Output side of OpenClose: receives values of type T one at a time.
 */
package ch.lanvivia.shell;

public interface Write<T> extends OpenClose	{
	void write(final T value);
}
