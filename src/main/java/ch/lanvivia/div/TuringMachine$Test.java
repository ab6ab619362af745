package ch.lanvivia.div;

class TuringMachine$Test extends TuringMachine {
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
		;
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
	
};
