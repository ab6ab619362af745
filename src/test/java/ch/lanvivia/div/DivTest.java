/*
 * Runs the Sudoku, Sudoku2 and TuringMachine examples and checks either what they print, captured
 * by Console.out, or the solution count they leave in Sudoku2.sols.
 */
package ch.lanvivia.div;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ch.lanvivia.shell.Console;

public class DivTest {

	@Test
	public void sudokuMainFindsAllSolutions() throws Exception {
		final String out = Console.out(() -> Sudoku.main(new String[0]));
		assertTrue(out, out.contains("solved search 15 solutions"));
	}

	@Test
	public void sudoku2SolvesEachTask() {
		final Sudoku2 s = new Sudoku2();
		// The same Sudoku2 is reused, and sols is checked after each solve, so it must count only
		// that task's solutions: 15 for task 0 and exactly 1 for every later task.
		for (int ix = 0; ix < Sudoku2.allTasks.length; ix++) {
			s.solve(Sudoku2.allTasks[ix], false);
			assertEquals("task " + ix, ix == 0 ? 15 : 1, s.sols);
		}
	}

	@Test
	public void sudoku2ReduceKeepsOneSolution() throws Exception {
		final Sudoku2 s = new Sudoku2();
		// Task 3 has one solution, so reduce prints its final result and leaves sols at 1.
		final String out = Console.out(() -> s.reduce(Sudoku2.allTasks[3]));
		assertTrue(out, out.contains("finally best solution"));
		assertEquals(1, s.sols);
	}

	@Test
	public void sudoku2ReduceRefusesManySolutions() throws Exception {
		// Task 0 has 15 solutions, so reduce refuses it and only prints the count.
		final String out = Console.out(() -> new Sudoku2().reduce(Sudoku2.allTasks[0]));
		assertTrue(out, out.contains("cannot reduce 15 solutions"));
	}

	@Test
	public void sudoku2CoverLeavesOutFirstEmptyCell() {
		final Sudoku2 s = new Sudoku2();
		// Every cell starts with all candidates, setAll, before row 0 is narrowed below.
		java.util.Arrays.fill(s.sets, s.setAll);
		// row 0: cell 0 has 1 2 3, cells 1 and 2 are a pair on 4 5
		s.sets[0] = 07;
		// The literals are octal: 07 has bits 0 to 2 set, and 030 has bits 3 and 4.
		s.sets[1] = s.sets[2] = 030;
		assertTrue(s.cover(2));
		// After cover(2), cell 3 has lost the pair's bits 3 and 4, while cell 0 still holds its
		// 07.
		assertEquals(s.setAll & ~030, s.sets[3]);
		assertEquals(07, s.sets[0]);
	}

	@Test
	public void turingMachineReverses() {
		assertTrue(new TuringMachine.Reverse().run("abc").endsWith(" e -> cba"));
	}

	@Test
	public void turingMachineMainRunsBoth() throws Exception {
		final String out = Console.out(() -> TuringMachine.main());
		assertTrue(out, out.contains(" z -> abcdefghij/jihgfedcba/end/fertig//?"));
		assertTrue(out, out.contains(" e -> jihgfedcba"));
	}
}
