/*
 * Wraps a collection as an item stream. open picks one mode by letter and close clears it: read
 * walks an iterator, while write fills the collection (cleared first for w). add and the
 * constructor fill the collection directly, but add fails while any mode is open.
 */
package ch.lanvivia.shell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

    public class Buf<T> extends Top implements Write<T>,Read<T>
    {
        public final Collection<T> contents;
        Collection<T> adder=null;
        Iterator<T> it=null;

        ///////// Buf Constructors ////////////

        public Buf(Collection<T> items) { this.contents = items; }

        public Buf() { this(new ArrayList<>()); }

        public Buf(T... args) { this(); 
            // A lone Collection argument fails, so a collection is only wrapped through the
            // Collection constructor and never stored as one item.
            if((args.length==1)&&(args[0] instanceof Collection))
                fail("constructor mismatch");
            add(args); }

        public void reset(Object... args) { close(); contents.clear(); add((T[])args); }

        public Buf<T> add(T... args) { if((it!=null)||(adder!=null)) fail("add but not closed");
            Ut.addAll(contents,args); return this; }

        ///////// Buf open/close ////////////

        public void open(String opt) { close(); 
            // Letters are tested in the order r, w, a, so "rw" opens for reading.
            if(opt.indexOf('r')>=0) {
                it=contents.iterator();
            } else if(opt.indexOf('w')>=0)  {
                contents.clear(); adder=contents; 
            } else if(opt.indexOf('a')>=0) {
                adder=contents; 
            } else {
                fail("open("+opt+") bad opt");
            }
        }

        public void close() { it=null; adder=null; }

        public void write(T arg) { adder.add(arg); }

        public T read() { return (it.hasNext()) ? it.next() : null; }
    }
