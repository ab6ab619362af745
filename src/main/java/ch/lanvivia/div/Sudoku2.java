/*
 * Solves sudokus by constraint propagation with backtracking, counts all solutions and scores
 * their difficulty, and can blank givens while the solution stays unique. fillSets rebuilds the
 * per-cell candidate bitmasks in sets from state. solve alternates it with naked singles, hidden
 * singles and subset covers, and when none applies, search branches on the cell with the fewest
 * candidates. search and reduce save state, recurse through solve and restore it, reading the
 * shared counters sols, branches and coMax.
 */
package ch.lanvivia.div;

import java.util.Arrays;

import ch.lanvivia.shell.Top;

public class Sudoku2 extends Top {
	
	static final int IsSolution = -77;
	static final int IsInconsistent = -55;

	static final String [] allTasks = {
		" 7  92        12   4 7       9     8 162 3 9 3   5        24    9     827  6  3 9",
		"   742    87      2   8 9 3 5 6   2  9 8 1 3  4   3 6 9 3 1   7      14    567   ",
		"      3855 7 9      4 52      9 5 2 65     49 7 1 8      63 1      8 4 7129      ",
		"    491     5 2 7    6  3 5    7 68  1  3  9  24 6    5 3  4    9 8 6     612    ",
		"  4  3  1 5      72  975   9 8   53  4       5    947      624338  5  9       1  ",
		" 2 4     37  59  69    3  18       4   697   2       55  3    24  82  69     1 3 ",
		"  632  5   37   261 2    4 5           182           9 9    7 168    2   1  364  ",
		"  6    19     8  5    947     7 5  24       68  9 3     547    7  2     91    3  "
	};
	
	int sols=0;
	int branches = 0;
	int brMax = 0;
	int brMin = 0;
	
	final char[] chars;
	final char[] indexes = new char[256];
	final char empty;
	final int [][] constraint;
	final int constraintML;
	final char [] state;
	final long[] sets;
	final long setAll;
	int complexity = 0;
	int coMax = 0;
	
	StringBuffer msg = null;
	
	/**
	 * initialises the tables for later work
	 */
	public Sudoku2(){
		chars = "123456789".toCharArray();
		empty = ' ';
		// Rows 0..8 are grid rows, 9..17 columns and 18..26 boxes, each listing its nine cell
		// indexes.
		constraint = new int[27][9];
		int y;
		for(y=0; y<9; y++) {
			for(int x=0; x<9; x++) {
				constraint[y][x] = 9*y+x;
				constraint[9+y][x] = y+9*x;
			}
		}
		for(int c=18; c<27; c++){
			// Box origin: c 22 gives 27*(4/3) + 3*(22%3) = 30, the top-left cell of the centre
			// box.
			y = 27*((c-18)/3) + 3*(c%3);
			for(int x=0; x<9; x++) {
				constraint[c][x] = y+9*(x/3)+x%3;
			}
		}
		state = new char[81];
		sets = new long[81];
		
		long a=0;
		Arrays.fill(indexes, (char)0xff);
		for(int x=0; x<chars.length; x++) {
			indexes[chars[x]] = (char) x;
			a|=1L<<x;
		}
		setAll = a;
		constraintML = 9;
	}

	/**
	 * init sets and remove already existing values from them.
	 * @return number of empty places or -1 for inconsistency 
	 */
	public int fillSets(){
		int en = 0;
		long a, r;
		Arrays.fill(sets, setAll);
		int i;
		for(i=0; i<state.length; i++){
			// Filled cells get an empty set, which the later passes treat as nothing to place;
			// en++ *0 counts filled cells while storing 0.
			sets[i] = state[i]==empty ? setAll : en++ *0;
		}
		for(int c=0; c<constraint.length; c++) {
			a=r=0;
			// A digit placed twice in one unit makes the grid inconsistent; otherwise r collects
			// the unit's placed digits, which are stripped from its empty cells, failing if one is
			// left with none.
			for(int d=0; d<constraint[c].length; d++) if(state[i=constraint[c][d]] != empty){
				a = 1L<<indexes[state[i]];
				if((a&r) != 0){
					return -1;
				}
				r |= a;
			}
			for(int d=0; d<constraint[c].length; d++) if(state[i=constraint[c][d]] == empty) {
				if(0L==(sets[i]&=~r)) return -1;
			}
		}
		return sets.length-en;
	}
	
	public String coord(int i){
		return ""+i/9+'.'+i%9;
	}
	
	public void msg(String s) {
		if(msg != null) System.out.println(s);
	}
	
	public void msgP(String s) {
		if(msg != null) {
			System.out.println(s + msg);
			msg.setLength(0);
		}
	}
	
	public int set(int i, char v){
		if(state[i] == empty) {
			state[i] = v;
			if(msg != null){
				msg.append(coord(i)).append("->").append(v).append(' ');
			}
			return 1;
		}
		if(state[i] != v && msg != null) {
			msg.append("conflicting set ").append(coord(i))
		   .append(" old ").append(state[i])
		   .append(" new ").append(v).append(' ');
		}
		return 0;
	}
	
	public int bitCount1(){
		int cnt = 0;
		for(int i=0; i<sets.length; i++) if(Long.bitCount(sets[i]) == 1) {
			cnt+=set(i, chars[Long.numberOfTrailingZeros(sets[i])]);
		}
		return cnt;
	}
	
	public int singleInConstraint(){
		int s;
		int cnt=0;
		long a;
		long once,twice;
		for(int c=0; c<constraint.length; c++) {
			// twice gathers digits seen in at least two cells, so once & ~twice keeps digits
			// possible in exactly one cell, e.g. sets {1,2},{2},{2,3} leave 1 and 3; a cell
			// holding several gets only the lowest.
			once=twice=0;
			for(int d=0; d<constraint[c].length; d++) {
				twice  |= once & sets[s=constraint[c][d]];
				once   |= sets[s];
			}
			once &= ~twice;
			if(once != 0) {
				for(int d = 0; d < constraint[c].length; d++) {
					if((a = sets[s = constraint[c][d]] & once) != 0) {
						cnt+=set(s, chars[Long.numberOfTrailingZeros(a)]);
					}
				}
			}
		}
		return cnt;
	}

	/**
	 * For each unit, a depth-first include/exclude walk over its cells grows the candidate union
	 * o. When o has exactly max digits and exactly max non-empty cells fit inside it, those digits
	 * are removed from the other cells. Example for max 2: {1,2},{1,2},{1,2,3} leaves the third
	 * cell {3}.
	 */
	public boolean cover(int max) {
		long[] stack = new long[constraintML];
		long o;
		int cnt = 0;
		int ix;
		for(int[] c: constraint) {
			o = 0; ix = -1;
			while(true) {
				ix++;
				// Reaching the unit's end, or a union already at max digits, drops the last
				// included cell, restores o and continues past that cell.
				if (ix >= c.length || Long.bitCount(o)>=max) {
					while(true){
						ix--;
						if(ix<0) break;
						if(stack[ix]==0) continue;
						o = ~stack[ix];
						stack[ix] = 0;
						break;
					}
					if(ix<0) break;
					continue;
				}
				// Saves the union before adding this cell so backtracking can restore it; stored
				// as its complement so an empty union still marks the cell as added.
				stack[ix] = ~o;
				o |= sets[c[ix]];
				if (Long.bitCount(o) != max) continue;
				int k = 0;
				for(int s: c) k+=(0L != sets[s] && 0L==(sets[s]&~o))? 1:0;
				if (k != max) continue;//no improvement
				for(int s: c) {
					if (0L != (sets[s] & ~o) && 0L != (sets[s] & o)) {
						cnt++;
						sets[s] &= ~o;
					}
				}
			}
		}
		return cnt > 0;
	}
	
	public boolean coverLEQ(int max) {
		// Sizes are tried smallest first and the first success returns, adding m*m to complexity,
		// so a pair adds 4 and a triple 9.
		for(int m=1; m<=max; m++){
			if(cover(m)) {
				msg("covered "+m);
				complexity+=m*m;
				return true;
			}
		}
		return false;
	}
	
	public void search(){
		//assume no current work in msg
		int bestIx = -1;
		for(int s=0; s<sets.length; s++) {
			int b;
			if ((b=Long.bitCount(sets[s])) > 0 && (bestIx<0 || b<Long.bitCount(sets[bestIx]))) bestIx = s;
		}
		
		int i;
		int oldCompl = complexity;
		// Candidates are read before the loop because solve rebuilds sets; each branch restarts
		// complexity at 100 above its entry value, and state is restored from copy afterwards.
		long best = sets[bestIx];
		char[] copy = state.clone();
		branches++;
		while(best!=0){
			i = Long.numberOfTrailingZeros(best);			
			msg("trying       "+branches+": "+coord(bestIx)+"->"+chars[i]);
			if(1!=set(bestIx, chars[i])) fail("best set");
			complexity=100+oldCompl;
			solve();
			msg("backtracking "+branches+": "+coord(bestIx)+"->"+chars[i]);
			for(int xx=0; xx<state.length; xx++) state[xx] = copy[xx];
			best&=~(1L<<i);
		}
		branches--;
		complexity=oldCompl;
	}
	
	public void show(){
		StringBuffer s = new StringBuffer();
		for(int x=0; x<81; x++){
			s.append(state[x]).append(' ');
			if(x%9==8){
				System.out.println(s);
				s.setLength(0);
			}
		}		
	}
	
	public void solve(){
		int cnt;
		while(true){
			if((cnt=fillSets())<0) return;
			if(cnt==0) {
				sols++;
				if(sols == 1 || branches<brMin) brMin = branches;
				if(sols == 1 || branches>brMax) brMax = branches;
				if(sols == 1 || complexity>coMax) coMax = complexity;
				if(msg != null){
					msg("solution "+sols+" with "+branches+" branches");
					show();
				}
				return;
			}
			while(true){
				if(msg != null) msg.setLength(0);
				// Any placement breaks out to refill sets from state, which also discards
				// eliminations made by cover.
				if((cnt=bitCount1())!=0)	  {msgP("bitCount1 "+cnt+": ");break;}
				if((cnt=singleInConstraint())!=0) {msgP("singleInConstraint "+cnt+": ");break;}
				// cover only narrows the sets, so continue with them without refilling
				if(coverLEQ(8))				continue;
				search();
				return;
			}
		}
	}
	
	public void solve(CharSequence s, boolean talky){
		if(state.length != s.length()) fail("length should be "+state.length+" not "+s.length()+" for "+s);
		for(int c=0; c<state.length; c++) state[c] = s.charAt(c);
		complexity = 0;
		coMax = 0;
		// A non-null msg both enables output and collects the placement log printed by msgP; brMin
		// and brMax are not reset here, but the first solution overwrites them.
		msg = talky ? new StringBuffer() : null;
		msg("Sudoko2 to solve:");
		branches = 0;
		sols = 0;
		if(talky) show();
		solve();
		if(sols > 0) msg("solved search "+sols+" solutions, branches "+brMin+".."+brMax);
		else msg("no solutions");
	}
	
	/**
	 * Blanks givens one at a time, keeping a blank only while exactly one solution remains, and
	 * backtracks so every such set of blanks is visited. Keeps the variant with the highest coMax,
	 * ties going to more blanks; back holds the removed givens and red their count.
	 */
	public void reduce(CharSequence s){
		StringBuffer sBuf = new StringBuffer(s);
		char[] back = new char[s.length()];
		
		String best = "";
		int bestRed=0;
		int red=0;
		int ix=0;
		
		solve(s, true);
		if(sols != 1) {
			say("cannot reduce "+sols+" solutions");
			return;
		}
		int bestCompl=coMax;
		while(true) {
			if(ix < state.length) {
				if(sBuf.charAt(ix) == empty){
					back[ix] = empty;
				}
				else {
					back[ix] = sBuf.charAt(ix);
					sBuf.setCharAt(ix, empty);
					solve(sBuf, false);
					if(sols==1) {
						red++;
						if(coMax>bestCompl || (coMax==bestCompl && red>bestRed)){
							say("new bestCompl "+coMax+" red "+red+" back "+new String(back));
							bestCompl = coMax;
							bestRed=red;
							best = sBuf.toString();
						}
					}
					else {
						sBuf.setCharAt(ix, back[ix]);
						back[ix] = empty;
					}
				}
			}
			// go back
			else {
				ix = state.length;
				while(true) {
					// Restores the last blank and resumes after it, exploring the branches that
					// keep that given; no blanks left ends the search.
					ix--;
					if (ix < 0) {
						if(bestRed == 0) {
							say("no reduction possible"); break;
						}
						else {
							say("finally best solution complexity "+bestCompl+" red "+bestRed);
							solve(best, true);
							break;
						}
					}
					if(back[ix] == empty) continue;
					sBuf.setCharAt(ix, back[ix]);
					back[ix] = empty;
					red--;
					break;
				}
				if (ix<0) break;
			}
			ix++;
		}
	}
		
	public static void main(String []args){
		Sudoku2 s = new Sudoku2();
		for(String t: allTasks) s.solve(t, true);
	}
	
}
