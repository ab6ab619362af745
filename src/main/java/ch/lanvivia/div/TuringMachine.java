package ch.lanvivia.div;

import java.util.Arrays;

import ch.lanvivia.shell.Top;

public class TuringMachine extends Top {
	
	/**
	 * inspect these vars in transition() to understand run method 
	 */
	public char cur='\0', wri='\0';
	public boolean right=true;
	public char end = '\0';
	public char displayNull = '/';

	private char [] tape = null;
	/**
	 * tape0x is the tape index of the first input character; it moves when the tape grows to the
	 * left.
	 */
	private int tape0x = 0;
	private int tapeIx = 0;
	
	/**
	 * does what the name says
	 * @param dst chars go here
	 * @param start offset in dst
	 * @param src chars to copy
	 */
	public void copy(char[]dst, int start, char[] src){
		for(int ix=0; ix<src.length; ix++) dst[start+ix] = src[ix];
	}

	/**
	 * does what the name says
	 * @param dst chars go here
	 * @param start offset in dst
	 * @param src chars to copy
	 */
	public void copy(char[]dst, int start, CharSequence src){
		for(int ix=0; ix<src.length(); ix++) dst[start+ix] = src.charAt(ix);
	}

	/**
	 * runs transition() until end is set
	 * @param inp
	 * @return statistics when end is set;
	 */
	public String run(CharSequence inp){
		int tCnt = 0;
		end = '\0';
		tape0x = 10;
		tapeIx = 10;
		// Leaves 10 blank cells on each side of the input.
		if (tape == null || tape.length < 2 * tapeIx + inp.length()) tape = new char[2 * tapeIx + inp.length()];
		Arrays.fill(tape, '\0');
		copy(tape, tape0x, inp);
		reset();
		while (end == '\0') {
			wri = cur = tape[tapeIx];
			transition();
			tCnt++;
			tape[tapeIx] = wri;
			// Stepping off either end doubles the tape; growing to the left moves the old content
			// and both indexes up by the old length.
			if (right ? ++tapeIx >= tape.length : --tapeIx < 0) {
				char[] newTape = new char[2 * tape.length];
				Arrays.fill(newTape, '\0');
				if (right) copy(newTape, 0, tape);
				else {
					copy(newTape, tape.length, tape);
					tapeIx += tape.length;
					tape0x += tape.length;
				}
				tape = newTape;
			}
		}
		// Output runs from tape0x to the last non-null cell; nulls in between print as
		// displayNull.
		int ex = tape.length;
		while(true){
			ex--;
			if(ex<tape0x || tape[ex] != '\0') break;
		}
		ex++;
		StringBuffer buf = new StringBuffer(ex-tape0x);
		for(int ix=tape0x; ix<ex; ix++){
			buf.append(tape[ix]=='\0'?displayNull:tape[ix]);
		}
		return ""+tCnt+' '+end+" -> "+buf;
	}			
	
	public void transition(){
		// The default machine stops after one step.
		end = 'e';
	}

	public void reset(){}

	//test case follows
	public static void main(String ... args){
		String s = "abcdefghij";
		sSay(new Test().run(s));
		TuringMachine tm = new Reverse();
		for(int ix=s.length(); ix>=0; ix--){
			sSay(tm.run((s.substring(0, ix))));
		}
	}

	static class Test extends TuringMachine {
		StringBuffer buf = new StringBuffer();
		int st=0;
	
		public void reset(){
			buf.setLength(0);
			st=0;
		}
	
		/**
		 * State 0 reads the input into buf up to the first null cell; later states write buf back in
		 * reverse as the head moves.
		 */
		public void transition(){
			switch(st) {
			case 0: 
				if(cur == '\0'){
					st++;
				} else {
					buf.append(cur);
				}
				break;
			default:
				if(buf.length() > 0) {
					wri = buf.charAt(buf.length()-1);
					buf.setLength(buf.length()-1);
				} else {
					// Stops only when buf has run out a second time, after the appended marker text
					// has been written.
					if(st++ > 1) end = 'z';
					buf.append("end").append((char)0).append("fertig").append((char)0).append((char)0).append('?');
					buf=buf.reverse();
				}
			}
		}
	
	}

	/**
	 * see run in TuringMachine
	 */
	static class Reverse extends TuringMachine {
		char carry = '\0';
		char st = '\0';
	
		public void reset(){
			carry = '\0';
			st = 'r';
		}
	
		/**
		 * 'r' takes a character off the tape and writes it into the first null cell found in the
		 * current direction, then turns round; '<' moves the next character, until it meets two nulls
		 * in a row.
		 */
		public void transition(){
			switch(st){
			case 'r':
				if(carry == '\0'){
					if(cur == '\0') {
						right = true;
						st = '<';
						// carry 1 marks that one null cell has already been passed.
						carry = (char)1;
					}
					else {
						carry=cur;					
						wri = '\0';
					}
				} else {
					if(cur == '\0') {
						wri = carry;
						carry = '\0';
						right = !right;
					}
				}
				break;
			case '<':
				if(right) {
					if(carry == '\0'){
						carry = (char)1;
					}
					else {
						if(cur == '\0') end = 'e';
						else {
							carry = cur;
							right = false;
							wri = '\0';
						}
					}
				}
				else {
		   		    wri = carry;
		   		    right = true;
		   		    carry = '\0';
				}
				break;
			default:
				fail("state "+st);
			}
		}
	
	}
}
