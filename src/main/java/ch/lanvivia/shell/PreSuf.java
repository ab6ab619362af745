package ch.lanvivia.shell;

/** To embed a reader in a pre and suf string.
 */
public class PreSuf extends Top implements Read<String> {
	final Read<String> reader;
	final String pre;
	final String suf;

	PreSuf(Read<String> r, String p, String s) {
		reader = r;
		// Null pre or suf are taken as empty so read never prints "null".
		pre = p == null ? "" :p;
		suf = s == null ? "" :s;
	}

	public String read() {
		String line = reader.read();
		return line == null ? null : pre + line + suf;
	}

	/* Other procedures of Read are empty.
	 */
	public void close() {}
	public void open(String opt) {}
	public void reset(Object... args) {}
}
