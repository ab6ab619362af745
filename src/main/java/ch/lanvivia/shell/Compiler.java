/*
 * Translates shell and data script text, read through a Parser, into Java source for a Run
 * subclass, then compiles and loads it with JavaCmpLoad. A recursive-descent parser does the work:
 * each parse method returns generated Java code, and stmts2expr and stmts2read move nested output
 * into numbered helper methods kept in methods. Environment types are tracked symbolically: each
 * generated env() call carries placeholders '?n' for input and output. envMap links each
 * placeholder to a type or to another placeholder, and compileClass resolves them only after
 * parsing, once every pipe stage's type is known. compileSrc requires that envIn and envOut end as
 * they started.
 */
package ch.lanvivia.shell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Compiler extends Top {
  /**
   * Swapped by ioRedirection for a parser over here-document lines during a nested compile, then
   * restored.
   */
  Parser parser = null;
  /**
   * Built on the given loader; classes it makes must be Run subtypes.
   */
  final JavaCmpLoad<Run> loader;
  static final String pckg = "temporary.shell";

  /**
   * Placeholders naming the input and output environment of the code being generated; pipe changes
   * them per stage and restores them.
   */
  String envIn, envOut;
  /**
   * Top-level placeholder, mapped to String in the constructor.
   */
  final String envRoot;
  /**
   * Maps each placeholder to a Java type name, to another placeholder, to null (String once
   * resolved), or to itself while still unassigned.
   */
  final HashMap<String,String> envMap = new HashMap<>();
  /**
   * Variable name to Java type, used by varCla to cast reads; nothing here clears it, so it spans
   * compiles on this instance.
   */
  final HashMap<String,String> varType = new HashMap<>();

  /**
   * Collects helper methods and then the run method; methodCnt numbers the helpers method1,
   * method2 and so on.
   */
  StringBuffer methods = new StringBuffer(); int methodCnt = 0;

  public Compiler(JavaCmpLoad<?> ldr, Read<String> src) {
    super();
    loader = new JavaCmpLoad<Run>(ldr, null, null, null, Run.class);
    parser = new Parser(src);
    // Top level reads and writes String, so compileClass collapses its env calls to env().
    envIn = envOut = envRoot = envNew();
    envMap.put(envRoot, "String");
  };

  /**
   * Compiles under a generated unique name and instantiates through the no-argument constructor;
   * an instantiation error goes to parser.fail.
   */
  public Run compileInstance(char type) {
    Class<? extends Run> cl = compileClass(type, null);
    try { return cl.newInstance(); }
    catch(Exception e) { parser.fail("instanciate error class " +cl +": " +e); }
    return null;
  }

  /**
   * When compiling raises an AssertionError, writes the message to the current environment and
   * returns null.
   */
  public Class<? extends Run> compileClassCatch(char type, String name) {
    try { return compileClass(type, name); }
    catch(AssertionError e) { EnvMan.env().write("compile failed: " +e); }
    return null;
  }

  public Class<? extends Run> compileClass(char type, String name) {
    // Parsing must finish before the rewrite below, because pipe assigns stage types only as it
    // parses.
    String run = compileSrc(type);
    Object[] importing = { getClass().getPackage() };
    Object[] implementing = {};
    StringBuffer code = new StringBuffer(); int bx = 0;
    // run is appended after any helpers already added, so the whole buffer goes through the
    // placeholder rewrite.
    methods.append("\n@SuppressWarnings(\"unchecked\")\npublic void run(String... arg) {")
      .append(run==null ? "" : run) .append("\n}");
    // replace the env placeholders ".env(?in ?out)" by casts to the resolved types
    while(bx < methods.length()) { int ex;
      if((ex = methods.indexOf(".env(?", bx)) < 0) break;
      int sx = methods.indexOf(" ", ex), cx = methods.indexOf(")", sx);
      // Example: in ".env(?0 ?3)" with ?0 the root and ?3 mapped to Integer, sx is the space and
      // cx the ')', giving "(String) null, (Integer) null".
      String io = "(" +envResolve(methods.substring(ex + 5, sx)) +") null, ("
                    +envResolve(methods.substring(sx + 1, cx)) +") null";
      code. append(methods, bx, ex +5);
      // If both types are String, the call becomes the empty .env().
      if(!io.equals("(String) null, (String) null")) code. append(io);
      // Resumes after the placeholder's ')', which the ')' appended here replaces.
      code. append(')'); bx = cx +1; }
    code. append(methods, bx, methods.length());
    // compile
    if(name==null) name = loader.uniqueName("TempRun");
    return loader.makeClass(name, loader.classSource(importing, name, implementing, code));
  };

  /**
   * 's' parses shell and 'd' parses data; input must be fully consumed and envIn and envOut
   * unchanged, otherwise it fails.
   */
  private String compileSrc(char type) {
    String oldEnvIn = envIn, oldEnvOut = envOut; 
    String  what, expec, src;
    if(type == 's') { what = "shell"; expec = "pipe or $;";
      parser.spaceNlComment(); src = shell(); }
    else if(type == 'd') { what = "data"; expec = "sExpression or block";
      src = data(false); }
    else { parser.fail("bad type " +type); return null; }
    if(!parser.atEnd()) parser.fail(expec +" expected: compile " +what +" stopped before end of input");
    if(!oldEnvIn.equals(envIn) || !oldEnvOut.equals(envOut))
      fail("after compile " +what +" environment = (" +envIn +", " +envOut +") not as before (" +oldEnvIn +", " +oldEnvOut +")");
    return src;
  };

  /**
   * Literal text and expressions become output, while statements and simple input redirections are
   * copied in as code. With makeExpr, pure-expression content stays a Java expression. Once a
   * statement appears, earlier expressions turn into write calls and the result becomes a helper
   * returning the output joined by spaces.
   */
  private String data(boolean makeExpr) { // : String
    ArrayList<String> exprs = new ArrayList<>(); boolean isExpr = makeExpr;
    do { boolean aftEol = false;
      do { String text = "";
        // Gathers raw text and comments up to the next expression or statement marker.
        do { if(parser.next(parser.notDo)) text += parser.tok;
        } while(parser.comment());
        Expr nd = expr('d'); boolean befEol = parser.nl();
        // A line is emitted if it has an expression or non-space text, or is blank between two
        // line ends; a blank line thus becomes write("").
        if(nd != null || (aftEol && befEol) || text.length() > 0 && !parser.space.matcher(text).matches()) {
          // Text comes first as a quoted literal, joined by " + " to the expression's code when
          // there is one.
          String one =   (text.length() <= 0 ? "" : (Strings.xQuote(text) + (nd==null ? "" : " + ") ))
                       + (nd==null ? "" : nd.code);
          exprs. add(isExpr ? null2EE(one) : writeExpr(one));
        };
        if(!befEol) {
          String one;
          if((one = stmt()) == null) { Expr io;
            // Nothing left to parse: expressions are joined with " " in Java, or statements are
            // concatenated, wrapped in a helper when an expression was requested.
            if((io = ioRedirection()) == null) return
                 isExpr ? Strings. cat(exprs, " + \" \" + ")
                        : makeExpr ? stmts2expr(Strings. cat(exprs, ""), " ")
                                   : Strings. cat(exprs, "");
            // Data accepts only '<' or '<<' input, and no '+'.
            if(!io.constant.startsWith("<") || io.constant.indexOf('+') >= 0) parser.fail("simple input");
            // A here-document's compiled code is used as is; other input is copied to the output
            // through Cat.makeRead.
            if(io.constant.startsWith("<<")) one = io.code;
            else one = "\nUt.write(" +env() +".out(), Cat.makeRead(\""
                       +io.constant +"\", " +io.code +"));";
          }; if(isExpr) { isExpr = false; writeExpr(exprs); };
          // Breaking restarts the line loop with aftEol false again.
          exprs. add(one); break; }
        aftEol = true; } while(true); }
    while(true);
  }

  private String writeExpr(String ex) {
    return "\n" +env() +".write(" +null2EE(ex) +");";
  }

  private void writeExpr(List<String> exprs) {
    for(int ix = 0; ix < exprs.size(); ix++) exprs.set(ix, writeExpr(exprs.get(ix)));
  }

  /**
   * Emits a helper that pushes an environment writing into a Buf, runs stmts, pops it and returns
   * the contents joined with mid; the call text is returned.
   */
  String stmts2expr(String stmts, String mid) {
    return addMethod("String", "\nEnvMan.envMan().push(new Env<String, String>(\">£\", new Buf<String>()));"
         + stmts +"\nreturn Strings.cat(((Buf<String>) (EnvMan.envMan().pop())).contents, \"" +mid +"\");");
  }

  /**
   * Like stmts2expr, but returns the filled Buf itself as a Read<String>.
   */
  String stmts2read(String stmts) {
    return addMethod("Read<String>", "\nEnvMan.envMan().push(new Env<String, String>(\">£\", new Buf<String>()));"
         + stmts +"\nreturn (Buf<String>) EnvMan.envMan().pop();");
  }

  String addMethod(String cla, String code) {
    // Pre-increment makes the first name method1.
    String name = "method" +(++methodCnt);
    methods.  append("\n") .append(cla) .append(" ") .append(name) .append("() {")
             .append(code) .append("\n}");
    return name +"()";
  }

  // Expr: (Expr | String | (parser.tok & '$' lang)	// : Parser.constant string parts
  private Expr expr(char ty) { // type is r(egular) s(paceType) d(ataType) w(ordType)
    // Concatenates literal text with primaries. A '?c' result is a constant with its text in
    // constant, a lone primary keeps its own type, and a mix gets type String. 's' and 'w' trim
    // surrounding space, and 'w' reads shWord tokens instead of text.
    boolean strip = ty == 's' || ty == 'w', first = true;
    // single holds the primary while it is the only part, so its type can be returned.
    Expr single = null, one, res = new Expr("", "?c", "");
    if(strip) parser.spaceComment();
    do { String text = ""; res.constant = "";
      do { if(parser.next(ty == 'w' ? parser.shWord : parser.notDo)) text += parser.tok;
        else if(parser.comment()) ;
        else if((one = primary()) != null && "?c".equals(one.type))
          { res.constant += text +one.constant; text = ""; }
        else break; } while(true);
      // Trailing space is cut only where the expression ends, not before a primary.
      if(one == null && strip) text = text.substring(0, Parser.findEndStart(text, Parser.space));
      res.constant += text;
      if(res.constant.length() > 0)
        res.code += (first ? "" : " + ") + Strings.xQuote(res.constant);
      if(one == null) { if(strip) parser.spaceComment();
        // Only text was seen: returns a '?c' Expr, or null if nothing was read.
        if(first) return res.code.length() <= 0 ? null : res;
        // Example: "$x" alone ends here and returns single, keeping any cast from the variable's
        // type.
        if(single != null && res.constant.length() <= 0) return single;
        res.constant = null; return res;
      } else {
        res.type = "String";
        // A part now follows a lone primary, so a leading "" + forces Java string concatenation
        // whatever that primary's type.
        if(single != null) { res.code = "\"\" + " + res.code; single = null; }
        if(res.code.length() <= 0) { single = one; res.code = one.code; }
        else res.code += " + " + one.code;
        first = false; } }
    while(true);
  }

  // primary: "$(" jaExpression "$)" | "${" varClass "}" | "$" shName | "-{" shell "$}" | "-[" data "$]" | "-cmpShell" | "-cmpData"
  private Expr primary() { // : Expr
    // Consumes '$' first; if no form after it matches, charIx steps back one so stmt or
    // ioRedirection can still read the '$'.
    String one = null; Expr nd = null;
    if(!parser.lit("$")) return null;
    if(parser.next(parser.string)) return new Expr(Strings.xQuote(one = Strings.unquote(parser.tok)), "String", one);
    if(parser.lit("(")) {
      one = checkNN(lang(), "jaString in $(...$)");
      if(!parser.lit("$)")) parser.fail("$) for end of $( jaExpression $) expected");
      return new Expr("(" +one +")", "?e");
    };
    if(parser.lit("-[")) {
      one = data(true);
      if(!parser.lit("$]")) parser.fail("$] for end of $-[ shExpression expected"); 
      return new Expr(one, "?e");
    }
    if(parser.lit("-{")) {
      one = stmts2expr(shell(), " ");
      if(!parser.lit("$}")) parser.fail("$} for end of $-{ shell expected");
      return new Expr(one, "?e");
    }
    if(parser.lit("-cmpShell") || parser.lit("-cmpData")) {
      // tok is "-cmpData" or "-cmpShell", and its fifth character, D or S, picks the compile type.
      return new Expr("EnvMan.envMan.compile('" +(parser.tok.charAt(4)=='D' ? 'd' : 's') +"')", "Run"); };
    if(parser.lit("{")) {
      // ${?name} tests whether it is defined, ${>name} reads into it, and plain ${name} gets it.
      char c = parser.lit("?") || parser.lit(">") ? parser.tok.charAt(0) : 'g';
      nd = varCla(c);
      if(!parser.lit("}")) parser.fail("closing } after ${ missing"); return nd; };
    if((nd = varCla('$')) != null) return nd;
    parser.charIx--; return null;
  }
  
  /**
   * fun '$' takes a bare shName; the other forms read a word expression and an optional :Type. A
   * constant name's type comes from that annotation or from varType; for '>' without one, the
   * resolved input type is used and recorded. For '=' the code is an open put( call that stmt
   * completes.
   */
  Expr varCla(char fun) {
    Expr exp = null, res = new Expr("");
    if(fun == '$') {
      if(!parser.next(parser.shName)) return null;
      exp = new Expr(Strings.xQuote(parser.tok), "?c", parser.tok);
    } else {
      parser.spaceComment();
      exp = expr('w');
      if(exp == null || exp.code.length() < 1) parser.fail("variable name expected");
      res.type = colClass();
    }
    if(exp.type.equals("?c")) { res.constant = exp.constant;
      if(fun == '=' && res.type != null) varType.put(res.constant, res.type);
      else if(fun == '>') varType.put(res.constant, res.type == null ? (res.type = envResolve(envIn)) : res.type);
      else if(res.type == null && varType.containsKey(res.constant)) res.type = varType.get(res.constant); }
    else res.type = null;
    // Example: ${n:Integer} gives ((Integer) EnvMan.env(?i ?o).via("n")).
    if(fun == 'g' || fun == '$') res.code = (res.type == null ? "" : "((" +res.type +") ") +env() +".via(" +exp.code +(res.type == null ? ")" : "))");
    else if(fun == '>') { res.code = env() +".read(" +exp.code +")";   res.type = "Boolean"; }
    else if(fun == '?') { res.code = env() +".isDefined(" +exp.code +(res.type == null ? ")" : (", " +res.type +".class)"));
      res.type = "Boolean"; }
    else if(fun == '=') res.code = env() +".put(" +exp.code +(res.type==null ? ", " : ", (" +res.type +") null, ");
    else fail("bad fun " +fun);
    return res;
  }

  // lang : String
/*
con identifyer
con javaLex ( identifyer cl ( '$' ( '(' lang '$)' ) | [{$stopper}] )
con syntaxStopper ws+ ( '$(' [$(] | ';' | '}' | "$]" | "$}" | ']' | ')' | eof ) // listed syntax elements
lang : ( javaLex | ws | primary | comment )+ matches all except primary sStopper
;
*/
  private String lang() {
    // Collects Java text, primaries, and comments (as one space) until none matches; null when
    // empty.
    StringBuffer code = new StringBuffer(); Expr nd;
    do { if(parser.next(parser.notDo)) code.append(parser.tok);
      else if((nd = primary()) != null) code.append(nd.code);
      else if(parser.comment()) code.append(' ');
      else break; } while(true);
    return code.length() <= 0 ? null : code.toString();
  }

  // colClass : ':' spaceComment shWord spaceComment
  private String colClass() { // : className
    // Returns null without ':'; the class word that follows must not be blank.
    if(!parser.lit(":")) return null;
    parser.spaceComment(); if(!parser.next(parser.shWord) || parser.space.matcher(parser.tok).matches())
      parser.fail("class expected after :");
    String cl = parser.tok; parser.spaceComment();
    return cl;
  }

  // ioRedirection : "$&" ('+'|'-')* $Expr
  // ioRedirection : ( '$<' '<'? | '$>' '>'? ) ('+'|'-'|'£'|'#')* ( $Expr | delimiter nl lines delimiter )
  private Expr ioRedirection() { // :Expr:compiled 
    // constant holds the direction and flag characters, code the Java target or source.
    Expr res = new Expr("");
    if(parser.lit("$&")) {
      res.constant = Cat.eExtFDStr + parser.chars("+-");
      res.code = expr('s').code;
    } else if(!parser.lit("$<") && !parser.lit("$>")) { return null;
    } else {
      // tok is "$<" or "$>"; a repeated character doubles it, so "$<<" gives "<<".
      res.constant = parser.tok.substring(1);
      if(parser.lit(res.constant)) res.constant += res.constant;
      res.constant += parser.chars("+-£#");
      if(!res.constant.startsWith("<<")) res.code = checkNN(expr('s'), "io expr expected").code;
      else {	//"<<"
        // '[' compiles the here-document as data and '{' as shell; with neither, its lines are
        // written verbatim.
        char compType = parser.lit("[") ? 'd' : parser.lit("{") ? 's' : ' ';
        ArrayList<String> data = new ArrayList<>(); 
        if(!parser.next(parser.shName)) parser.fail("after $<< delimiter word");
        String stopper = parser.tok; parser.spaceComment();
        if(!parser.atEol()) parser.fail("spaceComment* nl expected after $<<" +stopper);
        while(parser.switchLine() && !parser.src.startsWith(stopper)) data.add(parser.src);
        if (!parser.lit(stopper)) parser.fail("end word " +stopper +"expected after $<<");
        if(compType == ' ') {
          res.code = "";
          for(String s : data) res.code += "\n" +env() +".write(" +Strings.xQuote(s) +");";
          return res; };
        // The nested compile runs on a parser over the collected lines, then the outer parser
        // returns.
        Parser old = parser; parser = new Parser(new Buf<String>(data));
        res.code = compileSrc(compType); parser = old; };
    };
    return res;
  };
  
  // shell : ( pipe ( "$;" spaceNlComment )* )* : String
  private String shell() {
    // Concatenates pipes separated by $;; null if none produced code.
    StringBuffer code = new StringBuffer(""); String one;
    do {
      if((one = pipe()) != null) code.append(one);
      if(!parser.lit("$;")) break;
      parser.spaceNlComment();
    } while(true);
    return code.length() > 0 ? code.toString() : null;
  }

  // pipe : ( spaceNlComment ioRedirection )* ( ( stmts ( "$|" colClass spaceNlComment stmts )+ ) | stmts )? 
  private String pipe() {// : String
    // The first stage writes to envNxt; each $| stage reads the previous placeholder, typed by its
    // :Class or null for String. The last output placeholder is finally mapped to the enclosing
    // output. Example: "a $|:Integer b" gives a env(in ?1), ?1 Integer, b env(?1 ?2), ?2 the outer
    // output.
    String  one = null; Expr io1, ioLast = null;
    ArrayList<String> stmts = new ArrayList<>();
    StringBuffer ios = new StringBuffer();
    String      envOldIn = envIn, envOldOut = envOut,
                envNxt =   envNew();
    do {
      if((io1 = ioRedirection()) != null) { ioLast = io1;
        // A here-document becomes a helper returning a Read, and its "<<" constant becomes "<"
        // followed by '£'.
        if(io1.constant.startsWith("<<"))
          { io1.code = stmts2read(io1.code); io1.constant = io1.constant.substring(1) +'£'; }
        // All redirections go into one Env pushed before the statements, as alternating constant
        // and code arguments.
        ios.append(ios.length() < 1 ? "\nEnvMan.envMan().push(new Env<String, String>(" : ", ")
           .append('"').append(io1.constant).append("\", ").append(io1.code); }
      else if(stmts.isEmpty()) {
        // The first stage's output goes to envNxt; envOut is restored right after.
        envOut = envNxt; one = stmts(); envOut = envOldOut; if(one != null) stmts.
                          add(one); else break; }
      else if(parser.lit("$|")) {
        parser.spaceNlComment(); envMap.put(envNxt, colClass()); envIn = envNxt;
          envOut = envNxt = envNew(); stmts.add(checkNN(stmts(), "stmts expected after $| or $|: class"));
          envIn = envOldIn; envOut = envOldOut; }
      else break;
      parser.spaceNlComment(); 
    } while(true);
    // A trailing '+' flag would leave a concatenation open, so it fails.
    if(ioLast != null && ioLast.constant.indexOf('+') >= 0) parser.fail("pipe ends with open concatenation " +ioLast.constant +", " +ioLast.code);
    if(!stmts.isEmpty()) envMap.put(envNxt, envOldOut);
    boolean hasIos;
    if(!(hasIos = ios.length() > 0)) {
      if(stmts.isEmpty()) return null;
      if(stmts.size() == 1) return stmts.get(0); }
    else {
      // Redirections without statements just copy input to output.
      if(stmts.isEmpty()) stmts.add("\n" +env() +".readWrite();");
      ios.append("));");
    }
    // Several stages are bracketed by barBegin, bar between stages, barLast before the last, and
    // barEnd.
    if (stmts.size() > 1) { ios.append("\nEnvMan.envMan().barBegin();");
      ios.append(stmts.get(0));
      for(int ix = 1; ix < stmts.size()-1; ix++) ios.append("\nEnvMan.envMan().bar();").append(stmts.get(ix));
      ios.append("\nEnvMan.envMan().barLast();").append(stmts.get(stmts.size()-1));
      ios.append("\nEnvMan.envMan().barEnd();"); }
    else ios.append(stmts.get(0));
    // Pops the Env pushed for the redirections.
    if(hasIos) ios.append("\nEnvMan.envMan.pop();");
    return ios.toString();
  }
  private String stmts() {
    // Reads a sequence of statements and raw Java chunks, dropping empty statement results; null
    // if nothing matched.
    StringBuffer code = new StringBuffer(""); String one; boolean found = false;
    do {
      if((one = stmt()) != null) { if(one.length() > 0) code.append(one); }
      else if((one = lang())            != null)  code.append('\n').append(one);
      else break;
      parser.spaceNlComment(); found = true;
    } while(true);
    return found ? code.toString() : null;
  }

  // stmt : (lang=single statement)
  //  | '$[' data '$]'
  //  | '$$' spaceComment expr
  //  | '$=' varCla ( '=' spaceComment expr | '£' lang )
  //  | '$@' ( ( for spaceComment varCla stmt ) | ( run spaceComment expr ) )
  private String stmt() { String one = null;
    // Example: "$=x = 5" gives a '?c' value, so no cast is added and x's type stays as before.
    if(parser.lit("$=")) { Expr xx; Expr nd = varCla('=');
      if(parser.lit("=")) { xx = expr('s');
        // A value of concrete type sets the variable's type when none was declared: a typed null
        // goes into put and the type is recorded in varType.
        if(xx != null && xx.type != null && xx.type.charAt(0) != '?' && nd.type == null && nd.constant != null)
          { nd.code += "(" +xx.type +")null, "; varType.put(nd.constant, xx.type); };
        one = null2EE(xx == null || xx.code.length() < 1 ? null : xx.code);
      } else if(parser.lit("£")) one = checkNN(lang(), "java Expression");
      else parser.fail("= or £ expected in assignement");
      // Closes the put( opened by varCla('=').
      return "\n" + nd.code + one +");";
    };
    if(parser.lit("$@{")) { parser.spaceNlComment(); one = shell();
      if(!parser.lit("$}")) parser.fail("closing $} for $@{ block missing");
      // An empty block yields "", which stmts skips.
      return one == null ? "" : "\n{" +one +"\n}";
    };
    if(parser.lit("$[")) { one = data(false);
      if(!parser.lit("$]")) parser.fail("closing $] for $[ block missing");
      return one == null ? "" : "\n{" +one +"\n}";
    }
    if(parser.lit("$$")) {
      return "\n" +env() +".write(" +checkNN(expr('s'), "expression after $$").code +");";
    }
    if(parser.lit("$£")) { return "\n" +env() +".write(" +lang() +");"; }
    if(parser.lit("$@for")) {
      // Loops while read stores the next input item into the variable; the body is a single
      // statement.
      return "\nwhile (" +varCla('>').code +") {"
             +checkNN(stmt(), "statement after $. var expected") +"\n}";
    } else if(parser.lit("$@run")) {
      return "\n(" +checkNN(expr('s'), "expression for $@run expected").code +").run();";
    }
    return null;
  }
/************* ----- support ----- ***************/
  private <T> T checkNN(T vl, String msg) {
    // Reports msg followed by " expected here" when vl is null.
    if(vl == null) parser.fail(msg +" expected here");
    return vl;
  };

  private String null2EE(String vl) {
    // Null or empty becomes the Java literal "".
    return vl == null || vl.length() < 1 ? "\"\"" : vl;
  };

  private String envNew() {
    // Names are '?' plus the map size, distinct because the map grows with each one; mapping to
    // itself marks the name unassigned.
    String n = "?" +envMap.size();
    envMap.put(n, n);
    return n;
  };

  private String env() {
    // Emits the placeholder form .env(?in ?out) that compileClass rewrites.
    return "EnvMan.env(" +envIn +' ' +envOut +")"; 
  };

  /**
   * Follows placeholder chains to a type and caches the result at each step; null defaults to
   * String, and a missing or self-mapped key fails.
   */
  private String envResolve(String k) {
    if(!envMap.containsKey(k)) fail("envResolve key " +k +" not in envMap");
    String v = envMap.get(k);
    if(k.equals(v)) fail("circular env " +k);
    else if(v == null)  { v = "String"; envMap.put(k, "String"); }
    else if(v.length() > 0 && v.charAt(0) == '?') envMap.put(k, v = envResolve(v));
    return v;
  }
  
  
  
  
}
