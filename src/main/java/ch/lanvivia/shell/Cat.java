/*
 * Joins a list of ios into one stream that is opened and closed as a unit. addIo turns its
 * arguments into two index-aligned lists: each io, built by make from its marker option, and the
 * option in force when it was added. Reading drains the ios in order and opens the next one when
 * the current one returns null. Writing goes only to the first io, and readIx records which of
 * these states is active.
 */
package ch.lanvivia.shell;

import java.util.ArrayList;
import java.util.Collection;

public class Cat<T> extends Top implements Read<T>, Write<T> {

    public static final char eNoOpenClose = '-';
    public static final char eContinue = '+';
    public static final char eObject = '£';
    public static final char eExtFD = '&';
    public static final String eExtFDStr = ""+eExtFD;
    public static final char eBufVar = '#';

    private final ArrayList<OpenClose> ios = new ArrayList<>();
    private final ArrayList<String> opts = new ArrayList<>();
    private Read<T> reader = null;
    int readIx = -9; // -9 closed, -7 writing, -1 before 1st reader, ix=0.. reading ios.get(ix)
    private Write<T> writer = null;
    
    //////////////////////////////////////////////////////////////////////

    public Cat() {
    }

    public Cat(Object... args) {
        this();
        reset(args);
    }

    //////////////////////////////////////////////////////////////////////

    public static OpenClose<?> make(final String opt, final Object arg) {
        // A null or empty option becomes a blank, so the marker tests below always have a
        // character to look at.
        final String oo = (opt == null) ? " " : ((opt.length() >= 1) ? opt : " ");
        if (oo.indexOf(eBufVar) >= 0) {
            // With '#', a name already defined in the environment is made again with '£' from the
            // value that via returns. An undefined name gets a new Buf put under it, and put's
            // result is returned.
            return (EnvMan.env().isDefined(arg)) ? make(oo.replace(eBufVar, eObject), 
                    EnvMan.env().via(arg))
            : EnvMan.env().put(arg, new Buf());
        } else if (oo.indexOf(eExtFD) >= 0) {
            return new ExtFD(opt, arg);
        } else if (oo.indexOf(eObject) >= 0) {
            if (arg instanceof OpenClose) {
                return (OpenClose) arg;
            } else if (arg instanceof Collection) {
                return new Buf((Collection) arg);
            }
        } else if (arg instanceof String) {
            return new FileRW((String) arg);
        }
        sFail("make(" + opt + ", " + arg + ") not implemented");
        return null;
    } // make

    //////////////////////////////////////////////////////////////////////

    public static String normalizeOpt(Object arg) {
        if (arg == null) {
            return " ";
        }
        if (!(arg instanceof String)) {
            sFail("option not a String: " + arg);
        }
        String opt = (String) arg;
        if (opt.length() < 1) {
            return " ";
        }
        // '>>' is tested before '>'. For example, ">>log" becomes "alog", ">x" becomes "wx", "<in"
        // becomes "rin", "&1" becomes " &1", and "r-" is kept as is.
        return (opt.startsWith(">>")) ? "a" + opt.substring(2)
                : (opt.charAt(0) == '>') ? "w" + opt.substring(1)
                : (opt.charAt(0) == '<') ? "r" + opt.substring(1)
                : ("rwa ".indexOf(opt.charAt(0)) < 0) ? " " + opt
                : opt;
    } // normalizeOpt

    public static <T> OpenClose<T> open(final String opt, OpenClose<T> oc) {
        // A '-' in the option leaves the io untouched, for one opened and closed elsewhere; null is
        // a blank option, as in make and normalizeOpt.
        if(opt == null || opt.indexOf(Cat.eNoOpenClose)<0) oc.open(Cat.normalizeOpt(opt).substring(0, 1)); 
        return oc; }

    /**
     * Casts to Read<String> no matter what the io holds.
     */
    public static Read<String> makeRead(final String opt, final Object o) { return (Read) open(opt,make(opt, o)); }

    //////////////////////////////////////////////////////////////////////

    public void reset(Object... args) {
        close();
        opts.clear();
        ios.clear();
        addIo(args);
    }

    /**
     * An argument for which Option.single returns a string sets the option for every io argument
     * after it. For example, addIo(">", b1, b2) stores "w" for both, while ios before any option
     * get " ".
     */
    public void addIo(Object... args) {
        String opt = " ";
        String single = " ";
        for (Object arg : args) {
            if ((single = Option.single(arg)) != null) {
                opt = normalizeOpt(single);
            } else {
                // Adding to opts and ios together keeps their indexes aligned, and close and
                // nextReader rely on that.
                opts.add(opt);
                ios.add(make(opt, arg));
            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    public void open(String opt) {
        close();
        if ("r".equals(opt)) {
            readIx = -1; // before
            nextReader();
        } else if ("w".equals(opt) || "a".equals(opt)) {
            if (ios.isEmpty()) {
                fail("cannot write without ios");
            }
            readIx = -7;
            // The requested letter replaces the first io's stored mode letter. For example,
            // open("a") with a stored "w-" gives "a-", so the io is not reopened.
            writer = (Write) open (opt.substring(0, 1) + (opts.get(0)).substring(1),
                    ios.get(0));
        } else {
            fail("open("+opt+") with bad opt");
        }
    }// open

    public void close() {
        // readIx indexes opts only while a reader is set, and nextReader keeps the two in step.
        if ((reader != null) && (opts.get(readIx).indexOf(Cat.eNoOpenClose) < 0)) {
            reader.close();
        }
        if ((writer != null) && (opts.get(0).indexOf(Cat.eNoOpenClose) < 0)) {
            writer.close();
        }
        reader = null;
        writer = null;
        readIx = -9;
    }

    public void write(T line) {
        writer.write(line);
    }

    public T read() {
        T line;

        while (true) {
            // A null read means the current io is done, and the loop moves on. The method returns
            // null only after every io has been tried.
            if ((reader != null) && ((line = reader.read()) != null)) {
                return line;
            }
            if (!nextReader()) {
                return null;
            }
        }
    }

    public boolean nextReader() {
        // Only -1 or a read index passes; -9 (closed) and -7 (writing) fail.
        if (readIx < -1) {
            fail("nextReader while closed");
        }
        if ((reader != null) && (opts.get(readIx).indexOf(Cat.eNoOpenClose) < 0)) {
            reader.close();
        }
        reader = null;
        if ((++readIx) >= ios.size()) {
            return false;
        }
        // Each io read must carry a blank or an 'r' mode; w or a options are rejected.
        if (" r".indexOf(opts.get(readIx).charAt(0)) < 0) {
            fail("open read on io with opt " + opts.get(readIx));
        }
        reader = (Read)open("r"+opts.get(readIx).substring(1),ios.get(readIx));
        return true;
    } // next Reader
}// Cat
