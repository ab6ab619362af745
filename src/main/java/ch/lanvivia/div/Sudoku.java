/*
 * Enumerates every solution of one fixed puzzle, held as an 81-char row-major array with spaces
 * for empty cells. deterministic repeatedly fills cells that have a single candidate from
 * possible. It leaves the cell with the fewest candidates in best and bestIx. search tries each of
 * those candidates, recursing through deterministic, and restores the grid after each try.
 */
package ch.lanvivia.div;

public class Sudoku {
	
	String [] allTasks = {
			" 7  92        12   4 7       9     8 162 3 9 3   5        24    9     827  6  3 9",
			"   742    87      2   8 9 3 5 6   2  9 8 1 3  4   3 6 9 3 1   7      14    567   ",
			"      3855 7 9      4 52      9 5 2 65     49 7 1 8      63 1      8 4 7129      "
	};
	
	String taskS = allTasks[0];

	char[] ca = taskS.toCharArray();
	
	public String possible(int ix){
		StringBuffer b = new StringBuffer("123456789");
		int rx = ix-ix%9;
		int xx; for(xx=rx; xx<rx+9; xx++) if(ca[xx] != ' ') b.setCharAt(ca[xx]-'1', ' ');
		rx = ix % 9;
		for(xx=rx; xx<81; xx+=9) if(ca[xx] != ' ') b.setCharAt(ca[xx]-'1', ' ');
		// Box origin: for ix 40, (40/27)*27 is 27 and ((40%9)/3)*3 is 3, so cells 30..32, 39..41
		// and 48..50 are scanned.
		rx = (ix/27)*27 + ((ix % 9)/3)*3;
		for(xx=rx; xx<rx+27; xx+=9){
			for(int yy=xx; yy<xx+3; yy++) if(ca[yy] != ' ') b.setCharAt(ca[yy]-'1', ' ');
		}
		
		// Moves the surviving digits to the front, so the returned length is the candidate count
		// and 0 means the cell has none.
		rx = 0;
		for(xx=0; xx<9; xx++) if( b.charAt(xx) != ' ') {
			b.setCharAt(rx, b.charAt(xx));
			rx++;
		}
		return b.substring(0, rx);
	}
	
	int bestIx = 0;
	String best = null;
	int sols = 0;
	int branches = 0;
	int brMax = 0;
	int brMin = 999;
	
	public boolean deterministic(){
		while(true) {
			best = null;
			for (int x = 0; x < 81; x++) {
				if (ca[x] != ' ') continue;
				String p = possible(x);
				if (p.length() == 0) {
					System.out.println("impossible " + x);
					best = "";
					return false;
				}
				if (p.length() == 1) {
					System.out.println("deterministic " + x + " ==> " + p);
					ca[x] = p.charAt(0);
					best = p;
				} else if(best==null || best.length()>p.length()) {
					best = p;
					bestIx = x;
				}
			}
			if (best == null) {
				sols++;
				brMin = brMin < branches ? brMin : branches;
				brMax = brMax > branches ? brMax : branches;
				System.out.println("solution "+sols+" with "+branches+" ["+brMin+".."+brMax+"]");
				show();
				return true;
			}
			if(best.length()==1) continue;
			return false;
		}
	}
	
	public boolean search(){
		// The nested deterministic calls overwrite best and bestIx, so they are copied to locals
		// first; an empty best is the contradiction left by deterministic.
		if(best.equals("")) return false;
		String p = best;
		int i=bestIx;
		char[] copy = ca.clone();
		for(int xx=0; xx<ca.length; xx++) copy[xx] = ca[xx];
		branches++;
		for(int c=0; c<p.length(); c++) {
			ca[i] = p.charAt(c);
			System.out.println("trying       "+branches+": "+i+" ==> "+p.charAt(c)+" from "+p);
			if(!deterministic()) search();
			System.out.println("backtracking "+branches+": "+i+" ==> "+p.charAt(c)+" from "+p);
			ca = copy.clone();
		}
		branches--;
		return false;
	}
	
	public void show(){
		StringBuffer s = new StringBuffer();
		for(int x=0; x<81; x++){
			s.append(ca[x]).append(' ');
			if(x%9==8){
				System.out.println(s);
				s.setLength(0);
			}
		}		
	}
	
	public static void main(String []args){
		Sudoku s = new Sudoku();
		System.out.println("Sudoko to solve:");
		s.show();
		if(s.deterministic()) System.out.println("solved determinstically");
		else {
			s.search();
			if (s.sols > 0)
				System.out.println("solved search " + s.sols + " solutions, branches " + s.brMin + ".." + s.brMax);
			else System.out.println("no solutions");
		}
	}
	
}
