package ch.lanvivia.div;

/**
 * see run in TuringMachine
 */
class TuringMachine$Reverse extends TuringMachine {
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
	
};
