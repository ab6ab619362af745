package ch.lanvivia.shell;

import java.util.ArrayList;

/** The stack of Envs; at its bottom an Env on standard input and output.
 * A pipe (bar) replaces the top Env for each stage: a stage writes a new Pipe, which the next reads.
 */
public class EnvMan extends Top {
	public static final EnvMan envMan = new EnvMan();

	public final ArrayList<Env<?, ?>> envStack = new ArrayList<Env<?, ?>>();
	private JavaCmpLoad<Run> loader = null;

	/**
	 * The bottom Env reads standard input ("0") and writes standard output ("1").
	 */
	EnvMan() { envStack.add(new Env<String, String>(Cat.eExtFDStr, "0", Cat.eExtFDStr, "1")); }

	public static EnvMan envMan() { return envMan; }

	/** The top Env.
	 */
	@SuppressWarnings("unchecked")
	public static Env<String, String> env() { return (Env<String, String>) envMan.top(); }

	/** The top Env, typed by the two witnesses.
	 */
	@SuppressWarnings("unchecked")
	public static <I, O> Env<I, O> env(I in, O out) { return (Env<I, O>) envMan.top(); }

	Env<?, ?> top() { return envStack.get(envStack.size() - 1); }

	public void push(Env<?, ?> env) {
		// The missing ios are filled from the current top before the new Env goes on the stack.
		env.inherit(top());
		envStack.add(env);
	}

	/** Remove the top Env and close what it opened.
	 * @return its output object
	 */
	public Object pop() {
		final Env<?, ?> env = envStack.remove(envStack.size() - 1);
		env.close();
		// The output is returned so bar and barLast can read the Pipe that the popped stage wrote.
		return env.out;
	}

	/** Push an Env that reads the current input and writes into a new Pipe.
	 */
	public Env<Object, Object> barBegin() {
		// No input is given, so the Env reads the input of the Env under it.
		final Env<Object, Object> env = new Env<Object, Object>(">£", new Pipe());
		push(env);
		return env;
	}

	/** Replace the top by an Env that reads the last Pipe and writes a new one.
	 */
	public void bar() { push(new Env<Object, Object>("<£", pop(), ">£", new Pipe())); }

	/** Replace the top by an Env that reads the last Pipe and writes to the output that was current
	 * at barBegin, the one of the Env under it.
	 */
	public void barLast() { push(new Env<Object, Object>("<£", pop())); }

	/**
	 * This pops the last stage's Env. The Pipes stay readable, because Pipe.close does nothing.
	 */
	public void barEnd() { pop(); }

	/** The one loader that every Compiler gets as parent.
	 */
	public JavaCmpLoad<?> loader() {
		// Made on first use with every argument null: package Compiler.pckg, no kept files, a new
		// temporary folder.
		if (loader == null) loader = new JavaCmpLoad<Run>(null, null, null, null, Run.class);
		return loader;
	}

	/** Compile the current input as shell ('s') or data ('d') source.
	 */
	public Run compile(char type) { return new Compiler(loader(), env().in()).compileInstance(type); }

	/** Buffer between two stages of a pipe: it keeps any object, and a reader handed in by
	 * Env.lazyReader is read only when the reading stage gets there.
	 */
	static class Pipe extends Buf<Object> {
		private Read<?> reading = null;

		/** Marks a lazy reader among the values.
		 */
		static class Lazy {
			final Read<?> reader;
			Lazy(Read<?> r) { reader = r; }
		}

		void lazy(Read<?> reader) { write(new Lazy(reader)); }

		/** A pipe stays readable when its stage ends: a lazy reader of a later stage may still
		 * read it.
		 */
		public void close() {}

		public Object read() {
			Object one;
			while (true) {
				// A lazy reader is drained first. When it gives null, reading goes on with the
				// buffered values.
				if (reading != null && (one = reading.read()) != null) return one;
				reading = null;
				// A Lazy value becomes the current reader, so several lazy readers are read in the
				// order they were written.
				if (!((one = super.read()) instanceof Lazy)) return one;
				reading = ((Lazy) one).reader;
			}
		}
	}
}
