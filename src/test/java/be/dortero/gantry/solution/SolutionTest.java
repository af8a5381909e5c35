/*
 * Checks the schedule validator against the example files. The example must pass, and its history
 * of hall states must show item 1 moving from slot 0 through slot 2 to the output. Each one-line
 * change to either file must make it fail. Every check builds a Solution from a problem, loads the
 * CSV schedule into it, and only then calls isValid.
 */
package be.dortero.gantry.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dortero.gantry.domain.Item;
import be.dortero.gantry.domain.Problem;
import be.dortero.gantry.domain.Slot;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SolutionTest {
	
	/**
	 * JUnit fills this with a fresh directory for each test run, so a mutated copy from one case
	 * never reaches another.
	 */
	@TempDir
	Path dir;
	
	private static Solution load(File problemFile, File solutionFile) throws Exception {
		Solution solution = new Solution(Problem.fromJson(problemFile));
		solution.loadFromCSV(solutionFile);
		return solution;
	}
	
	@Test
	void exampleIsValid() throws Exception {
		assertTrue(load(new File("examples/problem.json"), new File("examples/solution.csv")).isValid(false));
	}
	
	@Test
	void fullHistoryShowsEachMove() throws Exception {
		Problem problem = Problem.fromJson(new File("examples/problem.json"));
		Solution solution = new Solution(problem);
		solution.loadFromCSV(new File("examples/solution.csv"));
		assertTrue(solution.isValid(true));
		
		// The map is keyed by T and get needs the exact key, so each time looked up below must be
		// in the history, or get returns null and the chained call throws.
		TreeMap<Double, HallState> history = solution.getHallStates();
		List<Slot> slots = problem.getSlots();
		Item item = problem.getItems().get(1);
		// At T=0 slot 0 is the slot of the first input job, so HallState.getItem reports that
		// job's item there. After the pickup that ends at T=5 it is empty, and slot 2 holds the
		// item only by T=13.
		assertEquals(item, history.get(0.0).getItem(slots.get(0)));
		assertNull(history.get(5.0).getItem(slots.get(0)));
		assertNull(history.get(0.0).getItem(slots.get(2)));
		assertEquals(item, history.get(13.0).getItem(slots.get(2)));
		assertNull(history.get(21.0).getItem(slots.get(2)));
		assertTrue(history.get(32.0).getOutputJobs().isEmpty());
		assertEquals(4, solution.getGantryOperations()[0].size());
		assertEquals(5, solution.getGantryOperations()[1].size());
	}
	
	/**
	 * Each case changes one line of the example and must make it invalid.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', value = {
		"outside range      | solution.csv | 1;13;40;0;null | 1;13;5;0;null",
		"x speed            | solution.csv | 1;13;40;0;null | 1;5;40;0;null",
		"y speed            | solution.csv | 1;27;90;10;1 | 1;27;90;40;1",
		"pickup too short   | solution.csv | 0;5;0;0;1 | 0;4;0;0;1",
		"safety distance    | solution.csv | 1;13;40;0;null | 1;13;35;0;null",
		"pickup not there   | solution.csv | 1;21;30;0;1 | 1;21;30;0;0",
		"place without slot | solution.csv | 0;13;30;0;null | 0;13;30;5;null",
		"wrong output item  | problem.json | {\"itemId\": 1, \"slotId\": 3} | {\"itemId\": 0, \"slotId\": 3}",
		"output job left    | solution.csv | 1;32;90;10;null | 1;32;90;10;1",
		"input job left     | problem.json | {\"itemId\": 1, \"slotId\": 0} | {\"itemId\": 1, \"slotId\": 0}, {\"itemId\": 0, \"slotId\": 0}",
	})
	void faultyScheduleIsInvalid(String rule, String file, String from, String to) throws Exception {
		// Both files are copied to the temp directory and only the named one is edited, with
		// replace changing every occurrence. Checking contains first makes a case whose from text
		// is missing fail at once, naming that text, instead of at the final assertFalse.
		for (String name : new String[] { "problem.json", "solution.csv" }) {
			String text = Files.readString(Path.of("examples", name));
			if (name.equals(file)) {
				assertTrue(text.contains(from), from);
				text = text.replace(from, to);
			}
			Files.writeString(dir.resolve(name), text);
		}
		assertFalse(load(dir.resolve("problem.json").toFile(), dir.resolve("solution.csv").toFile()).isValid(false));
	}
}
