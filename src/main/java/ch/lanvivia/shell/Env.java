package ch.lanvivia.shell;

import java.util.ArrayList;
import java.util.HashMap;

/** One environment: an input, an output, and access to the variables, which all Envs share.
 * It is built from (redirection, io) pairs as the Compiler emits them: the redirection starts with
 * '<' (input), '>' or '>>' (output; append) or '&' (an ExtFD, input for "0"), then come Cat's flags.
 * An input or output not given is the one of the Env under it when it is pushed.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Env<I, O> extends Top {
	// Static, so all Envs share one map: a variable put inside a pushed Env is still defined after
	// it is popped.
	static final HashMap<String, Object> vars = new HashMap<String, Object>();

	Read<I> in = null;
	Write<O> out = null;
	/** The ios this Env opened, to close when it is popped.
	 */
	final ArrayList<OpenClose> opened = new ArrayList<OpenClose>();

	public Env(Object... ios) {
		ArrayList<Object> ins = new ArrayList<Object>();
		ArrayList<Object> outs = new ArrayList<Object>();
		// Pairs only; an odd last element is ignored.
		for (int ix = 0; ix + 1 < ios.length; ix += 2) {
			final String opt = (String) ios[ix];
			// '&' goes to the input only for fd "0"; any other '&' is an output.
			final ArrayList<Object> group = opt.startsWith("<")
				|| opt.startsWith(Cat.eExtFDStr) && "0".equals(ios[ix + 1]) ? ins : outs;
			// Without '+' the last redirection of a direction is not joined by the next one,
			// which replaces it.
			if (!group.isEmpty() && ((String) group.get(group.size() - 2)).indexOf(Cat.eContinue) < 0) group.clear();
			// The group holds (redirection, io) pairs, so the last redirection is at size - 2.
			Ut.addAll(group, opt, ios[ix + 1]);
		}
		in = (Read<I>) open(ins, "r");
		// Appending is decided by the first output redirection alone.
		out = (Write<O>) open(outs, !outs.isEmpty() && ((String) outs.get(0)).startsWith(">>") ? "a" : "w");
	}

	/** A single io is used as it is, joined ones are read (or written) through one Cat.
	 */
	private OpenClose open(ArrayList<Object> group, String mode) {
		if (group.isEmpty()) return null;
		final String opt = (String) group.get(0);
		// More than one pair means several ios joined by '+'.
		if (group.size() > 2) {
			Cat cat = new Cat();
			for (int ix = 0; ix < group.size(); ix += 2) cat.addIo(Option.defMark + group.get(ix), group.get(ix + 1));
			cat.open(mode);
			opened.add(cat);
			return cat;
		}
		OpenClose io = Cat.open(opt, Cat.make(opt, group.get(1)));
		// An io whose redirection holds eNoOpenClose is used but never closed by this Env.
		if (opt.indexOf(Cat.eNoOpenClose) < 0) opened.add(io);
		return io;
	}

	/** Like the constructor; what the pairs do not give is taken from base, if not null.
	 */
	public static <I, O> Env<I, O> make(Env<?, ?> base, Object... ios) {
		Env<I, O> env = new Env<I, O>(ios);
		if (base != null) env.inherit(base);
		return env;
	}

	void inherit(Env<?, ?> base) {
		// Only missing ios are taken. They are not added to opened, so popping this Env leaves the
		// base's ios open.
		if (in == null) in = (Read<I>) base.in;
		if (out == null) out = (Write<O>) base.out;
	}

	void close() {
		for (OpenClose io : opened) io.close();
		opened.clear();
	}

	public Read<I> in() { return in; }

	public Write<O> out() { return out; }

	/** The next input element or null.
	 */
	public I read() { return in.read(); }

	public void write(O value) { out.write(value); }

	/** Copy all input to the output.
	 */
	public void readWrite() { Ut.write((Write) out, in); }

	/** Hand reader on as part of the output: inside a pipe the next stage reads it when it gets
	 * there, elsewhere it is copied to the output at once.
	 */
	public void lazyReader(Read reader) {
		// Only a Pipe can keep a reader for later. Any other output gets all of its elements now.
		if (out instanceof EnvMan.Pipe) ((EnvMan.Pipe) out).lazy(reader);
		else Ut.write((Write) out, reader);
	}

	//---------------------------------------------------
	// variables
	//---------------------------------------------------

	public <V> V put(Object name, V value) {
		vars.put(name.toString(), value);
		return value;
	}

	/** Typed form, as the Compiler emits it for a variable with a class.
	 */
	public <V> V put(Object name, V type, V value) { return put(name, value); }

	public boolean isDefined(Object name) { return vars.containsKey(name.toString()); }

	// A variable holding null is defined but is an instance of no class.
	public boolean isDefined(Object name, Class<?> cl) { return isDefined(name) && cl.isInstance(vars.get(name.toString())); }

	/** Variable a of "a.b.c", then each further name is a method without arguments or a field of
	 * what came before.
	 */
	public Object via(Object name) {
		final String[] names = name.toString().split("\\.");
		if (!isDefined(names[0])) fail("variable " + names[0] + " not defined");
		Object value = vars.get(names[0]);
		for (int ix = 1; ix < names.length; ix++) {
			try {
				// A public method without arguments comes first. The field is tried only when
				// there is no such method; File's separator, for example, is found as a field.
				try { value = value.getClass().getMethod(names[ix]).invoke(value); }
				catch (NoSuchMethodException e) { value = value.getClass().getField(names[ix]).get(value); }
			} catch (ReflectiveOperationException e) { fail("via " + name + " at " + names[ix] + ": " + e); }
		}
		return value;
	}

	/** Read the next input element into variable name; at the end it is left undefined.
	 * @return whether there was an element
	 */
	public boolean read(Object name) {
		final I value = read();
		// Removed rather than set to null, so isDefined turns false at the end.
		if (value == null) vars.remove(name.toString());
		else put(name, value);
		return value != null;
	}
}
