/*
 * A small SWT desktop shell. swtMain3, started from main, builds a window with a source editor and
 * an output pane, compiles the editor text with Compiler, runs the resulting Run class and sends
 * its console output to the output pane. new3 creates the widgets into fields, layout3 positions
 * them from the client size on every resize, and adapt keeps the save button enabled only while
 * the source has a file and unsaved changes. TextIO pairs one Text with its file and modified flag
 * and handles the open and save dialogs. swtMain and swtMain2 are standalone widget demos, each
 * with its own Display and event loop.
 */
package ch.lanvivia.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Win extends Top
{
	public void print() { System.out.println("hier bin ich "+getClass());	}

	/**
	 * Demo that uses a vertical RowLayout, where each edit shows the new text in lab2 and repacks
	 * the composite.
	 */
	public void swtMain() {
		final Display display = new Display();
		final Shell shell = new Shell(display);
		
		say("shell.size "+shell.getSize());		
		
		final Composite comp = new Composite(shell, SWT.NO_RADIO_GROUP);
		comp.setBounds(shell.getClientArea());
		
		say("comp.size "+comp.getSize());		

		final Label label = new Label(comp, SWT.CENTER);
		label.setText("Hello_world");
		
		final Label lab2 = new Label(comp, SWT.LEFT);
		lab2.setText("anfangs text");
		
		final Text tx = new Text(comp, SWT.LEFT);
		tx.setText("und dies ist ein text...\nmit einer zweiten Zeile");
		tx.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent ev) {
				System.out.println("modifyText event "+ev);
				System.out.println("modifyText source "+ev.getSource());
				System.out.println("new Text "+((Text)ev.getSource()).getText());
				lab2.setText("new text = "+tx.getText());
				// Repacks so that lab2 is resized to fit its longer text.
				comp.pack();
			}
		}		
		);
		
		comp.setLayout(new RowLayout(SWT.VERTICAL));
		comp.layout(true);
		
		shell.open();
		
		say("lab2.size "+lab2.getSize());		
		
		// The standard SWT loop dispatches events until the window is closed, then releases the
		// display.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
	
	/**
	 * Demo that uses absolute bounds, with a caret preview, selection info buttons and file open
	 * and save dialogs.
	 */
	public void swtMain2() {
		final Display display = new Display();
		final Shell shell = new Shell(display);
		
		say("shell.size "+shell.getSize());		
		
		final Composite comp = new Composite(shell, SWT.NO_RADIO_GROUP);
		comp.setBounds(shell.getClientArea());
		
		say("comp.size "+comp.getSize());		

		final Label label = new Label(comp, SWT.CENTER);
		label.setText("Hello_world");
		label.setSize(120, 30);
		label.setLocation(20, 20);
		
		final Label lab2 = new Label(comp, SWT.LEFT);
		lab2.setText("anfangs text");
		lab2.setSize(620, 29);
		lab2.setLocation(150, 20);
		
		final Text tx = new Text(comp, SWT.MULTI|SWT.LEFT);
		tx.setText("und dies ist ein text...\nmit einer zweiten Zeile");
		tx.setSize(300, 300);
		tx.setLocation(20, 60);
		tx.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent ev) {
				final int p = tx.getCaretPosition();				
				final String t = tx.getText();
				// Shows up to ten characters on each side of the caret, with ### at the caret;
				// with the caret at 5 in a 30-character text this is t[0,5) + ### + t[5,15).
				final String x = t.substring((p < 10) ? 0 : p-10, p) + "###" + ((t.length() > p+10) ? t.substring(p, p+10) : t.substring(p));
				lab2.setText("arround carret = "+x);
			}
		}		
		);
		
		final Button bu = new Button(comp, SWT.PUSH);
		bu.setText("selectionText state");
		bu.setLocation(350, 60);
		bu.setSize(350, 20);
		bu.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {
				bu.setText("default selected point "+tx.getSelection()+" count "+tx.getSelectionCount()+
					" text "+tx.getSelectionText());
			}
			public void widgetSelected(SelectionEvent arg0) {
				bu.setText("selected point "+tx.getSelection()+" count "+tx.getSelectionCount()+
					" text "+tx.getSelectionText());
			}
		});
		
		final Button b2 = new Button(comp, SWT.PUSH);
		b2.setText("home ?");
		b2.setLocation(350, 80);
		b2.setSize(350, 20);
		b2.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) { }
			public void widgetSelected(SelectionEvent arg0) {
				b2.setText("home = "+((new File(".")).getAbsolutePath()));
			}
		});
		
		final Button bOpen = new Button(comp, SWT.PUSH);
		bOpen.setText("open");
		bOpen.setLocation(350, 100);
		bOpen.setSize(40, 20);
		bOpen.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) { }
			public void widgetSelected(SelectionEvent arg0) {				
				System.out.println("open pushed");
				
				MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				mb.setMessage("Willst Du ein neues File öffnen und aktuellen Inhalt überschreiben?");
				// Opening is skipped unless the user confirms that the current content may be
				// replaced.
				if (mb.open() != SWT.OK) return;
				
				String fName = new FileDialog(shell, SWT.OPEN).open();
				if (fName == null) return;
				
				File f = new File(fName);
				if (!f.exists() || !f.isFile()) {
					mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setMessage(f.getAbsolutePath()+" existiert nicht, oder ist kein File");
					mb.open();
					return;
				}
				BufferedReader r = null;
				try { r = new BufferedReader(new FileReader(f)); }
				catch (java.io.FileNotFoundException e) { fail(e.toString()); }
				String src = "", s1;
				try {
					// Reads line by line and ends each line with a newline, closing the reader
					// even when reading fails.
					try { while ( (s1 = r.readLine()) != null) src += s1+"\n"; }
					finally { r.close(); }
				}
				catch (java.io.IOException e) { fail(e.toString()); }
				
				tx.setText(src); 
			}
		});
		
		final Button bSave = new Button(comp, SWT.PUSH);
		bSave.setText("save");
		bSave.setLocation(400, 100);
		bSave.setSize(40, 20);
		bSave.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) { }
			public void widgetSelected(SelectionEvent arg0) {
				System.out.println("save pushed");
				// Only shows the dialog and prints the chosen name; nothing is written.
				final FileDialog fiDi = new FileDialog(shell, SWT.SAVE);
				fiDi.setText("Bruno's FileDialog style "+fiDi.getStyle());
				System.out.println("SWT.SAVE 8192, 1<<13 " + (1 << 13));	
				System.out.println("SWT.OPEN 4096, 1<<15 " + (1 << 15));	
				fiDi.setFilterPath("./eins.txt");
				final String nm = fiDi.open();
				System.out.println("selected "+nm+", file "+fiDi.getFileName()+" style "+fiDi.getStyle());
			}
		});
		
		shell.open();
				
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		display.dispose();
	}
	
	boolean srcModified = false;
	
	Display display = null;
	Shell shell = null;
	TextIO src = null;
	
	Button srcOp = null;
	Button srcSv = null;
	Button srcAs = null;
	
	Button runSh = null;
	Button runDa = null;
	
	Label outLb = null;
	TextIO out = null;
	
	Button outAs = null;
	
	/**
	 * Save is enabled only when there are unsaved edits and a target file is known; it is called
	 * from every TextIO change.
	 */
	public void adapt() { srcSv.setEnabled(src.isModified && src.file != null); }
	
	/**
	 * Creates all widgets directly on the shell and places none of them, which is left to layout3.
	 */
	public void new3() {
		display = new Display();
		shell = new Shell(display);		
		shell.setText("Bruno's Java Shell"); 
					
		src = new TextIO(shell);
		srcOp = new Button(shell, SWT.PUSH); srcOp.setText("open");
		srcSv = new Button(shell, SWT.PUSH); srcSv.setText("save");
		srcAs = new Button(shell, SWT.PUSH); srcAs.setText("save as");
		
		runSh = new Button(shell, SWT.PUSH); runSh.setText("shell");
		runDa = new Button(shell, SWT.PUSH); runDa.setText("data");
		
		outLb = new Label(shell, SWT.LEFT|SWT.SHADOW_IN);
		out = new TextIO(shell);
		
		outAs = new Button(shell, SWT.PUSH); outAs.setText("save as");
	}
	
	public int max(final int i, final int j) { return i > j ? i : j; }
	
	/**
	 * Buttons go in a left column of width w1 at x1, and the source and output text areas are
	 * stacked in the right column at x2. With w=600 and h=400: x2=60, w2=535, h1=180 and y2=215,
	 * so the source covers y 5 to 185, the label sits at y 190 and the output covers 215 to 395.
	 */
	public void layout3(final int w, final int h) {
		final int x1=5, y1=5;
		final int w1 = 50;
		final int x2 = 2*x1+w1;
		// The text areas stay at least 100 wide however narrow the window is.
		final int w2 = max(w-x2-x1,100);
		final int h0 = 20;
		// Splits the height left after the label and gaps evenly, but never below 120, the room
		// for five 20-pixel button rows with gaps; a smaller window then overflows.
		final int h1 = max((h-h0-4*y1)/2,5*h0+4*y1); 
		final int y2 = y1*3+h0+h1;

		src.text.setBounds(x2, y1,                 w2, h1);
		srcOp.setBounds    (x1, y1,                 w1, h0);
		srcSv.setBounds    (x1, y1+(y1+h0),         w1, h0);
		srcAs.setBounds    (x1, y1+2*(y1+h0),       w1, h0);

		runSh.setBounds    (x1, y2-(y1+h0),         w1, h0);
		outLb.setBounds    (x2, y2-y1-h0,           w2, h0);
		out.text.setBounds (x2, y2,                 w2, h1);

		runDa.setBounds    (x1, y2,                 w1, h0);
		outAs.setBounds    (x1, h-y1-h0,            w1, h0);
	}
	
	public void swtMain3() {
		new3();
		
		shell.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent arg0) { }
			// Recomputes the layout from the client area on every resize.
			public void controlResized(ControlEvent arg0) {
				layout3(shell.getClientArea().width, shell.getClientArea().height);
			}		
		});
		
		srcOp.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent arg0) { src.open(); }
		});
		srcSv.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent arg0) { src.save(src.file); }
		});
		srcAs.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent arg0) { src.save(); }
		});
		outAs.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent arg0) { out.save(); }
		});
		runSh.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent arg0) { compRun('s'); }
		});
		runDa.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent arg0) { compRun('d'); }
		});
		
		// The first layout and button state are set by hand, since no resize event has run yet.
		adapt();
		layout3(shell.getClientArea().width, shell.getClientArea().height);
			
		shell.open();
			
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
	
    /**
     * Sends each written line to the output pane; open, close and reset do nothing.
     */
    class WriteOut implements Write<String> {
		public void open(final String opt) { }
		public void close() { }
		public void reset(final Object... args) { }
		public void write(final String arg) {
			// Appends by resetting the whole text to the old text plus the converted line and
			// CRLF.
			out.text.setText(out.text.getText()+Ut.crLf(arg)+"\r\n");
		}
    }
    
	/**
	 * Compiles the editor text as a shell (s) or data (d) class and runs it. While it runs,
	 * System.out and System.err point at a stream built over a WriteOut. The Env pushed here is
	 * popped, and the old streams are restored, after the run.
	 */
	public void compRun(final char type) {
		String s = src.text.getText();
		
		final PrintStream oldOut = System.out;
		final PrintStream oldErr = System.err;		
		
		final String tyNa = type == 's' ? "shell" : type == 'd' ? "data" : "type "+type;
		final Write<String> bb = new WriteOut();
		final PrintStream newOut =  new PrintStream(new OutputStream2Write(bb));
		
		out.text.setText(""); bb.open("w");
		outLb.setText("compiling "+tyNa); 
				
		EnvMan.envMan().push(new Env<String, String>(">£", bb));
		
		System.setOut(newOut);
		System.setErr(newOut);
		
		// A null editor text is compiled as an empty source.
		s = s == null ? "" : s;
		@SuppressWarnings("unchecked") final Class<? extends Run> cl =
		(new Compiler(EnvMan.envMan().loader(),
				      new Buf<String>(new String[]{s}))).compileClassCatch(type, null);  
		// When compileClassCatch yields null, nothing is run, but the Env is still popped and the
		// streams are restored.
		if (cl != null) {
			outLb.setText("running "+tyNa+" "+cl);
			try { cl.newInstance().run(); }
			catch (Throwable e) {
				bb.write("catched Throwable"+e);
				// Writes each cause in the chain on its own line, then prints the stack trace to
				// the redirected System.err.
				Throwable c = e;
				while ((c = c.getCause()) != null) bb.write("  caused by "+c);
				e.printStackTrace();
			}
		}
		
		EnvMan.envMan().pop();
		
		System.setOut(oldOut);
		System.setErr(oldErr);
	}
	
	/**
	 * Holds one multi-line Text, whether it has unsaved edits, and the file it was last read from
	 * or saved to.
	 */
	class TextIO {
		Text text; boolean isModified=false; File file = null;
		
		TextIO(final Shell sh) {
			text = new Text(sh, SWT.MULTI | SWT.LEFT);
			text.addModifyListener(new ModifyListener(){
				public void modifyText(ModifyEvent arg0) {
					// Every modification, including setText, marks the text as changed and updates
					// the save button.
					isModified=true;
					adapt();
				}
			});
		}
		
		public void open() {
			if (isModified) {
				final	MessageBox mb = new MessageBox(text.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				mb.setMessage("Willst Du ein neues File öffnen und aktuellen Inhalt überschreiben?");
				if (mb.open() != SWT.OK) return;
			}
			
			final String fName = new FileDialog(text.getShell(), SWT.OPEN).open();
			if (fName == null) return;
			
			final File f = new File(fName);
			// Only an existing regular file is loaded; anything else shows an error box.
			if (f.exists() && f.isFile()) { open(f); return; }
			
			final MessageBox mb = new MessageBox(text.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(f.getAbsolutePath()+" existiert nicht, oder ist kein File");
			mb.open();
		}
		
		public void open(final File f) {
			BufferedReader r = null;
			try { r = new BufferedReader(new FileReader(f)); }
			catch (java.io.FileNotFoundException e) { fail("cannot read file "+f.getAbsolutePath()+" exception "+e); }
			String src = "", s1;
			try { try { while((s1 = r.readLine()) != null) src += s1+"\n"; } finally { r.close(); } }
			catch (java.io.IOException e) { fail("read error on "+f.getAbsolutePath()+" exception "+e.toString());}
			
			// isModified is cleared after setText, because setText fires the modify listener that
			// sets it to true.
			text.setText(src); isModified = false; file=f; adapt();
		}
		
		public void save() {
			final String fName = new FileDialog(text.getShell(), SWT.SAVE).open();
			if (fName == null) return;
			
			final File f = new File(fName);
			// Asks before overwriting an existing file, and cancelling leaves everything
			// unchanged.
			if (f.exists()) {
				final MessageBox mb = new MessageBox(text.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				mb.setMessage("das bestehende File "+f.getAbsolutePath()+" überschrieben?");
				if (mb.open() != SWT.OK) return;
			}
			save(f);
		}
		
		public void save(final File f) {
			FileWriter w = null;
			try { w = new FileWriter(f); try { w.write(text.getText()); } finally { w.close(); } }
			catch (java.io.IOException e) { fail("write error on file "+f.getAbsolutePath()+" exception "+e); }
			// Remembers the file, so the save button writes back to it later.
			isModified = false; file = f; adapt();
		}
	}

	public static void main(final String... args) {
		final Win win = new Win();
		win.print();
		win.swtMain3();
	}
}
