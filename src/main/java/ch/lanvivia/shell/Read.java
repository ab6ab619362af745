package ch.lanvivia.shell;

/** General if minimal reader by read.
 */
public interface Read<T> extends OpenClose {

    /** Read: Read Object from system, usually a String
     * @return element
     */
    public T read();
}
