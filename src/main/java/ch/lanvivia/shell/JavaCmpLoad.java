package ch.lanvivia.shell;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.ToolProvider;

/** Class loader, that writes Java source, compiles it with the JDK's compiler and loads the class.
 * Generated classes extend base. A null argument of the constructor takes the parent's value; a
 * loader without a parent uses the package Compiler.pckg, keeps no files and writes into a new
 * temporary folder.
 */
public class JavaCmpLoad<T> extends ClassLoader {
	public final String pckg;
	final boolean keep;
	final File dir;
	final Class<T> base;
	/** Shared with the loaders made below, so their names stay unique.
	 */
	final AtomicInteger count;

	public JavaCmpLoad(JavaCmpLoad<?> parent, String pckg, Boolean keep, File dir, Class<T> base) {
		// Without a parent, classes come from the loader of the program's own classes.
		super(parent != null ? parent : JavaCmpLoad.class.getClassLoader());
		this.pckg = pckg != null ? pckg : parent != null ? parent.pckg : Compiler.pckg;
		// Without a parent or an explicit value, files are not kept.
		this.keep = keep != null ? keep : parent != null && parent.keep;
		this.dir = dir != null ? dir : parent != null ? parent.dir : tempDir(this.pckg);
		// base is never taken from the parent; every loader names its own.
		this.base = base;
		// One counter per loader tree, so uniqueName never repeats under one root.
		count = parent != null ? parent.count : new AtomicInteger();
	}

	/** A new temporary folder; it and its folders of pckg are removed at exit, in the reverse order
	 * of their registration.
	 */
	static File tempDir(String pckg) {
		try {
			final File root = Files.createTempDirectory("shell").toFile();
			// Registered before its subfolders, so it is deleted after them. Each folder goes only
			// if it is empty by then.
			root.deleteOnExit();
			File d = root;
			for (String part : pckg.split("\\.")) (d = new File(d, part)).deleteOnExit();
			return root;
		} catch (IOException e) { Top.sFail("temporary folder: " + e); }
		return null;
	}

	/** prefix plus the next number of the counter.
	 */
	public String uniqueName(String prefix) { return prefix + count.incrementAndGet(); }

	/** The text of one compilation unit; a Package in importing imports all its classes.
	 */
	public String classSource(Object[] importing, String name, Object[] implementing, CharSequence... code) {
		final StringBuilder src = new StringBuilder("package " + pckg + ";\n");
		// An entry that is neither a Package nor a Class fails on the cast.
		for (Object imp : importing)
			src.append("import ").append(imp instanceof Package ? ((Package) imp).getName() + ".*" : ((Class<?>) imp).getCanonicalName()).append(";\n");
		// For example, name K1 in package p.q with base Object and no code gives "package
		// p.q;\npublic class K1 extends java.lang.Object {}\n".
		src.append("public class ").append(name).append(" extends ").append(base.getCanonicalName());
		for (int ix = 0; ix < implementing.length; ix++)
			src.append(ix == 0 ? " implements " : ", ").append(((Class<?>) implementing[ix]).getCanonicalName());
		src.append(" {");
		for (CharSequence c : code) src.append(c).append('\n');
		return src.append("}\n").toString();
	}

	/** Write source to dir, compile it, messages to System.out, and load the class.
	 */
	public Class<? extends T> makeClass(String name, CharSequence source) {
		// Package p.q means the folder dir/p/q, where javac's -d puts the class file.
		final File pDir = new File(dir, pckg.replace('.', File.separatorChar));
		final File java = new File(pDir, name + ".java");
		final File cls = new File(pDir, name + ".class");
		try {
			pDir.mkdirs();
			Files.writeString(java.toPath(), source);
			// The program's own classes are on the class path so the source can use base and the
			// shell's classes.
			final int rc = ToolProvider.getSystemJavaCompiler().run(null, System.out, System.out,
					"-encoding", "UTF-8", "-cp", classPath(), "-d", dir.getPath(), java.getPath());
			// The message starts with "compile rc" so callers can recognise a failed compile.
			if (rc != 0) Top.sFail("compile rc " + rc + " errors for class " + pckg + "." + name);
			final byte[] bytes = Files.readAllBytes(cls.toPath());
			// The class is defined in this loader. asSubclass fails if it does not extend base.
			return defineClass(pckg + "." + name, bytes, 0, bytes.length).asSubclass(base);
		} catch (IOException e) {
			Top.sFail("makeClass " + name + ": " + e);
			return null;
		} finally {
			// Runs even when compiling fails, so without keep no source is left behind.
			if (!keep) {
				java.delete();
				cls.delete();
			}
		}
	}

	/** Where the program's own classes were loaded from, under any launcher, and its class path.
	 */
	static String classPath() {
		try {
			// The code source comes first, so the program's classes are found even when
			// java.class.path does not hold them.
			return new File(JavaCmpLoad.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
				+ File.pathSeparator + System.getProperty("java.class.path");
		} catch (URISyntaxException e) { Top.sFail("class path: " + e); }
		return null;
	}
}
