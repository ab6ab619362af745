/*
 * Self-checking test driver for the shell runtime, its parser and its compiler. Each test method
 * first lists its expected lines with compare, then produces lines through write or out, which
 * land in the out list. The runner test(String) wraps each method, called by reflection, between
 * begin and end. begin clears all lists and pushes an environment whose input and output are this
 * object, so anything the code under test reads or writes through EnvMan.env() goes through read
 * and write here. end pops that environment, diffs out against comp line by line and adds every
 * mismatch to the shared errors counter. main runs a list of test names, prints a per-test tally
 * and replays the first failing test.
 */
package ch.lanvivia.shell;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements both reader and writer over strings so one instance can be the standard input and
 * output of the environment under test. Lines it serves come from in, and lines it receives go
 * into out.
 */
public class Test
  extends Top
  implements Read<String>, Write<String> {
  /**
   * Running total over all tests run on this instance; test(String) reports one test's share as
   * the difference before and after.
   */
  int errors  =  0;

  /**
   * Scripted input lines served by read in order; replaced by input and emptied by begin.
   */
  final
  ArrayList<String>     in  =  new ArrayList<String>();
  /**
   * Every line passed to write, including the "--- " notes from out and the "*** error: " lines
   * from err; end compares it with comp.
   */
  final
  ArrayList<String>     out =  new ArrayList<String>();
  /**
   * Expected lines collected by compare for the current test; begin empties it, so compare must
   * run after begin.
   */
  final
  ArrayList<String>     comp = new ArrayList<String>();

  /**
   * Index of the last line handed out by read; -1 means nothing was read yet. It keeps growing
   * past the end of input, so two input lines and four reads leave it at 3, which is what end
   * prints.
   */
  int                    readIx  =  -1;
  /**
   * Depth of the environment stack right after begin's push; end uses it to detect a push or pop
   * the test left unbalanced.
   */
  int                    envManStackSize = 0;

  /**
   * Root of every scratch file and directory the tests create, joined to sub-paths with
   * backslashes.
   */
  public final static String  tempDir  =  "\\tmpelieli";

  /**
   * Logs construction with say, which does not go through write, so the line is not part of any
   * comparison.
   */
  public Test() {
    say("constructor "  +  this);
    } // public Test ( .. )

  //---------------------------------------------------
  // TestIf
  //---------------------------------------------------


  public
  void write(String data) {
    
    // Recording comes before echoing, so the comparison does not depend on where the echo goes.
    out.add(data);
    // System.out is looked up on every call, so after System.setOut (as in sJavaSyntax) the echo
    // goes to the redirected stream.
    System.out.println(data + "");
    }

  public
  void input(String... strings) {
    // Replaces the script and rewinds it, so the next read returns the first of the given strings;
    // called inside a test method, after begin has cleared everything.
    in.clear();
    readIx  =  -1;
    Ut.addAll(in, strings);
    }

  public
  String read() {
    
    // The index is advanced before the bounds check, so every call moves it on, including calls
    // past the end.
    readIx ++;
    if (readIx < in.size()) {
      // Each delivered line is also logged through out, which is why expected lists hold entries
      // like "--- read 0: input eins".
      out("read " + readIx + ": " + in.get(readIx));
      return in.get(readIx)
      ;
      }
    // Past the end, the call logs the index it tried and returns null; this null is the
    // end-of-input signal that the read loops under test stop on.
    out("read " + readIx + "<<endOfInput>>");
    return (null)
    ;
    } // public String read ( .. )

  /**
   * The test source cannot be reset; a call reports through fail.
   */
  public
  void reset(Object... args) {
    
    fail("reset");
    }

  /**
   * Opening and closing need no work because the backing lists exist from construction on.
   */
  public void open(String opt) {
    }

  public void close() {
    }


  //---------------------------------------------------
  // TestSpec
  //---------------------------------------------------

  public
  void begin(String txt) {
    
    // Clears the state of the previous test before anything else, so leftovers from a failed test
    // cannot leak into this comparison.
    readIx  =  -1;
    in.clear();
    out.clear();
    comp.clear();
    out("--- test begin " + txt);
    // From here until end's pop, EnvMan.env() returns an environment built with this object on
    // both the input and the output side; the option strings are passed as given.
    EnvMan.envMan().push(Env.make(null, "<£", this, ">£", this));
    // The size is taken after the push, so end expects exactly the same depth, not the depth from
    // before begin.
    envManStackSize = EnvMan.envMan().envStack.size();
    } // public void begin ( .. )

  public
  void compare(String... c) {
    
    for (int i  =  0; i < c.length; i++) {
      // Expected lines add up over calls, so a test may split its expectations across several
      // compare calls.
      comp.add(c[i]);
      }
    } // public void compare ( .. )

  public
  void end(String txt) {
    
    // r collects a comma-separated display list, and t is reused as the marker line for each
    // difference.
    String r = "";
    StringBuffer t = new StringBuffer("");

    // Logged before the comparison, so this line is itself part of out and must appear as the last
    // expected line ("--- --- test end name readIx n").
    out("--- test end " + txt + " readIx " + readIx);
    
    // Pops only when the stack depth matches begin and the top environment still reads from and
    // writes to this object; in each other case it records one error and leaves the stack as it
    // is.
    if (envManStackSize != EnvMan.envMan().envStack.size()) {
      err(""
          +   "envMan stack size is now "  +    EnvMan.envMan().envStack.size()
          +   " but was "        +    envManStackSize  +    " at begin"
          );
      }
    else {
      if  (EnvMan.env().in()  !=  this) {
        err("env in changed");
        }
      else {
        if  (EnvMan.env().out()  !=  this) {
          
          err("env out changed");
          }
        else {
          EnvMan.envMan().pop();
          }
      } }

    // Each entry is prefixed with ", ", so a non-empty result starts with a separator that
    // substring(2) strips below; for out = ("a", "b") r becomes ", A, B" with A and B the xQuote
    // forms, printed as "output  = (A, B)".
    for (String s: out) {
      r  =  "" + r + ", " + Strings.xQuote(s);
      }
    
    // An empty out gives r == "", which is printed as "output  = ()" without calling substring.
    say("output  = (" + (r.equals("") ? "" : r.substring(2)) + ')');
    r = "";
    
    for (String s: comp) {
      r  =  "" + r + ", " + Strings.xQuote(s);
      }
    
    say("compare = (" + (r.equals("") ? "" : r.substring(2)) + ')');

    // A length mismatch counts as one error; the loop below then compares only the common prefix
    // of both lists.
    if (comp.size() != out.size()) {
      err(""
          +   "size mismatch out "  +    out.size()
          +   " != "    +    comp.size()  +    " compare"
          );
      }

    // compare out and comp
    
    int min = out.size() < comp.size() ? out.size() : comp.size();
    
    for (int i  =  0; i < min; i++) {
      
      String o, c;
      // The assignments inside the condition capture both lines for the difference report that
      // follows.
      if ( ! (o = out.get(i)).equals(c = comp.get(i))) {
        
        int d; // index of first difference
        // Stops at the first differing character or at the end of the shorter line, so for "abc"
        // against "abd" d is 2, and for "ab" against "abc" d is 2 as well.
        for (d = 0; d < o.length() && d < c.length() && o.charAt(d) == c.charAt(d); d ++) {
          } // loop
        // The buffer is emptied because it is shared by all differing lines of this call.
        t.delete(0,  t.length());
        t.append("*** difference at line " + i + ",char " + d);
        if (t.length() < d + 9) {
          t  =  t.append(Strings.fill(" ", d + 9 - t.length()));
          }
        // When the header is already longer than d + 9, the '*' is inserted inside the header text
        // rather than after padding.
        t.insert(d + 9, '*');
        
        say(new String(t));
        say("compare: " + c);
        say("out    : " + o);
        // Counts one error for each differing line, on top of a possible size-mismatch error.
        errors ++;
        } // if then
      } // for ( .. )
    } // public void end ( .. )

  public
  void out(String msg) {
    // Because of this prefix, begin's "--- test begin x" is recorded as "--- --- test begin x".
    write("--- " + msg);
    }

  public
  void err(String msg) {
    write("*** error: " + msg);
    // Errors from err are counted in the same total as line differences, so an unbalanced
    // environment fails the test even when all output matches.
    errors++;
    }

  /**
   * Writes one small file for each name below tempDir and returns tempDir. With names ("a", "b")
   * file a gets "test file 0 of 2", "name = a" and "]end of test file 0: a"; tests such as war and
   * dInp expect exactly this content.
   */
  public
  String writeTestFiles(String... names) {
    FileRW wf = new FileRW();
    for (int ix = 0; ix < names.length; ix++) {
      // The writer is re-targeted for each name, so one FileRW serves all files.
      wf.reset(tempDir + "\\" + names[ix]);
      wf.open("w");
      Ut.write(wf, "test file " + ix + " of " + names.length, "name = " + names[ix], "]end of test file " + ix + ": " + names[ix]);
      wf.close();
      }
    return(tempDir)
    ;
    }

  public
  void removeTestFiles() {
    // Removes the whole tempDir tree, which tests call both before and after using scratch files
    // so a listing sees only files from the current run.
    removeRecursive(new File(Test.tempDir));
    }

  public
  void removeRecursive(File f) {
    // Children are removed first because File.delete does not remove a directory that still has
    // entries.
    if (f.isDirectory()) {
      File[] li = f.listFiles();
      for (int ix = 0; ix < li.length; ix++) {
        removeRecursive(li[ix]);
        }
      }
    // A failed delete is only reported with say and does not add to errors.
    if  ( ! f.delete()) {
      say("could not delete " + f);
      }
    }

  /**
   * Checks the harness itself: scripted reading past the end of input, and a test method that ends
   * by throwing.
   */
  public
  void test()
    throws Exception {

    nameCnt(2);

    input("input eins", "input zwei");
    
    // The last three expected lines come from the runner: invoking by reflection wraps the thrown
    // exception in InvocationTargetException, and test(String) logs both it and its cause before
    // end runs.
    compare(
        "--- --- test begin test",
        "--- 1. test out",
        "2. test write",
        "--- read 0: input eins",
        "test read r1 input eins",
        "--- read 1: input zwei",
        "test read r2 input zwei",
        "--- read 2<<endOfInput>>",
        "test read r3 null",
        "--- read 3<<endOfInput>>",
        "test read r4 null",
        "--- 3. out vor Exception",
        "--- catched java.lang.reflect.InvocationTargetException",
        "--- catched reason java.lang.Exception: test.throw",
        "--- --- test end test readIx 3"
        );

    out("1. test out");

    write("2. test write");

    // Four reads over two input lines yield both lines, then null twice, leaving readIx at 3.
    write("test read r1 " + read());
    
    write("test read r2 " + read());
    write("test read r3 " + read());
    write("test read r4 " + read());

    out("3. out vor Exception");

    // Thrown on purpose; the expected list requires the exception to reach the runner.
    throw (new Exception("test.throw"))
    ;
    } // public void test ( .. )

  public
  void testEnv() {

    // Same checks as test, but through EnvMan.env(); begin installed this object as that
    // environment's input and output, so env writes arrive without a "--- " prefix while the
    // logged reads keep it.
    nameCnt(3);

    input("input einsA");
    
    compare(
        "--- --- test begin testEnv",
        "--- 1. test out",
        "2. test write",
        "--- read 0: input einsA",
        "test read r1 input einsA",
        "--- read 1<<endOfInput>>",
        "test read r2 null",
        "--- 3. normaler Schluss",
        "--- --- test end testEnv readIx 1"
        );

    out("1. test out");

    EnvMan.env().write("2. test write");

    EnvMan.env().write("test read r1 " + EnvMan.env().read());

    EnvMan.env().write("test read r2 " + EnvMan.env().read());

    out("3. normaler Schluss");
    } // public void testEnv ( .. )

  /**
   * Stores values in the environment and resolves dotted paths with via; the expected list shows
   * each segment after the first applied to the value before it, so "string.length" resolves to 9,
   * the length of "einString".
   */
  public
  void envVars() {

    compare(
        "--- --- test begin envVars",
        "--- get(string) einString",
        "--- get(string.length) 9",
        "--- get(string.length.getClass) class java.lang.Integer",
        "--- get(string.length.getClass.getPackage) package java.lang, Java Platform API Specification, version 1.5",
        "--- get(self) ch.lanvivia.shell.Test@1",
        "--- get(self.tempDir) \\tmpelieli",
        "--- --- test end envVars readIx -1"
        );

    EnvMan.env().put("string", "einString");
    
    out("get(string) " + EnvMan.env().via("string"));
    out("get(string.length) " + EnvMan.env().via("string.length"));
    
    out("get(string.length.getClass) " + EnvMan.env().via("string.length.getClass"));
    
    out("get(string.length.getClass.getPackage) " + EnvMan.env().via("string.length.getClass.getPackage"));
    
    // Stores the test object itself, so the path "self.tempDir" reaches the static field declared
    // above.
    EnvMan.env().put("self", this);
    
    out("get(self) " + EnvMan.env().via("self"));
    
    out("get(self.tempDir) " + EnvMan.env().via("self.tempDir"));
    }

  /**
   * Round-trips five strings through both quoting schemes and prints the quoted form, the unquoted
   * result and whether it equals the original.
   */
  public
  void unQu() {

    compare(
        "--- --- test begin unQu",
        "xQuote 0 => \"aha \\n\t so \\\\ \\\\\\\\ ''geht's'' oder\\\"\\\" nicht?\" => aha \n\t so \\ \\\\ ''geht's'' oder\"\" nicht? == true",
        "quote 0 => \"aha \n\t so \\ \\\\ ''geht's'' oder\"\"\"\" nicht?\" => aha \n\t so \\ \\\\ ''geht's'' oder\"\" nicht? == true",
        "xQuote 1 => \"\" =>  == false",
        "quote 1 => \"\" =>  == false",
        "xQuote 2 => \"\" =>  == true",
        "quote 2 => \"\" =>  == true",
        "xQuote 3 => \"\\\"\" => \" == true",
        "quote 3 => \"\"\"\" => \" == true",
        "xQuote 4 => \"\\n\\nblabla\" => \n\nblabla == true",
        "quote 4 => \"\n\nblabla\" => \n\nblabla == true",
        "--- --- test end unQu readIx -1"
        );
    
    // The conditional 0 == 1 is false, so the second element is null; its round trip yields an
    // empty string, and equals(null) is false, which the expected lines for index 1 record.
    String[] qs = {"aha \n\t so \\ \\\\ ''geht's'' oder\"\" nicht?", 0 == 1 ? "aeiou" : null, "", "\"", "\n\nblabla"};

    for (int i = 0; i < qs.length; i++) {
      // xQuote and xUnquote are called again for the equality check instead of reusing the printed
      // value, so both must give the same result on every call.
      write("xQuote " + i + " => " + Strings.xQuote(qs[i]) + " => " + Strings.xUnquote(Strings.xQuote(qs[i])) + " == " + Strings.xUnquote(Strings.xQuote(qs[i])).equals(qs[i]));
      write("quote " + i + " => " + Strings.quote(qs[i]) + " => " + Strings.unquote(Strings.quote(qs[i])) + " == " + Strings.unquote(Strings.quote(qs[i])).equals(qs[i]));
      }

    } // public void unQu ( .. )
  
  /**
   * Builds a pipeline whose last stage holds a nested three-stage pipeline. The expected list
   * shows the outer last stage's own write first, then everything from the first stage passing
   * through the three inner prefix/suffix stages, innermost "<1" applied first. The first stage's
   * preSuf wraps only the lines it reads from input in "(" and ")", not the first stage's own
   * writes.
   */
  public
  void bar() {

    nameCnt(5);

    compare(
        "--- --- test begin bar",
        "--- read 0: input eins",
        "--- read 1: input zwei zwo 2",
        "--- read 2: input drei Schluss.",
        "--- read 3<<endOfInput>>",
        "write 3 nach barLast 1",
        "<3<2<1write 1 nach barBegin1>2>3>",
        "<3<2<1(input eins)1>2>3>",
        "<3<2<1(input zwei zwo 2)1>2>3>",
        "<3<2<1(input drei Schluss.)1>2>3>",
        "<3<2<1write 2 nach preSuf ()1>2>3>",
        "--- --- test end bar readIx 3"
        );
    
    input("input eins", "input zwei zwo 2", "input drei Schluss.");
    
    // barBegin, bar, barLast and barEnd must nest like brackets: the second barEnd closes the
    // outer pipeline, and end then checks that the environment depth is back at begin's value.
    EnvMan.envMan().barBegin();
    EnvMan.env().write("write 1 nach barBegin");
    Ut.preSuf("(", ")");
    EnvMan.env().write("write 2 nach preSuf ()");
    EnvMan.envMan().barLast();
    EnvMan.env().write("write 3 nach barLast 1");
    EnvMan.envMan().barBegin();
    Ut.preSuf("<1", "1>");
    EnvMan.envMan().bar();
    Ut.preSuf("<2", "2>");
    EnvMan.envMan().barLast();
    Ut.preSuf("<3", "3>");
    EnvMan.envMan().barEnd();
    EnvMan.envMan().barEnd();
    } // public void bar ( .. )


  /**
   * Same pipeline shape as bar but with lazyReader wrappers; the expected list shows each "---
   * read" note just before the line built from it, so input is pulled line by line as the final
   * stage consumes it rather than all at once.
   */
  public
  void barLazy() {

    nameCnt(5);

    compare(
        "--- --- test begin barLazy",
        "write 3 nach barLast 1",
        "<3<2<1write 1 nach barBegin1>2>3>",
        "--- read 0: input eins",
        "<3<2<1(input eins)1>2>3>",
        "--- read 1: input zwei zwo 2",
        "<3<2<1(input zwei zwo 2)1>2>3>",
        "--- read 2: input drei Schluss.",
        "<3<2<1(input drei Schluss.)1>2>3>",
        "--- read 3<<endOfInput>>",
        "<3<2<1write 2 nach lazyReader preSuf ()1>2>3>",
        "--- --- test end barLazy readIx 3"
        );
    
    input("input eins", "input zwei zwo 2", "input drei Schluss.");
    
    EnvMan.envMan().barBegin();
    EnvMan.env().write("write 1 nach barBegin");
    EnvMan.env().lazyReader(new PreSuf(EnvMan.env().in(), "(", ")"));
    EnvMan.env().write("write 2 nach lazyReader preSuf ()");
    EnvMan.envMan().barLast();
    EnvMan.env().write("write 3 nach barLast 1");
    EnvMan.envMan().barBegin();
    EnvMan.env().lazyReader(new PreSuf(EnvMan.env().in(), "<1", "1>"));
    EnvMan.envMan().bar();
    EnvMan.env().lazyReader(new PreSuf(EnvMan.env().in(), "<2", "2>"));
    EnvMan.envMan().barLast();
    EnvMan.env().lazyReader(new PreSuf(EnvMan.env().in(), "<3", "3>"));
    EnvMan.envMan().barEnd();
    EnvMan.envMan().barEnd();
    } // public void barLazy ( .. )

  /**
   * Three chained word counts; the expected list shows each stage passing its input on and
   * appending one count line, so counts grow. Stage one sees 3 lines, 9 words and 14 + 14 + 14 =
   * 42 chars. Stage two also sees "counted 3 lines, 9 words, 42 chars" (7 words, 34 chars): 4
   * lines, 16 words, 76 chars.
   */
  public
  void wc() {

    nameCnt(2);

    compare(
        "--- --- test begin wc",
        "--- read 0: eins zwei drei",
        "--- read 1: zehn elf zwölf",
        "--- read 2: zwanzig 21 end",
        "--- read 3<<endOfInput>>",
        "eins zwei drei",
        "zehn elf zwölf",
        "zwanzig 21 end",
        "counted 3 lines, 9 words, 42 chars",
        "counted 4 lines, 16 words, 76 chars",
        "counted 5 lines, 23 words, 111 chars",
        "--- --- test end wc readIx 3"
        );
    
    input("eins zwei drei", "zehn elf zwölf", "zwanzig 21 end");
    
    // Input is the test's own scripted lines, so the first stage's reads show up as "--- read"
    // notes before any count.
    EnvMan.envMan().barBegin();
    Strings.wc(true);
    EnvMan.envMan().bar();
    Strings.wc(true);
    EnvMan.envMan().barLast();
    Strings.wc(true);
    EnvMan.envMan().barEnd();

    } // wc ( .. )

  /**
   * The expected list shows each input line split into its words, one output line each, with reads
   * interleaved.
   */
  public
  void words() {
    
    compare(
        "--- --- test begin words",
        "--- read 0: eins zwei drei",
            "eins", "zwei", "drei",
        "--- read 1: zehn elf zwölf", "zehn", "elf", "zwölf",
        "--- read 2: zwanzig 21 end", "zwanzig", "21", "end",
        "--- read 3<<endOfInput>>",
        "--- --- test end words readIx 3"
        );

    input("eins zwei drei", "zehn elf zwölf", "zwanzig 21 end");
    
    Strings.words();
    } // words ( .. )

  /**
   * Writes three lines to a file, reads them back through Cat, then checks a Cat that chains the
   * file with further readers. The timestamp in tst makes the expected lines match only content
   * written in this run.
   */
  public
  void writeCat() {

    String tst = (new Date()) + "";

    File f = new File(tempDir + "\\eins\\Writer.tst1");

    // The writer gets an absolute path, while the expected note shows the relative form built from
    // tempDir.
    FileRW wri = new FileRW(f.getAbsolutePath());

    compare(
        "--- --- test begin writeCat",
        "--- opening WriteFile " + tempDir + "\\eins\\Writer.tst1",
        "--- closing WriteFile",
        "--- reading",
        "eins " + tst,
            "zwei",
            "drei " + tst,
        "--- writing to Cat c2",
        "--- reading Cat c2",
        "eins " + tst,
            "zwei",
            "drei " + tst,
        "line after absolute path",
        "eins " + tst,
            "zwei",
            "drei " + tst,
        "line after writeRead cat",
        "--- --- test end writeCat readIx -1"
        );

    out("opening WriteFile " + tempDir + "\\eins\\Writer.tst1");
    
    wri.open("w");
 
    Ut.write(wri,   "eins " + tst,   "zwei",   "drei " + tst);
    
    out("closing WriteFile");
    
    wri.close();
    
    out("reading");
    
    Read<String> cat = new Cat(f.getAbsolutePath());
       
    cat.open("r");
 
    Ut.write(EnvMan.env().out(), cat);

    cat.close();

    //
    //   ---- test Cat
    //

    out("writing to Cat c2");

    // The expected list shows c2 yielding the file, then the first buffer line, then the earlier
    // cat's lines again, then the second buffer line; so the reused cat is read from the start a
    // second time.
    Cat<String> c2 = new Cat<String>(f.getAbsolutePath());
    c2.addIo("-r£",   new Buf<String>(new String[] {"line after absolute path"}));
    c2.addIo("-£",   cat);
    c2.addIo("-£",   new Buf<String>(new String[] {"line after writeRead cat"}));

    c2.open("r");

    out("reading Cat c2");
    
    Ut.write(this, c2);

    // Deletes the file, then walks up deleting its directory and tempDir; each directory delete
    // succeeds only if nothing else is left in it, and the results are ignored.
    f.delete();
    f  =  f.getParentFile();
    
    f.delete();
    f  =  f.getParentFile();
    
    f.delete();
      
    } // public void writeCat ( .. )


  /**
   * Lists a freshly written tree twice. The expected list shows the plain listing giving only
   * files, and the listing after reset giving tempDir, every directory and every file, followed by
   * a second pass over the top-level entries.
   */
  public
  void dir() {
    // Clearing first keeps files from earlier runs out of the listing.
    removeTestFiles();
    String dn = writeTestFiles("eins\\elf.tst1", "eins\\zwoelf.tst1", "zwei/zwanz/f201", "zwei/zwanz/f202");
    compare(
        "--- --- test begin dir",
        "--- creating dir " + tempDir,
        "--- write dir " + tempDir,
        tempDir + "\\eins\\elf.tst1",
        tempDir + "\\eins\\zwoelf.tst1",
        tempDir + "\\zwei\\zwanz\\f201",
        tempDir + "\\zwei\\zwanz\\f202",
        "--- read dir before close null",
        "--- open dir -d, -l1 " + tempDir,
        "--- write dir",
        tempDir,
        tempDir + "\\eins",
        tempDir + "\\eins\\elf.tst1",
        tempDir + "\\eins\\zwoelf.tst1",
        tempDir + "\\zwei",
        tempDir + "\\zwei\\zwanz",
        tempDir + "\\zwei\\zwanz\\f201",
        tempDir + "\\zwei\\zwanz\\f202",
        tempDir,
        tempDir + "\\eins",
        tempDir + "\\zwei",
        "--- --- test end dir readIx -1"
        );

    out("creating dir " + dn);

    out("write dir " + dn);
    Dir dir = new Dir(dn);
    dir.open("r");
    Ut.write(EnvMan.env().out(),  dir);
    // A read after the listing is exhausted is expected to return null, which is logged.
    out("read dir before close " + dir.read());
    dir.close();

    out("open dir -d, -l1 " + dn);
    // The argument array ends with a null element that is passed on as given.
    dir.reset(new String[] {"-d", dn, "-l1",  dn,  null});

    dir.open("r");
    out("write dir");
    Ut.write(EnvMan.env().out(),  dir);

    // The Dir opened the second time is not closed before the tree is removed.
    removeTestFiles();
    } // public void dir ( .. )

  /**
   * Runs the scanner over three sources. The third contains the word fail, which triggers p.fail;
   * the expected list shows that failure reaching the runner as an AssertionError wrapped in
   * InvocationTargetException, so the method ends there.
   */
  public
  void parser() {

    compare(
        "--- --- test begin parser",
        "--- parsing: 2 lines: Wort,1234 'a''b'          ? wie Geht$s ",
        "word:   Wort",
        "lit:    ,",
        "number: 1234",
        "space:  1",
        "string: 'a''b'",
        "space:  10",
        "notDol: ? wie Geht",
        "lit:    $",
        "word:   s",
        "space:  1",
        "eol  :   nextLine() true",
        "string: \"quote (\"\")\"",
        "space:  3",
        "eol  :   nextLine() false",
        "--- parsing: 4 lines: vor $*( komment 1 $*) kommentar und $*( noch",
        "word:   vor",
        "spaCom: null",
        "word:   kommentar",
        "spaCom: null",
        "word:   und",
        "spaCom: null",
        "word:   schluss",
        "eol  :   nextLine() false",
        "--- parsing: 4 lines: ",
        "eol  :   nextLine() true",
        "space:  1",
        "eol  :   nextLine() true",
        "word:   eins",
        "space:  1",
        "fatal fail ch.lanvivia.shell.Parser@2: lit:    fail ==> fail\ntok fail charIx 9:  zwei\nin line 2: eins fail zwei",
        "--- catched java.lang.reflect.InvocationTargetException",
        "--- catched reason java.lang.AssertionError: lit:    fail ==> fail\ntok fail charIx 9:  zwei\nin line 2: eins fail zwei",
        "--- --- test end parser readIx -1"
        );

    // In the first source, the ten blanks between 'a''b' and "?" are reported as "space:  10".
    parser(false, "Wort,1234 'a''b'          ? wie Geht$s ", "\"quote (\"\")\"   ");

    // Only this run passes sc = true, so only here are comment sections reported as "spaCom"
    // entries.
    parser(true, "vor $*( komment 1 $*) kommentar und $*( noch", "",  "1234 $*('a'$*) b", "sdf $*) schluss");

    parser(false, "", " ", "eins fail zwei", "");

    } // public void parser ( .. )

  /**
   * Scans every line of srces and writes one line for each token class it recognises. Order
   * decides the class: "fail" is tried before words so it is not reported as a word, and comments
   * are tried before plain space. Each pass must either consume input or switch lines, otherwise
   * fail stops the loop.
   */
  public
  void parser(boolean sc, String... srces) {
    // The raw Buf type is used here, unlike the typed Buf<String> elsewhere.
    Parser p = new Parser(new Buf(srces));
    // Reads srces[0], so at least one source line is required.
    out("parsing: " + srces.length + " lines: " + srces[0]);
    while (!p.atEnd()) {
      if (p.lit("fail")) {
        p.fail("lit:    fail ==> fail");
        }
      else if (p.next(Parser.shName)) {
        write("word:   " + p.tok);
        }
      else if (p.next(Parser.number)) {
        write("number: " + p.tok);
        }
      else if (p.next(Parser.string)) {
        write("string: " + p.tok);
        }
      else if (sc && p.spaceComment()) {
        write("spaCom: " + p.tok);
        }
      else if (p.next(Parser.space)) {
        // Space tokens are reported by length rather than content, which keeps blanks and tabs
        // visible in the expected list.
        write("space:  " + p.tok.length());
        }
      else if (p.lit("$") || p.lit(",")) {
        write("lit:    " + p.tok);
        }
      else if (p.next(Parser.notDo)) {
        write("notDol: " + p.tok);
        }
      else if (p.atEol()) {
        // switchLine moves to the next source line and reports whether one existed; the expected
        // list shows true between lines and false after the last.
        write("eol  :   nextLine() " + p.switchLine());
        }
      else {
        // Any character no alternative accepts ends the scan with a failure instead of looping
        // forever.
        p.fail("cannot scan");
        }
      } // while not at end of input
    } // public void parser ( .. )

  /**
   * Generates the source of two small classes, compiles and loads them with JavaCmpLoad, and calls
   * one instance and one static method on each through reflection.
   */
  public
  void cmpLoad()
    throws Exception {
 
    JavaCmpLoad<Object> loader =
        new JavaCmpLoad<Object>(null, null, Boolean.FALSE, null, Object.class);
    
    System.out.println(loader);

    // uniqueName("") is parsed as an integer and 1 is added. The expected names assume the next
    // two uniqueName("Eins") calls produce the next two numbers: if it returns "4", c0 is 5 and
    // the classes are Eins5 and Eins6.
    int c0 = 1 + Integer.parseInt(loader.uniqueName(""));
 
    say("c0 " + c0);

    String pckg = loader.pckg.toString();

    // The ++c0 and --c0 inside these arguments run in order, so the second group names c0 + 1 and
    // the third names c0 again, matching the calls testClass(c2) and then testClass(c1).
    compare(
        "--- --- test begin cmpLoad",
        "java.compiler: null",
        "class loaded class java.lang.String",
        "create object from classclass " + pckg + ".Eins" + c0,
        "found method public void " + pckg + ".Eins" + c0 + ".say()",
        "found method public static void " + pckg + ".Eins" + c0 + ".sayStatic()",
        "create object from classclass " + pckg + ".Eins" + (++c0),
        "found method public void " + pckg + ".Eins" + c0 + ".say()",
        "found method public static void " + pckg + ".Eins" + c0 + ".sayStatic()",
        "create object from classclass " + pckg + ".Eins" + (--c0),
        "found method public void " + pckg + ".Eins" + c0 + ".say()",
        "found method public static void " + pckg + ".Eins" + c0 + ".sayStatic()",
        "--- --- test end cmpLoad readIx -1"
        );

    // Writes the java.compiler system property, which the expected list requires to be unset
    // (null).
    write("java.compiler: " + System.getProperty("java.compiler"));
    
    // say output is not recorded, so the class loader's description may vary without failing the
    // test.
    say("classLoader: " + getClass().getClassLoader());

    String name = null;
    
    // Loading a platform class checks that the loader also resolves classes it did not generate.
    Class cl = loader.loadClass("java.lang.String");
    write("class loaded " + cl);

    // Java evaluates arguments left to right, so name is assigned by the first argument before
    // classSource uses it as its second.
    Class<? extends Object>
    c1 = loader.makeClass(
        name = loader.uniqueName("Eins"),
        loader.classSource(
            new Object[0],
            name,
            new Object[0],
            "\tpublic static void sayStatic() {",
            "\t\tSystem.out.println(\"sayStatic temp Class " + name + " " + (new Date()) + "\");",
            "\t}",
            "\tpublic void say() {",
            "\t\tSystem.out.println(\"say temp " + name + "class \" + getClass());",
            "}"
          )
        );

    testClass(c1);

    Class<? extends Object>
    c2 = loader.makeClass(
        name = loader.uniqueName("Eins"),
        loader.classSource(
            new Object[0],
            name,
            new Object[0],
            "\tpublic static void sayStatic() {",
            "\t\tSystem.out.println(\"sayStatic temp Class " + name + " " + (new Date()) + "\");",
            "\t}",
            "\tpublic void say() {",
            "\t\tSystem.out.println(\"say temp " + name + "class \" + getClass());",
            "}"
          )
        );

    testClass(c2);

    // Running the first class again after the second shows that making a new class leaves the
    // earlier one usable.
    testClass(c1);

    } // cmpLoad

  /**
   * Needs a public no-argument constructor and public methods say and sayStatic. Those methods
   * print with System.out.println rather than write, so their text is not part of the comparison.
   */
  public
  void testClass(Class<? extends Object> cl)
  	  throws Exception {
    Object o = cl.newInstance();
    write("create object from class" + cl);

    Method m = cl.getMethod("say");
    write("found method " + m);
    m.invoke(o);

    m = cl.getMethod("sayStatic");
    write("found method " + m);
    // sayStatic is static, so the receiver passed to invoke is null.
    m.invoke(null);
    } // public void testClass ( .. )
  
  /**
   * Compiles the lines as shell code when type is 's' and as data otherwise; the note uses the
   * matching label and shows only the first line.
   */
  public
  Run compile(char type, String... srces) {
    out("compile " + (type == 's' ? "coSh: " : "data: ") + srces.length + " lines: " + srces[0]);
    Run r = new Compiler(EnvMan.envMan().loader(), new Buf<String>(srces)).compileInstance(type);
    // The compiled object's description goes to say, so it is not compared.
    say("compiled: >>>>>>>>>>>\n" + r + "\n<<<<<<<<<<<<");
    return(r);
    }

  public
  void shell(String... srces) {
    Run r = compile('s',  srces);
    run(r);
    }

  public
  void data(String... srces) {
    Run r = compile('d',  srces);
    run(r);
    }

  /**
   * Runs one compiled object twice, first with no input and then with three scripted lines, which
   * is why every shell and data test expects its output in two halves.
   */
  public
  void run(Run r) {
    out("run without input");
    // input() with no strings already empties the script and sets readIx to -1, so the first run's
    // first read logs "read 0<<endOfInput>>".
    input();
    in.clear();
    r.run();
    out("run with 3 inputs");
    // These three lines feed every shell and data test; counts such as 16 words and 69 chars in
    // sBar are taken from them.
    input("eins zwei drei", "zehn elf zwölf?", "zwanzig 21 22 23 24 ... 29 und Schluss !");
    r.run();
    } // public void run ( .. )

  //------------------------------------------------------------------
  // sh tests
  //------------------------------------------------------------------

  public
  void sSyntax() {
    // Constructed only to print its loader; the test itself compiles through shell.
    Compiler co   =   new Compiler(EnvMan.envMan().loader(), new Buf<String>());

    System.out.println("" + co.loader);

    compare(
        "--- --- test begin sSyntax",
        "--- compile coSh: 1 lines: EnvMan.env().write(\"write eins\") $}; EnvMan.env().write(\"write zwei read \" + EnvMan.env().read())",
        "fatal fail ch.lanvivia.shell.Parser@3: pipe or $; expected: compile shell stopped before end of input\ntok null charIx 33: $}; EnvMan.env().write(\"write zwei read \" + EnvMan.env().read())\nin line 0: EnvMan.env().write(\"write eins\") $}; EnvMan.env().write(\"write zwei read \" + EnvMan.env().read())",
        "--- catched java.lang.reflect.InvocationTargetException",
        "--- catched reason java.lang.AssertionError: pipe or $; expected: compile shell stopped before end of input\ntok null charIx 33: $}; EnvMan.env().write(\"write zwei read \" + EnvMan.env().read())\nin line 0: EnvMan.env().write(\"write eins\") $}; EnvMan.env().write(\"write zwei read \" + EnvMan.env().read())",
        "--- --- test end sSyntax readIx -1"
        );
    
    // The source closes a block with "$}" that was never opened; the expected list shows
    // compilation stopping with "pipe or $; expected" at character 33, before any run.
    shell(
        "EnvMan.env().write(\"write eins\") $}; EnvMan.env().write(\"write zwei read \" + EnvMan.env().read())"
        );
    } // sSyntax

  public
  void sJavaSyntax() {
    // This local hides the out field inside the method; out(...) still calls the method, while the
    // name out now means the saved stream restored later.
    PrintStream out  =  System.out;

    Buf<String> bb  =  new Buf<String>();

    compare(
        "--- --- test begin sJavaSyntax",
        "--- before redirecting System.out",
        "--- after redirecting System.out",

        "--- compile coSh: 1 lines: $(abc$)",
        "--- catched Throwable java.lang.AssertionError: compile rc 1 errors for class temporary.shell.TempRun1",
        "--- before resetting System.out",
        "--- after resetting System.out, intercepted out 12",

        "--- after redirecting System.out",
        "--- compile coSh: 1 lines: $(abc$)",
        "D:\\java\\src\\temporary\\shell\\TempRun1.java:6: not a statement",
        "(abc)",
        "^",
        "D:\\java\\src\\temporary\\shell\\TempRun1.java:7: \';\' expected",
        "}",
        "^",
        "2 errors",
        "fatal fail: compile rc 1 errors for class temporary.shell.TempRun1",
        "--- catched Throwable java.lang.AssertionError: compile rc 1 errors for class temporary.shell.TempRun1",
        "--- before resetting System.out",
        "--- after intercepted output",
        "--- --- test end sJavaSyntax readIx -1"
        );
    
    // The buffer must be open for writing before output is redirected into it.
    bb.open("w");

    out("before redirecting System.out");
    
    // Both the environment output and System.out go to bb from here on; since write also echoes to
    // System.out, lines written meanwhile end up both in out and in bb, so they appear twice in
    // the expected list: once directly and once when bb is replayed.
    EnvMan.envMan().push(new Env(">£", bb));
    System.setOut(new PrintStream(new OutputStream2Write(bb)));
    
    out("after redirecting System.out");
    
    try {
      // The compile error is caught here rather than in the runner, so the test goes on to restore
      // the output.
      shell("$(abc$)");
      }
    catch (Throwable e) {
      out("catched Throwable " + e);
      }

    out("before resetting System.out");
    
    // The pop must come before end, whose depth check would otherwise count an error and skip its
    // own pop.
    EnvMan.envMan().pop();
    
    System.setOut(out);
    
    out("after resetting System.out, intercepted out " + bb.contents.size());
    
    // Reopening for reading lets the captured lines be copied to this object and so into the
    // comparison.
    bb.open("r");
    
    Ut.write(this, bb);

    out("after intercepted output");
    } // public void sJavaSyntax ( .. )
  
  //------------------------------------------------------------------
  // data tests
  //------------------------------------------------------------------
 
  public
  void dConst() {
    
    // Plain data lines pass through unchanged, including leading and trailing blanks and empty
    // lines, and both runs give the same result because the data uses no input.
    compare(
      "--- --- test begin dConst",
      "--- compile data: 3 lines: data line eins mit text",
      "--- run without input",
      "data line eins mit text",
        "    und zwei    ",
        "das genügt doch wohl! ",
      "--- run with 3 inputs",
      "data line eins mit text",
        "    und zwei    ",
        "das genügt doch wohl! ",
      "--- compile data: 7 lines: a",
      "--- run without input",
      "a",
        "b",
        "",
        "d",
        "",
        " ",
        "g.",
      "--- run with 3 inputs",
      "a",
        "b",
        "",
        "d",
        "",
        " ",
        "g.",
      "--- --- test end dConst readIx -1"
      );
    
    data("data line eins mit text", "    und zwei    ", "das genügt doch wohl! ");
    
    data("a", "b", "", "d", "", " ", "g.");
    } // public void dConst ( .. )

  public
  void dComment() {
    
    // The expected list shows every comment form removed, including nested ones and those running
    // to the end of a line, with the text around them kept.
    compare(
      "--- --- test begin dComment",
      "--- compile data: 4 lines: data line $*( mit kommentar 1 $*)eins $*( und $*( geschateltem $*) kommentar $*)mit text",
      "--- run without input",
      "data line eins mit text",
        "    und zwei    ",
        "das genügt doch wohl! ",
      "--- run with 3 inputs",
      "data line eins mit text",
        "    und zwei    ",
        "das genügt doch wohl! ",
      "--- --- test end dComment readIx -1"
      );
    
    data("data line $*( mit kommentar 1 $*)eins $*( und $*( geschateltem $*) kommentar $*)mit text", "    und zwei    $** eol komment $*) $*(  ", "das $*+ eol incl kommentar   ", "$*(  $\"$*)\"sdf $*)genügt doch wohl! ");
    } // public void dComment ( .. )

  public
  void dString() {
    
    // The expected list shows the quoted forms giving literal text: "$" signs inside quotes stay
    // as they are, and doubled quote characters become single ones.
    compare(
      "--- --- test begin dString",
      "--- compile data: 3 lines: data $\"String darf auch $, $$, $*( enthalten\".",
      "--- run without input",
      "data String darf auch $, $$, $*( enthalten.",
        " apoString  $ $? $$$ ",
        " doppel quotes \"2 \"\"4 ' ''$ und apo  doppelt '2 ''4 oder \"1 \"\"2 $$$!!!",
      "--- run with 3 inputs",
      "data String darf auch $, $$, $*( enthalten.",
        " apoString  $ $? $$$ ",
        " doppel quotes \"2 \"\"4 ' ''$ und apo  doppelt '2 ''4 oder \"1 \"\"2 $$$!!!",
      "--- --- test end dString readIx -1"
      );
    
    data("data $\"String darf auch $, $$, $*( enthalten\".", " apoString $' $ $? $$$' ", "$\" doppel quotes \"\"2 \"\"\"\"4 ' ''$\" und apo $' doppelt ''2 ''''4 oder \"1 \"\"2 $$$'!!!");
    } // public void dString ( .. )

  public
  void dJava() {
    
    // Embedded Java expressions are evaluated into the line: "ab" + "cd" + (3*4) gives "abcd12",
    // and the following sections complete it to "data abcd12  efg   end".
    compare(
      "--- --- test begin dJava",
      "--- compile data: 2 lines: data $(\"ab\" + $*+",
      "--- run without input",
      "data abcd12  efg   end",
      "--- run with 3 inputs",
      "data abcd12  efg   end",
      "--- --- test end dJava readIx -1"
      );
    
    data("data $(\"ab\" + $*+", " \"cd\" + (3*4) + $-[  efg   $] + $\"end\"$)");
    } // public void dJava ( .. )

  public
  void dVars() {
    
    // Checks variable assignment and substitution; the expected list shows the input read only in
    // the second run and "readIx 0" at the end because that run reads exactly one line.
    compare(
      "--- --- test begin dVars",
      "--- compile data: 9 lines: data line 1  ",
      "--- run without input",
      "data line 1  ",
        " v1=value of variable v1: equal value of variable v1. ",
        "v1=value of variable v1, v2=zwei , v3=drei, {v2v3} = zwei vor drei.",
        "${?  v$(1+1$) }=true ${?v5}=false",
      "--- read 0<<endOfInput>>",
      "${>inp}=false inp=<<<inp not defined>>>",
      "--- run with 3 inputs",
      "data line 1  ",
        " v1=value of variable v1: equal value of variable v1. ",
        "v1=value of variable v1, v2=zwei , v3=drei, {v2v3} = zwei vor drei.",
        "${?  v$(1+1$) }=true ${?v5}=false",
      "--- read 0: eins zwei drei",
      "${>inp}=true inp=eins zwei drei",
      "--- --- test end dVars readIx 0"
      );
    
    data("data line 1  ", "  $=  v1   =   value of variable v1   ", " v1=$v1: equal ${v1}. ", "    $=v2 = zwei  $=v3=drei ", " $=zweidrei $*+ sdf ", "= zwei vor drei  ", "v1=$v1, v2=$v2 , v3=$v3, {v2v3} = ${$v2$v3}.", "$'${?  v$(1+1$) }'=${?  v$(1+1$) } $'${?v5}'=${?v5}", "$'${>inp}'=${>inp} inp=$(${?inp} ? $inp : $'<<<inp not defined>>>'$)");
  } // public void dVars ( .. )

  public
  void dInp() {
    // The file path is tempDir plus the file name, the same file writeTestFiles just created.
    String d =  writeTestFiles("eins.dInp") + "\\eins.dInp";
    compare(
      "--- --- test begin dInp",
      "--- compile data: 4 lines: text eins $<<eof",
      "--- run without input",
      "text eins ",
        "data $line 1  ",
        "data line zwei$$ eof",
        "...auuserhalb data",
      "test file 0 of 1",
        "name = eins.dInp",
        "]end of test file 0: eins.dInp",
      "...nach $<...eins",
      "--- run with 3 inputs",
      "text eins ",
        "data $line 1  ",
        "data line zwei$$ eof",
        "...auuserhalb data",
      "test file 0 of 1",
        "name = eins.dInp",
        "]end of test file 0: eins.dInp",
      "...nach $<...eins",
      "--- compile data: 5 lines: $=v1=varEins",
      "--- run without input",
      "text zehn ",
        "data varEins ",
        "data line zwei v2=varZwei $$ eof",
        "...auuserhalb data elf v1=varEins v2=varZwei",
      "--- run with 3 inputs",
      "text zehn ",
        "data varEins ",
        "data line zwei v2=varZwei $$ eof",
        "...auuserhalb data elf v1=varEins v2=varZwei",
      "--- --- test end dInp readIx -1"
      );
    
    // The expected list shows here-data up to the eof marker copied as typed, then the test file's
    // three lines inserted where the file is read.
    data("text eins $<<eof", "data $line 1  ", "data line zwei$$ eof", "eof...auuserhalb data$<" + d + " $[...nach $'$<'...eins$]");
    
    data("$=v1=varEins", "text zehn $<<[eof", "data $v1 $=v2=varZwei     ", "data line zwei v2=$v2 $'$$' eof", "eof...auuserhalb data elf v1=$v1 v2=$v2");

    // Removed at the end, so the next test that lists tempDir sees only its own files.
    removeTestFiles();
    } // public void dInp ( .. )

    public void dData() {
      compare(
        "--- --- test begin dData",
        "--- compile data: 8 lines: $$ vor $'$-[ data Ex $]' $-[ \t\t",
        "--- run without input",
        "vor $-[ data Ex $] eins zwei vor leer  vier...nach data Ex",
        "vor $-[ data St $]  \teins zwei v=var<v>expanded end...nachher",
        "--- run with 3 inputs",
        "vor $-[ data Ex $] eins zwei vor leer  vier...nach data Ex",
        "vor $-[ data St $]  \teins zwei v=var<v>expanded end...nachher",
        "--- --- test end dData readIx -1"
        );
      
      // The expected list shows line breaks inside the sections joined into single lines and the
      // assignment inside the second section taking effect in the same line.
      data("$$ vor $'$-[ data Ex $]' $-[ \t\t", "eins", "zwei vor leer", "", "vier$]...nach data Ex $$ vor $'$-[ data St $]' $-[ \teins", "    $=v=var<v>expanded  ", "zwei v=$v end", " \t \t$]...nachher");
    } // public void dData ( .. )

  
  public
  void sJava() {
      
    compare(
        "--- --- test begin sJava",
        "--- compile coSh: 5 lines: EnvMan.env().",
        "--- run without input",
        "write eins",
        "--- read 0<<endOfInput>>",
        "write zwei read null",
        "--- run with 3 inputs",
        "write eins",
        "--- read 0: eins zwei drei",
        "write zwei read eins zwei drei",
        "--- --- test end sJava readIx 0"
        );
    
    // The Java statement is split across lines containing blanks, tabs and newlines; the expected
    // list shows it compiling as one statement.
    shell(
        "EnvMan.env().",
        "\t   \n",
        "  \n",
        "  ",
        "    \n   write(\"write eins\"); $; EnvMan.env().write(\"write zwei read \" + EnvMan.env().read());"
        );
    }

  public
  void sString() {
    compare(
        "--- --- test begin sString",
        "--- compile coSh: 1 lines: EnvMan.env().write($'write eins in '' apos $ $$ $$$'+ \";\"); $; EnvMan.env().write($\"write zwei in \"\" quotes $ $$ read \" + EnvMan.env().read());",
        "--- run without input",
        "write eins in ' apos $ $$ $$$;",
        "--- read 0<<endOfInput>>",
        "write zwei in \" quotes $ $$ read null",
        "--- run with 3 inputs",
        "write eins in ' apos $ $$ $$$;",
        "--- read 0: eins zwei drei",
        "write zwei in \" quotes $ $$ read eins zwei drei",
        "--- --- test end sString readIx 0"
        );
    
    // The expected list shows doubled quotes inside each quoted form becoming single quotes, with
    // the "$" signs kept.
    shell(
        "EnvMan.env().write($'write eins in '' apos $ $$ $$$'+ \";\"); $; EnvMan.env().write($\"write zwei in \"\" quotes $ $$ read \" + EnvMan.env().read());"
        );
    } // public void sString ( .. )

  public
  void sVars() {
    
    compare(
        "--- --- test begin sVars",
        "--- compile coSh: 2 lines: $=a1=aEins$=a2=value a2 zwo$$ $( \"write a1 = \" + $a1 $)$$ a2 = ${a2} ",
        "--- run without input",
        "write a1 = aEins",
        "a2 = value a2 zwo",
        "var v1 aEins mit geschachtelem Namen",
        "--- run with 3 inputs",
        "write a1 = aEins",
        "a2 = value a2 zwo",
        "var v1 aEins mit geschachtelem Namen",
        "--- --- test end sVars readIx -1"
        );
    
    // The second line builds a variable name from $va followed by 1*1, and the expected list shows
    // it resolving to v1's value.
    shell(
        "$=a1=aEins$=a2=value a2 zwo$$ $( \"write a1 = \" + $a1 $)$$ a2 = ${a2} ",
        "$=va=a$;$$   var v1 ${  $va$(1*1$) } mit geschachtelem Namen"
        );
    } // public void sVars ( .. )

  public
  void sBlock() {

    compare(
        "--- --- test begin sBlock",
        "--- compile coSh: 3 lines: $$ before block1 $@{",
        "--- run without input",
        "before block1",
        "in block 1",
        "in block 1.1 end",
        "in block 1 mid",
        "in block 1.2 end",
        "in block 1 end",
        "after block",
        "--- run with 3 inputs",
        "before block1",
        "in block 1",
        "in block 1.1 end",
        "in block 1 mid",
        "in block 1.2 end",
        "in block 1 end",
        "after block",
        "--- --- test end sBlock readIx -1"
        );
    
    // Blocks nest across line breaks; the expected list shows their writes in source order.
    shell(
        "$$ before block1 $@{",
        " $$ in block 1 $@{ $$ in block 1.1 end ",
        "$} $$ in block 1 mid $@{ $$ in block 1.2 end $} $$ in block 1 end $} $$ after block"
        );
    } // public void sBlock ( .. )

  public
  void sShString() {

    compare(
        "--- --- test begin sShString",
        "--- compile coSh: 1 lines: $$sSHString anfang $-{$$write eins in $-{$$ shString $} after2 $} after1",
        "--- run without input",
        "sSHString anfang write eins in shString after2 after1",
        "--- run with 3 inputs",
        "sSHString anfang write eins in shString after2 after1",
        "--- --- test end sShString readIx -1"
        );
    
    // Nested text sections are expanded inside out and spliced into the enclosing line.
    shell(
        "$$sSHString anfang $-{$$write eins in $-{$$ shString $} after2 $} after1"
        );
    } // public void sShString ( .. )

  public
  void sBar() {
    
    // Each "$|" adds a pipe stage, and every wc stage passes its input through and appends a
    // count. With no input, stage one counts 0 lines and writes "counted 0 lines, 0 words, 0
    // chars" (7 words, 33 chars), so stage two reports 1 line, 7 words, 33 chars.
    compare(
        "--- --- test begin sBar",
        "--- compile coSh: 1 lines: Strings.wc(true); $| Strings.wc(true);",
        "--- run without input",
        "--- read 0<<endOfInput>>",
        "counted 0 lines, 0 words, 0 chars",
        "counted 1 lines, 7 words, 33 chars",
        "--- run with 3 inputs",
        "--- read 0: eins zwei drei",
        "--- read 1: zehn elf zwölf?",
        "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
        "--- read 3<<endOfInput>>",
        "eins zwei drei",
        "zehn elf zwölf?",
        "zwanzig 21 22 23 24 ... 29 und Schluss !",
        "counted 3 lines, 16 words, 69 chars",
        "counted 4 lines, 23 words, 104 chars",
        "--- compile coSh: 1 lines: Strings.wc(true); EnvMan.env().write(\"bef 1. bar\"); $| EnvMan.env().write(\"after 1. bar\");Strings.wc(true); EnvMan.env().write(\"bef 2. bar\"); $| Strings.wc(true);",
        "--- run without input",
        "--- read 0<<endOfInput>>",
        "after 1. bar",
        "counted 0 lines, 0 words, 0 chars",
        "bef 1. bar",
        "counted 2 lines, 10 words, 43 chars",
        "bef 2. bar",
        "counted 5 lines, 23 words, 100 chars",
        "--- run with 3 inputs",
        "--- read 0: eins zwei drei",
        "--- read 1: zehn elf zwölf?",
        "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
        "--- read 3<<endOfInput>>",
        "after 1. bar",
        "eins zwei drei",
        "zehn elf zwölf?",
        "zwanzig 21 22 23 24 ... 29 und Schluss !",
        "counted 3 lines, 16 words, 69 chars",
        "bef 1. bar",
        "counted 5 lines, 26 words, 114 chars",
        "bef 2. bar",
        "counted 8 lines, 39 words, 172 chars",
        "--- compile coSh: 1 lines: Strings.wc(true); $| Strings.wc(true); $|Strings.wc(true); $|Strings.wc(true); $| Strings.wc(true);    ",
        "--- run without input",
        "--- read 0<<endOfInput>>",
        "counted 0 lines, 0 words, 0 chars",
        "counted 1 lines, 7 words, 33 chars",
        "counted 2 lines, 14 words, 67 chars",
        "counted 3 lines, 21 words, 102 chars",
        "counted 4 lines, 28 words, 138 chars",
        "--- run with 3 inputs",
        "--- read 0: eins zwei drei",
        "--- read 1: zehn elf zwölf?",
        "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
        "--- read 3<<endOfInput>>",
        "eins zwei drei",
        "zehn elf zwölf?",
        "zwanzig 21 22 23 24 ... 29 und Schluss !",
        "counted 3 lines, 16 words, 69 chars",
        "counted 4 lines, 23 words, 104 chars",
        "counted 5 lines, 30 words, 140 chars",
        "counted 6 lines, 37 words, 176 chars",
        "counted 7 lines, 44 words, 212 chars",
        "--- --- test end sBar readIx 3"
        );
    
    shell(
          "Strings.wc(true); $| Strings.wc(true);"
          );
    // In the expected list, "after 1. bar" comes before the first stage's output, so a stage's own
    // writes come out ahead of the lines it copies from its input.
    shell(
          "Strings.wc(true); EnvMan.env().write(\"bef 1. bar\"); $| EnvMan.env().write(\"after 1. bar\");Strings.wc(true); EnvMan.env().write(\"bef 2. bar\"); $| Strings.wc(true);"
          );
    shell(
          "Strings.wc(true); $| Strings.wc(true); $|Strings.wc(true); $|Strings.wc(true); $| Strings.wc(true);    "
          );
    } // public void sBar ( .. )

    public void sRedirB() {
        String tst = (new Date()) + "";
        compare(
            "--- --- test begin sRedirB",
            "--- compile coSh: 4 lines: $>#eins ",
            "--- run without input",
            "--- read 0<<endOfInput>>",
            "counted 0 lines, 0 words, 0 chars",
            "ende " + tst + " #eins",
            "write " + tst + " eine zeile auf zwei",
            "counted 0 lines, 0 words, 0 chars",
            "ende " + tst + " #eins",
            "counted 2 lines, 15 words, 73 chars",
            "--- run with 3 inputs",
            "--- read 0: eins zwei drei",
            "--- read 1: zehn elf zwölf?",
            "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
            "--- read 3<<endOfInput>>",
            "eins zwei drei",
            "zehn elf zwölf?",
            "zwanzig 21 22 23 24 ... 29 und Schluss !",
            "counted 3 lines, 16 words, 69 chars",
            "ende " + tst + " #eins",
            "write " + tst + " eine zeile auf zwei",
            "eins zwei drei",
            "zehn elf zwölf?",
            "zwanzig 21 22 23 24 ... 29 und Schluss !",
            "counted 3 lines, 16 words, 69 chars",
            "ende " + tst + " #eins",
            "counted 5 lines, 31 words, 144 chars",
            "--- --- test end sRedirB readIx 3"
            );
        
        // The expected list shows output going into a named buffer, which later stages read back,
        // once on its own and once appended ahead of a second buffer.
        shell(
            "$>#eins ",
            "Strings.wc(true);",
            "EnvMan.env().write(\"ende " + tst + " #eins\");  $; $>#zwei $<#eins    ",
            "EnvMan.env().write(\"write " + tst + " eine zeile auf zwei\"); Strings.wc(true); $; $<+#eins  $<#zwei "
            );
        } // public void sRedirB ( .. )

  public
  void sRedirF() {
    String tst = (new Date()) + "";
    compare(
        "--- --- test begin sRedirF",
        "--- compile coSh: 4 lines: $>" + tempDir + "\\eins\\sRedirF.eins  ",
        "--- run without input",
        "--- read 0<<endOfInput>>",
        "out ... eins",
        "counted 0 lines, 0 words, 0 chars",
        "ende " + tst + " eins ",
        "out ...eins ...zwei",
        "counted 0 lines, 0 words, 0 chars",
        "ende " + tst + " eins ",
        "write " + tst + " eine zeile auf zwei",
        "counted 0 lines, 0 words, 0 chars",
        "ende " + tst + " eins ",
        "counted 2 lines, 15 words, 73 chars",
        "--- run with 3 inputs",
        "--- read 0: eins zwei drei",
        "--- read 1: zehn elf zwölf?",
        "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
        "--- read 3<<endOfInput>>",
        "out ... eins",
        "eins zwei drei",
        "zehn elf zwölf?",
        "zwanzig 21 22 23 24 ... 29 und Schluss !",
        "counted 3 lines, 16 words, 69 chars",
        "ende " + tst + " eins ",
        "out ...eins ...zwei",
        "eins zwei drei",
        "zehn elf zwölf?",
        "zwanzig 21 22 23 24 ... 29 und Schluss !",
        "counted 3 lines, 16 words, 69 chars",
        "ende " + tst + " eins ",
        "write " + tst + " eine zeile auf zwei",
        "eins zwei drei",
        "zehn elf zwölf?",
        "zwanzig 21 22 23 24 ... 29 und Schluss !",
        "counted 3 lines, 16 words, 69 chars",
        "ende " + tst + " eins ",
        "counted 5 lines, 31 words, 144 chars",
        "--- --- test end sRedirF readIx 3"
        );
    
    // Same flow as sRedirB but through files under tempDir; the files are not deleted afterwards.
    shell(
        "$>" + tempDir + "\\eins\\sRedirF.eins  ",
        "Strings.wc(true);",
        "EnvMan.env().write(\"ende " + tst + " eins \");  $; $$ out ... eins $; $<" + tempDir + "\\eins\\sRedirF." + "eins $; $>" + tempDir + "\\eins\\sRedirF." + "zwei $<" + tempDir + "\\eins\\sRedirF." + "eins ",
        "EnvMan.env().write(\"write " + tst + " eine zeile auf zwei\"); Strings.wc(true); $; $$ out ...eins ...zwei $; $<+" + tempDir + "\\eins\\sRedirF." + "eins  $<" + tempDir + "\\eins\\sRedirF." + "zwei "
        );
    } // public void sRedirF ( .. )

  public
  void sHereData() {
    
    compare(
        "--- --- test begin sHereData",
        "--- compile coSh: 4 lines: $<<eins  ",
        "--- run without input",
        "data line eins",
        "data line zwei $$$$$ schluss",
        "--- run with 3 inputs",
        "data line eins",
        "data line zwei $$$$$ schluss",
        "--- --- test end sHereData readIx -1"
        );
    
    // Lines up to the marker line "eins" are taken as data, so "$" sequences inside them are
    // printed unchanged.
    shell(
        "$<<eins  ",
        "data line eins",
        "data line zwei $$$$$ schluss",
        "eins"
        );
    } // public void sHereData ( .. )

  public
  void sRedirCat() {
    String tst = (new Date()) + "";
    compare(
        "--- --- test begin sRedirCat",
        "--- compile coSh: 4 lines: $>#eins $$ buf eins " + tst + " the only line $; $<+#eins $<<+eof ",
        "--- run without input",
        "buf eins " + tst + " the only line",
        "hereData line eins",
        "herda line two last",
        "--- read 0<<endOfInput>>",
        "buf eins " + tst + " the only line",
        "--- run with 3 inputs",
        "buf eins " + tst + " the only line",
        "hereData line eins",
        "herda line two last",
        "--- read 0: eins zwei drei",
        "eins zwei drei",
        "--- read 1: zehn elf zwölf?",
        "zehn elf zwölf?",
        "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
        "zwanzig 21 22 23 24 ... 29 und Schluss !",
        "--- read 3<<endOfInput>>",
        "buf eins " + tst + " the only line",
        "--- --- test end sRedirCat readIx 3"
        );
    
    // The expected list shows the buffer, then here-data, then standard input, then the buffer
    // again, in that order, with the reads of standard input interleaved.
    shell(
        "$>#eins $$ buf eins " + tst + " the only line $; $<+#eins $<<+eof ",
        "hereData line eins",
        "herda line two last",
        "eof $<+£$(EnvMan.env().in()$) $<#eins"
        );
    } // public void sRedirCat ( .. )

  public
  void sRedirRW() {
    String tst = (new Date()) + "";
    compare(
        "--- --- test begin sRedirRW",
        "--- compile coSh: 3 lines: Buf<String> b = new Buf<String>(\"Zeile eins " + tst + "\"); $; $>>£$(b$) $$ zeile zwei " + tst + "$; $<+£$(b$) $<+-£$(EnvMan.env().in()$)$<<eof  ",
        "--- run without input",
        "Zeile eins " + tst,
        "zeile zwei " + tst,
        "--- read 0<<endOfInput>>",
        "zeile drei heredata nach stdIn",
        "--- run with 3 inputs",
        "Zeile eins " + tst,
        "zeile zwei " + tst,
        "--- read 0: eins zwei drei",
        "eins zwei drei",
        "--- read 1: zehn elf zwölf?",
        "zehn elf zwölf?",
        "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
        "zwanzig 21 22 23 24 ... 29 und Schluss !",
        "--- read 3<<endOfInput>>",
        "zeile drei heredata nach stdIn",
        "--- --- test end sRedirRW readIx 3"
        );
    
    // The expected list shows a Java-created buffer appended to, then read together with standard
    // input and here-data.
    shell(
        "Buf<String> b = new Buf<String>(\"Zeile eins " + tst + "\"); $; $>>£$(b$) $$ zeile zwei " + tst + "$; $<+£$(b$) $<+-£$(EnvMan.env().in()$)$<<eof  ",
        "zeile drei heredata nach stdIn",
        "eof  "
        );
    } // public void sRedirRW ( .. )

  public
  void sCatAss() {

    compare(
        "--- --- test begin sCatAss",
        "--- compile coSh: 4 lines: $=vss=valStrStr $$ vss $vss",
        "--- run without input",
        "vss valStrStr",
        "vsV valStrValue",
        "vNs valNameString",
        "vNV valNameValue",
        "--- run with 3 inputs",
        "vss valStrStr",
        "vsV valStrValue",
        "vNs valNameString",
        "vNV valNameValue",
        "--- --- test end sCatAss readIx -1"
        );
    
    // Each line uses one combination of plain or generated name with plain or generated value; all
    // four kinds must yield the expected value.
    shell(
        "$=vss=valStrStr $$ vss $vss",
        "$=vsV=$-{$$ valStrValue$} $$ vsV $vsV",
        "$= $-{$$ vNs $} =valNameString $$ vNs $vNs",
        "$= $-{$$ vNV $} =$-{$$valNameValue$} $$ vNV $vNV"
        );
    } // sCatAss

  public
  void sCatWr() {

    compare(
        "--- --- test begin sCatWr",
        "--- compile coSh: 2 lines: $$ write1 mit $-{$$ nested write. $} und noch mehr text",
        "--- run without input",
        "write1 mit nested write. und noch mehr text",
        "write2 mit nested write1 und inner nested write2. end1 und noch mehr text",
        "--- run with 3 inputs",
        "write1 mit nested write. und noch mehr text",
        "write2 mit nested write1 und inner nested write2. end1 und noch mehr text",
        "--- --- test end sCatWr readIx -1"
        );
    
    // Nested writes are expanded in place, two levels deep in the second line.
    shell(
        "$$ write1 mit $-{$$ nested write. $} und noch mehr text",
        "$$ write2 mit $-{$$ nested write1 und $-{$$ inner nested write2. $} end1 $} und noch mehr text"
        );
    } // public void sCatWr ( .. )

  public
  void sRunD() {
    String tst = (new Date()) + "";
    compare(
        "--- --- test begin sRunD",
        "--- compile coSh: 9 lines: $>#dat $<<eof ",
        "--- run without input",
          "input dat #dat",
            "data line 1  $@{$=tst= " + tst + "$} ",
            " data line 2 mit tst $tst",
          "compile #dat to cmp",
          "run cmp",
            "data line 1  ",
            " data line 2 mit tst " + tst,
        "--- run with 3 inputs",
          "input dat #dat",
            "data line 1  $@{$=tst= " + tst + "$} ",
            " data line 2 mit tst $tst",
          "compile #dat to cmp",
          "run cmp",
            "data line 1  ",
            " data line 2 mit tst " + tst,
        "--- --- test end sRunD readIx -1"
        );
    
    // Stores data source in a named buffer, echoes it, compiles it with cmpData into variable cmp,
    // and runs it. The expected list shows the source printed raw first and the compiled result
    // with the block's assignment taking effect.
    shell(
        "$>#dat $<<eof ",
        "data line 1  $@{$=tst= " + tst + "$} ",
        " data line 2 mit tst $tst",
        "eof $;",
        "$$ input dat #dat $; $<#dat $;",
        "$$ compile #dat to cmp $;",
        "$<#dat $=cmp  = $-cmpData ",
        "$$run cmp",
        "$@run $cmp"
        );
    } // public void sRunD ( .. )

  public
  void sRunS() {
    String tst = (new Date()) + "";
    compare(
        "--- --- test begin sRunS",
        "--- compile coSh: 9 lines: $>#dat $<<eof ",
        "--- run without input",
          "input dat #dat",
          "$$ data line 1 $=tst= " + tst + " ",
          "$$ data line 2 mit tst $tst",
          "compile #dat to cmp",
          "run cmp",
            "data line 1",
            "data line 2 mit tst " + tst,
        "--- run with 3 inputs",
          "input dat #dat",
          "$$ data line 1 $=tst= " + tst + " ",
          "$$ data line 2 mit tst $tst",
          "compile #dat to cmp",
          "run cmp",
            "data line 1",
            "data line 2 mit tst " + tst,
        "--- --- test end sRunS readIx -1"
        );
    
    // Same as sRunD but with shell source and an explicit Run type on the assignment.
    shell(
        "$>#dat $<<eof ",
        "$$ data line 1 $=tst= " + tst + " ",
        "$$ data line 2 mit tst $tst",
        "eof $;",
        "$$ input dat #dat $; $<#dat $;",
        "$$ compile #dat to cmp $;",
        "$<#dat $=cmp  : Run  £   $-cmpData  ",
        "$$run cmp",
        "$@run $cmp"
        );
    } // public void sRunS ( .. )

  public
  void sReadInto() {

    compare(
        "--- --- test begin sReadInto",
        "--- compile coSh: 1 lines: int i; for (i=1; ${> gelesen } ; i++ ) $@{ $$ gelesen $(i$) $gelesen $} $$ total $(i-1$) gelesen",
        "--- run without input",
        "--- read 0<<endOfInput>>",
        "total 0 gelesen",
        "--- run with 3 inputs",
        "--- read 0: eins zwei drei",
        "gelesen 1 eins zwei drei",
        "--- read 1: zehn elf zwölf?",
        "gelesen 2 zehn elf zwölf?",
        "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
        "gelesen 3 zwanzig 21 22 23 24 ... 29 und Schluss !",
        "--- read 3<<endOfInput>>",
        "total 3 gelesen",
        "--- --- test end sReadInto readIx 3"
        );
    
    // The loop keeps reading into gelesen while reads succeed, so i - 1 is the number of lines: 0
    // without input and 3 with the three scripted lines.
    shell(
        "int i; for (i=1; ${> gelesen } ; i++ ) $@{ $$ gelesen $(i$) $gelesen $} $$ total $(i-1$) gelesen"
        );
    } // public void sReadInto ( .. )

  public
  void sTypeVar() {

    compare(
        "--- --- test begin sTypeVar",
        "--- compile coSh: 1 lines: $=vi£ new Integer(123) $$ vi ${vi : Integer} class $(${vi : Integer}.getClass()$)",
        "--- run without input",
        "vi 123 class class java.lang.Integer",
        "--- run with 3 inputs",
        "vi 123 class class java.lang.Integer",
        "--- --- test end sTypeVar readIx -1"
        );
    
    // The expected list shows the typed access giving back the Integer object, not its string
    // form.
    shell(
        "$=vi£ new Integer(123) $$ vi ${vi : Integer} class $(${vi : Integer}.getClass()$)"
        );
    } // public void sTypeVar ( .. )

  public
  void typeRW() {
    compare(
        "--- --- test begin typeRW",
        "read 123 : class java.lang.Integer",
        "read 5 : class java.lang.Integer",
        "--- --- test end typeRW readIx -1"
        );

    // Writes Integer objects rather than strings into a pipeline; the expected list shows them
    // arriving as Integer in the last stage.
    EnvMan.envMan().barBegin().write(123);
    
    EnvMan.env(null, null).write(5);
    
    EnvMan.envMan().barLast();
    Object i;
    // Reading stops at the first null, the end-of-input signal.
    while ((i = EnvMan.env().read())  !=  null) {
      
      EnvMan.env().write("read " + i + " : " + i.getClass());
      }
    EnvMan.envMan().barEnd();
    } // typeRW

  public
  void sTypeRW() {
    compare(
        "--- --- test begin sTypeRW",
        "--- compile coSh: 1 lines: $£ 5*7 $@{  Integer [] ia = {12, 13}; $£ ia $|: Integer[] boolean b = ${>ia}; $£ ${ia}.length  $£ ${ia: Integer[]}[1]  $£ $ia [0] $} $|:Integer   while ( ${>abc} ) $@{ $£ $'abc=' + ${abc : Object} + $': ' + ${abc: Object}.getClass() $} $$ eof read",
        "--- run without input",
        "abc=35: class java.lang.Integer",
        "abc=2: class java.lang.Integer",
        "abc=13: class java.lang.Integer",
        "abc=12: class java.lang.Integer",
        "eof read",
        "--- run with 3 inputs",
        "abc=35: class java.lang.Integer",
        "abc=2: class java.lang.Integer",
        "abc=13: class java.lang.Integer",
        "abc=12: class java.lang.Integer",
        "eof read",
        "--- --- test end sTypeRW readIx -1"
        );

    // The expected list shows typed stages passing Integer values in the order 35, 2, 13, 12.
    shell(
        "$£ 5*7 $@{  Integer [] ia = {12, 13}; $£ ia $|: Integer[] boolean b = ${>ia}; $£ ${ia}.length  $£ ${ia: Integer[]}[1]  $£ $ia [0] $} $|:Integer   while ( ${>abc} ) $@{ $£ $'abc=' + ${abc : Object} + $': ' + ${abc: Object}.getClass() $} $$ eof read"
        );

    } // public void sTypeRW ( .. )

  public
  void sInDo() {

    // Fifty is used here, more than in any other test.
    nameCnt(50);

    compare(
      "--- --- test begin sInDo",
      "--- compile coSh: 14 lines: $=v1=v1Leer$$writing " + tempDir + "\\eins\\cInDo.tst1$; $>" + tempDir + "\\eins\\cInDo.tst1 $<<eof",
      "--- run without input",
      "writing " + tempDir + "\\eins\\cInDo.tst1",
      "input fn ohne Dollar",
      "$@{$=v1=valueEins$ix $}eins $'$v1' $v1",
      "zwei $'$[1+1)' $(1+1$)",
      "input fn with compile ix 7",
      "eins $v1 valueEins7",
      "zwei $[1+1) 2",
      "input fn with compile ix 8",
      "eins $v1 valueEins8",
      "zwei $[1+1) 2",
      "after loop ix 8 v1 valueEins8 !ix 9",
      "--- run with 3 inputs",
      "writing " + tempDir + "\\eins\\cInDo.tst1",
      "input fn ohne Dollar",
      "$@{$=v1=valueEins$ix $}eins $'$v1' $v1",
      "zwei $'$[1+1)' $(1+1$)",
      "input fn with compile ix 7",
      "eins $v1 valueEins7",
      "zwei $[1+1) 2",
      "input fn with compile ix 8",
      "eins $v1 valueEins8",
      "zwei $[1+1) 2",
      "after loop ix 8 v1 valueEins8 !ix 9",
      "--- --- test end sInDo readIx -1"
    );

    // The loop runs for ix = 7 and 8 and ends with ix at 9. The shell variable ix was last set to
    // "8", so the final line shows "$ix" as 8 and "$(ix$)" as 9.
    shell(
      "$=v1=v1Leer$$writing " + tempDir + "\\eins\\cInDo.tst1$; $>" + tempDir + "\\eins\\cInDo.tst1 $<<eof",
      "$@{$=v1=valueEins$ix $}eins $'$v1' $v1",
      "zwei $'$[1+1)' $(1+1$)",
      "eof $;",
      "$$ input fn ohne Dollar $;",
      "$<" + tempDir + "\\eins\\cInDo.tst1$;",
      "int ix; for (ix=7; ix<9; ix++) ",
      "{",
      "$=ix£String.valueOf(ix)",
        "$$input fn with compile ix $ix $;",
        "$<$\"" + tempDir + "\\eins\\cInDo.tst1\" $= runIt =  $-cmpData $;",
        "$@run $runIt",
       "}",
      "$$ after loop ix $ix v1 $v1 !ix $(ix$)"
    );

    // Only the file is removed; its directory under tempDir is left.
    new File(tempDir + "\\eins\\cInDo.tst1").delete();
    } // public void sInDo ( .. )

  public
  void sData() {

    compare(
        "--- --- test begin sData",
        "--- compile coSh: 3 lines: $$ line $'$$' eins $£ \"line \" + $'$£' + (1+1) $[line drei data",
        "--- run without input",
          "line $$ eins",
          "line $£2",
          "line drei data",
          "line vier data",
          "line fuenf [[ ",
          "line sechs [[{",
          "line sieben [[{[",
          "line acht [[{[]}] ",
          "line neun out end",
        "--- run with 3 inputs",
          "line $$ eins",
          "line $£2",
          "line drei data",
          "line vier data",
          "line fuenf [[ ",
          "line sechs [[{",
          "line sieben [[{[",
          "line acht [[{[]}] ",
          "line neun out end",
        "--- --- test end sData readIx -1"
        );

    // The expected list shows bracket characters inside data sections printed as text, while the
    // sections themselves nest properly.
    shell(
        "$$ line $'$$' eins $£ \"line \" + $'$£' + (1+1) $[line drei data",
        "line vier data$[line fuenf [[ $@{$$ line sechs [[{ $[line sieben [[{[$]$}$] ",
        "line acht [[{[]}] $] $$line neun out end"
      );
    } // public void sData ( .. )

  public
  void dLoop() {
    
    // The loop runs once for each input line until the read fails; without input its body never
    // runs and only the surrounding text appears.
    compare(
      "--- --- test begin dLoop",
      "--- compile data: 2 lines: vor Loop $@for  var $$ loop<${var}>   ",
      "--- run without input",
      "vor Loop ",
      "--- read 0<<endOfInput>>",
      "nach loop",
      "--- run with 3 inputs",
      "vor Loop ",
      "--- read 0: eins zwei drei",
      "loop<eins zwei drei>",
      "--- read 1: zehn elf zwölf?",
      "loop<zehn elf zwölf?>",
      "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
      "loop<zwanzig 21 22 23 24 ... 29 und Schluss !>",
      "--- read 3<<endOfInput>>",
      "nach loop",
      "--- compile data: 2 lines: vor Loop $@for  xyz $[loop line",
      "--- run without input",
        "vor Loop ",
        "--- read 0<<endOfInput>>",
        "nach loop",
      "--- run with 3 inputs",
        "vor Loop ",
        "--- read 0: eins zwei drei",
        "loop line",
          "eins zwei drei in one line",
        "--- read 1: zehn elf zwölf?",
        "loop line",
          "zehn elf zwölf? in one line",
        "--- read 2: zwanzig 21 22 23 24 ... 29 und Schluss !",
        "loop line",
          "zwanzig 21 22 23 24 ... 29 und Schluss ! in one line",
        "--- read 3<<endOfInput>>",
        "nach loop",
      "--- --- test end dLoop readIx 3"
      );
    
    data("vor Loop $@for  var $$ loop<${var}>   ", "nach loop");
    
    data("vor Loop $@for  xyz $[loop line", "$xyz in one line$]nach loop");
    } // public void dLoop ( .. )

  /**
   * Builds archives of the scratch tree with War, extracts them and checks the listings and one
   * file's content. The expected count of 5 is the four test files plus aaa.war itself, which also
   * shows up in the extract listing. The count of 11 adds aaa.war, the five extracted files and
   * bbb.war itself.
   */
  public
  void war()
    throws Exception {

    // Clearing first keeps earlier files out of the archive counts.
    removeTestFiles();
    String dn = writeTestFiles("eins\\elf.tst1", "eins\\zwoelf.tst1", "zwei/zwanz/f201", "zwei/zwanz/f202");
    War w = new War();
    FileRW c = new FileRW();
    Dir d = new Dir();

    compare(
      "--- --- test begin war",
      "--- cf aaa",
      "added 5 of 5 files to " + dn + "/aaa.war",
      "--- xf aaa",
      "extracted 5 of 5 files from " + dn + "/aaa.war",
      "--- dir " + dn + "/extract/aaa",
      dn + "\\extract\\aaa\\aaa.war",
      dn + "\\extract\\aaa\\eins\\elf.tst1",
      dn + "\\extract\\aaa\\eins\\zwoelf.tst1",
      dn + "\\extract\\aaa\\zwei\\zwanz\\f201",
      dn + "\\extract\\aaa\\zwei\\zwanz\\f202",
      "--- cat " + tempDir + "/extract/aaa/zwei/zwanz/f201",
        "test file 2 of 4",
        "name = zwei/zwanz/f201",
        "]end of test file 2: zwei/zwanz/f201",
      "--- cf bbb",
      "added 11 of 11 files to " + dn + "/bbb.war",
      "--- xf bbb",
      "extracted 11 of 11 files from " + dn + "/bbb.war",
      "--- xf bbb/aaa ==> ccc",
      "extracted 5 of 5 files from " + dn + "/extract/bbb/aaa.war",
      "--- dir " + tempDir + "/extract/ccc",
      dn + "\\extract\\ccc\\aaa.war",
      dn + "\\extract\\ccc\\eins\\elf.tst1",
      dn + "\\extract\\ccc\\eins\\zwoelf.tst1",
      dn + "\\extract\\ccc\\zwei\\zwanz\\f201",
      dn + "\\extract\\ccc\\zwei\\zwanz\\f202",
      "--- cat " + tempDir + "/extract/ccc/eins/elft.tst1",
        "test file 0 of 4",
        "name = eins\\elf.tst1",
        "]end of test file 0: eins\\elf.tst1",
      "--- --- test end war readIx -1"
      );

    out("cf aaa");
    w.run("cf", dn + "/aaa.war", "-C" + dn, " .");

    out("xf aaa");
    w.run("xf", dn + "/aaa.war", "-C" + dn + "/extract/aaa", ".");
    
    out("dir " + dn + "/extract/aaa");
    d.reset(new String[] {dn + "/extract/aaa"});
    d.open("r");
    Ut.write(EnvMan.env().out(),  d);
    d.close();
    
    out("cat " + dn + "/extract/aaa/zwei/zwanz/f201");
    c.reset(dn + "/extract/aaa/zwei/zwanz/f201");
    c.open("r");
    Ut.write(EnvMan.env().out(),  c);
    c.close();

    out("cf bbb");
    w.run("cf", dn + "/bbb.war", "-C" + dn, ".");

    out("xf bbb");
    // Parser.space.split turns the command line into separate arguments, the same arguments the
    // earlier calls pass one by one.
    w.run(Parser.space.split("xf " + dn + "/bbb.war -C" + dn + "/extract/bbb ."));

    out("xf bbb/aaa ==> ccc");
    w.run(Parser.space.split("xf " + dn + "/extract/bbb/aaa.war -C" + dn + "/extract/ccc ."));

    out("dir " + dn + "/extract/ccc");
    d.reset(new String[] {dn +  "/extract/ccc"});
    d.open("r");
    Ut.write(EnvMan.env().out(),  d);
    d.close();
    
    out("cat " + dn + "/extract/ccc/eins/elft.tst1");
    c.reset(dn +  "/extract/ccc/eins/elf.tst1");
    c.open("r");
    Ut.write(EnvMan.env().out(),  c);
    c.close();

    // The tree, including all extracts, is removed at the end.
    removeTestFiles();
    } // public void war ( .. )

  /**
   * Runs the public no-argument method named nm between begin and end. Anything it throws,
   * including InvocationTargetException from invoke, is caught and logged together with its cause,
   * so end always runs. Returns the number of errors this one test added.
   */
  int test(String nm) {
    int prev  =  errors;
    try {
      begin(nm);
      // A missing method name also ends up in the catch block, so the test fails through its
      // comparison rather than aborting main.
      getClass().getMethod(nm).invoke(this);
      }
    catch (Throwable e) {
      out("catched " + e);
      out("catched reason " + e.getCause());
      e.printStackTrace();
      }
    end(nm);
    // With errors at 5 before and 7 after, the result is 2.
    return(errors - prev)
    ;
    } // public int test ( .. )

  public static
  void main( String[] args ) {
    Test t = new Test();

    // The default order when no arguments are given; some names occur twice and are then run
    // twice.
    String[] def1  =  new String[] {
        "test",
        "testEnv",
        "envVars",
        "unQu",
        "bar", "barLazy", "wc", "words",
        "writeCat",
        "dir",
        "parser",
        "cmpLoad",
        "sSyntax",
        "sJavaSyntax",

        "dConst",
        "dComment",
        "dString",
        "dJava",
        "dVars",
        "dInp",
        "dData",

        "sJava",
        "sString",
        "sJava",
        "sString",
        "sVars",
        "sBlock",
        "sShString",
        "sBar",
        "sRedirB",
        "sRedirF",
        "sHereData",
        "sRedirCat",
        "sRedirRW",
        "sCatAss",
        "sCatWr",
        "sRunD",
        "sRunS",
        "sReadInto",
        "sTypeVar",

        "typeRW",
        "sTypeRW",

        "sInDo",
        "sData",

        "dLoop",
        "war"
      };
    
    String[] def2  =  new String[] {
        "sRedirB"
      };

    String[] def  =  def1;
    
    if (args == null || args.length == 0) {
      args = def;
      }

    // Holds each test's error count, in the order the tests ran.
    int[] ers = new int[args.length];

    String aa  =  ":";
    int fE = -1; // first failing

    for (int i  =  0; i < args.length; i++) {
      ers[i] = t.test(args[i]);
      // aa builds a summary such as ": test=0 testEnv=1".
      aa  =  "" + aa + ' ' + args[i] + '=' + ers[i];
      // Only the first failing index is kept.
      if (fE < 0 && ers[i] != 0) fE = i;
      }

    // The summary is built before any replay, so it counts only the first pass.
    String to = "test main end " + t.errors  + " errors" + (t.errors  <=  0 ? "" : ", first " + fE + " " + args[fE]);
    // Replays only when the first failure lies before the last two tests: with 5 tests, fE must be
    // 2 or less. The replay adds to t.errors again, but the summary was already built.
    if (fE >= 0 && fE < args.length - 2) {
      sSay("replay first error " + fE + ' ' + args[fE]);
      t.test(args[fE]);
      sSay(to);
      }
    sSay(aa);
    sSay(to);
    } // main()
  
  } // public Test
