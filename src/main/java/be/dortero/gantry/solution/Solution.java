/*
 * Checks a gantry schedule against a problem: loadFromCSV reads timed positions and carried items
 * for each gantry into sorted state maps, and isValid replays them through stages that stop at the
 * first failing one. The stages are x-range limits, then speed and pickup/place duration between
 * consecutive states, then interpolated safety distance between neighbouring gantries, and finally
 * a time-ordered replay of pickups and places against an evolving HallState. The speed stage also
 * rebuilds the per-gantry operation lists that the later stages read, so isValid relies on
 * loadFromCSV having filled the states first. main wires the two together from command-line files.
 */
package be.dortero.gantry.solution;

import be.dortero.gantry.domain.Gantry;
import be.dortero.gantry.domain.Item;
import be.dortero.gantry.domain.Problem;
import be.dortero.gantry.domain.Slot;

import com.google.common.collect.TreeMultimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Solution {
		
	private static final Logger logger = Logger.getLogger(Solution.class.getName());
	
	private Problem problem;
	
	/**
	 * Indexed by gantry id; each list holds the consecutive state pairs built by isValid and stays
	 * empty until it runs.
	 */
	private List<GantryOperation>[] gantryOperations;
	/**
	 * Indexed by gantry id; each map keys a gantry's states by time, so iteration visits them in
	 * time order and a second state at the same time replaces the first.
	 */
	private TreeMap<Double, GantryState>[] gantryStates;
	/**
	 * Hall contents over time, seeded at T=0 in the constructor; later entries are added only when
	 * isValid records full history.
	 */
	private TreeMap<Double, HallState> hallStates;
	
	@SuppressWarnings("unchecked")
	public Solution(Problem problem) {
		this.problem = problem;
		
		// The arrays are sized by gantry count but indexed by getId, so ids must run from 0 to
		// count minus one.
		this.gantryStates = new TreeMap[problem.getGantries().size()];
		this.gantryOperations = new ArrayList[problem.getGantries().size()];
		this.hallStates = new TreeMap<>();
		
		for (Gantry g: problem.getGantries()) {
			this.gantryStates[g.getId()] = new TreeMap<>();
			this.gantryOperations[g.getId()] = new ArrayList<>();
		}
		
		this.hallStates.put(0.0, new HallState(problem));
	}
	
	/**
	 * Expects a header line followed by lines of the form gantry;time;x;y;item, where item is an
	 * id or the literal null; an out-of-range gantry or item id logs the data line number and ends
	 * the process instead of throwing.
	 */
	public void loadFromCSV(File file) throws Exception {
		logger.info(String.format("Loading file: %s", file.getName()));
		
		try (Scanner sc = new Scanner(file)) {
			if (!sc.hasNextLine()) {
				throw new IOException("File doesn't contain any lines");
			}

			// Skips the header; lineNo then counts data lines starting from 1.
			sc.nextLine();
			int lineNo = 1;
			
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				String[] split = line.split(";");
				
				int gid = Integer.valueOf(split[0]);
				double T = Double.valueOf(split[1]);
				int x = Integer.valueOf(split[2]);
				int y = Integer.valueOf(split[3]);
				
				if (gid < 0 || gid >= problem.getGantries().size()) {
					logger.severe(String.format("Line %d references non-existent gantry id %d", lineNo, gid));
					System.exit(-1);
				}
				
				Integer iid = "null".equals(split[4])? null : Integer.valueOf(split[4]);
				if (iid != null && (iid < 0 || iid >= problem.getItems().size())) {
					logger.severe(String.format("Line %d references non-existent item id %d", lineNo, iid));
					System.exit(-1);
				}
				
				Item item = iid == null? null : problem.getItems().get(iid);
				Gantry g = problem.getGantries().get(gid);
				
				GantryState gantryState = new GantryState(g, T, x, y, item);
				this.gantryStates[g.getId()].put(gantryState.getT(), gantryState);
				
				lineNo++;
			}
			
			// Add default start states for gantries without a state at T=0
			for (Gantry g : problem.getGantries()) {
				// A gantry with no T=0 row, or with no rows at all, gets its start position and an
				// empty crane, so after this loop every gantry has a first state at time zero for
				// the speed check to pair against.
				if (!this.gantryStates[g.getId()].containsKey(0.0)) {
					GantryState gs = new GantryState(g, 0, g.getStartX(), g.getStartY(), null);
					this.gantryStates[g.getId()].put(0.0, gs);
				}
			}
		} catch (Exception e) {
			// Logs and rethrows, so parse failures such as a short line or a non-numeric field
			// still reach the caller.
			logger.log(Level.SEVERE, "An exception was thrown", e);
			throw e;
		}
	}
	
	/**
	 * Returns false at the first stage that finds a violation; the range and speed stages log
	 * every violation they find, while the safety and sequencing stages stop at the first.
	 * recordFullHistory makes the sequencing replay store the hall state after each operation.
	 */
	public boolean isValid(boolean recordFullHistory) {
		
		boolean valid = true;
		
		logger.info("Starting validation");
		
		logger.info("Validating gantry ranges");
		
		// Verify gantry ranges
		for (Gantry g : problem.getGantries()) {
			TreeMap<Double, GantryState> states = gantryStates[g.getId()];
			
			Iterator<Entry<Double, GantryState>> it = states.entrySet().iterator();
			
			while (it.hasNext()) {
				Entry<Double, GantryState> current = it.next();
				GantryState gs = current.getValue();
				
				if (gs.getXPos() < g.getXMin() || gs.getXPos() > g.getXMax()) {
					logger.severe(String.format("T=%.2f: Gantry position x=%d outside of valid range x=[%d,%d]", current.getKey(), gs.getXPos(), g.getXMin(), g.getXMax()));		
					valid = false;
				}
			}
		}
		
		if (!valid) {
			return valid;
		}
		
		logger.info("Validating gantry speed constraint and pickup/place timing");
		
		// Verify gantry speed and pickup/place timings and fill in gantryOperations
		for (Gantry g : problem.getGantries()) {
			
			// Cleared so that calling isValid again rebuilds the operations instead of appending
			// duplicates.
			gantryOperations[g.getId()].clear();
			
			TreeMap<Double, GantryState> states = gantryStates[g.getId()];
			
			Iterator<Entry<Double, GantryState>> it = states.entrySet().iterator();
			// Starts the pairwise walk at the earliest state; each later state forms one operation
			// with its predecessor.
			Entry<Double, GantryState> last = it.next();
			
			while (it.hasNext()) {
				Entry<Double, GantryState> current = it.next();
				
				double diffT = current.getKey() - last.getKey();
				double diffX = Math.abs(current.getValue().getXPos()-last.getValue().getXPos());
				double diffY = Math.abs(current.getValue().getYPos()-last.getValue().getYPos());
				
				// The carried item differs between the two states, so the crane gained, lost or
				// swapped an item in this interval, which must then last at least the pickup/place
				// duration.
				boolean isPickupOrPlace = (current.getValue().getItemInCrane() != last.getValue().getItemInCrane());
				
				if (isPickupOrPlace && diffT < problem.getPickupPlaceDuration()) {
					logger.severe(String.format("Pickup/place duration too short between states %s and %s. Diff. T= %f", last.getValue(), current.getValue(), diffT));
					valid = false;
				}
				
				// Map keys are distinct times, so diffT is positive; for example, 30 units of x in
				// 10 time units gives speed 3, which fails against an x speed limit of 2.
				double xspeed = (diffX / diffT);
				double yspeed = (diffY /diffT);
				
				if (xspeed > g.getXSpeed()) {
					logger.severe(String.format("X speed exceeded between states %s and %s. Speed= %f", last.getValue(), current.getValue(), xspeed));
					valid = false;
				}
				
				if (yspeed > g.getYSpeed()) {
					logger.severe(String.format("Y speed exceeded between states %s and %s. Speed= %f", last.getValue(), current.getValue(), yspeed));
					valid = false;
				}
				
				gantryOperations[g.getId()].add(new GantryOperation(last.getValue(), current.getValue()));
				
				last = current;
			}
		}
		
		if (!valid) {
			return valid;
		}
				
		// Merges all gantries into time-keyed multimaps so several gantries may share a timestamp;
		// operations are keyed by their start time.
		TreeMultimap<Double, GantryState> overallGantryStates = TreeMultimap.create();
		TreeMultimap<Double, GantryOperation> overallGantryOperations = TreeMultimap.create();
		
		// Fill overallGantryStates and overallGantryOperations
		Arrays.stream(gantryStates).flatMap(tm -> tm.entrySet().stream()).forEach(e -> overallGantryStates.put(e.getKey(), e.getValue()));
		Arrays.stream(gantryOperations).flatMap(list -> list.stream()).forEach(go -> overallGantryOperations.put(go.getStartState().getT(), go));
		
		if (problem.getGantries().size() > 1) {
			logger.info("Validating multiple gantries safety distance constraints");

			// Verify gantry safety distances
			@SuppressWarnings("unchecked")
			TreeMap<Double, Double>[] gantryX = new TreeMap[problem.getGantries().size()];
			
			// Gather X positions of all gantries as function of T
			for (int gid = 0; gid < problem.getGantries().size(); gid++) {
				gantryX[gid] = new TreeMap<>();
			}
						
			// Records each gantry's x position only at that gantry's own state times.
			overallGantryStates.entries().stream().forEach(e -> {
				GantryState gs1 = e.getValue();				
				gantryX[gs1.getGantry().getId()].put(e.getKey(), (double)gs1.getXPos());
			});		
			
			// Interpolate and check distances
			for (double t : overallGantryStates.keySet()) {				
				// Only neighbouring ids are compared, and the higher id must stay at least the
				// safety distance to the right: x2 - x1 below that distance fails.
				for (int gid = 0; gid < problem.getGantries().size()-1; gid++) {
					
					int gid2 = gid+1;
					
					Entry<Double, Double> x11 = gantryX[gid].floorEntry(t);
					Entry<Double, Double> x12 = gantryX[gid].ceilingEntry(t);					
					if (x12 == null) x12 = gantryX[gid].floorEntry(t);
					
					double x1;
					if (x12.getKey() == x11.getKey()) {
						x1 = x11.getValue();
					} else {
						x1 = x11.getValue() + (x12.getValue()-x11.getValue())/(x12.getKey()-x11.getKey())*(t-x11.getKey());	
					}
					
					Entry<Double, Double> x21 = gantryX[gid2].floorEntry(t);
					Entry<Double, Double> x22 = gantryX[gid2].ceilingEntry(t);
					if (x22 == null) x22 = gantryX[gid2].floorEntry(t);
					
					double x2;
					if (x22.getKey() == x21.getKey()) {
						x2 = x21.getValue();
					} else {
						x2 = x21.getValue() + (x22.getValue()-x21.getValue())/(x22.getKey()-x21.getKey())*(t-x21.getKey());
					}
					
					// An interpolated position out of range fails without a log message and ends
					// the scan.
					if (x1 < problem.getGantries().get(gid).getXMin() || problem.getGantries().get(gid).getXMax() < x1) {
						valid = false;
						break;
					}
					
					if (x2 < problem.getGantries().get(gid2).getXMin() || problem.getGantries().get(gid2).getXMax() < x2) {
						valid = false;
						break;
					}
					
					if (x2 - x1 < problem.getSafetyDistance()) {
						logger.severe(String.format("T=%.2f: Gantries %d and %d violate satefty distance. x%d=%f x%d=%f (x%d - x%d < %d)", t, gid, gid2, gid, x1, gid2, x2, gid2, gid, problem.getSafetyDistance()));
						valid = false;
						break;
					}
				}
				
				if (!valid) {
					break;
				}
			}

			if (!valid) {
				return valid;
			}
		}
		
		logger.info("Validating sequencing logic");
		
		// The replay starts from the initial hall built from the problem, and each pickup or place
		// yields the next state.
		HallState currentState = hallStates.firstEntry().getValue();
		
		// Walks operations in start-time order across all gantries.
		for (Entry<Double, GantryOperation> entry: overallGantryOperations.entries()) {
			GantryOperation go = entry.getValue();
			GantryOperation.GantryOperationType type = go.determineType();
			
			if (type == GantryOperation.GantryOperationType.PICKUP) {
				// Looks up the slot at the start x and end y; a pickup is accepted only if that
				// slot holds exactly the item the crane carries afterwards.
				Slot slot = currentState.determineFirstSlot(go.getStartState().getXPos(), go.getEndState().getYPos(), true);

				logger.fine(String.format("T=%.2f: Picking up item %s at (%d,%d)", go.getStartState().getT(), go.getEndState().getItemInCrane().getId(), go.getStartState().getXPos(), go.getStartState().getYPos()));
				
				if (slot == null || go.getEndState().getItemInCrane() != currentState.getItem(slot)) {
					logger.severe(String.format("Picking up item %d at (%d,%d) which isn't there. Real item: %s", go.getEndState().getItemInCrane().getId(), go.getEndState().getXPos(), go.getEndState().getYPos(), (currentState.getItem(slot) == null ? null : currentState.getItem(slot).getId())));
					valid = false;
				}
				
				if (!valid) {
					return valid;
				}
				
				currentState = currentState.takeItem(slot);
			}
			else if (type == GantryOperation.GantryOperationType.PLACE) {
				// A place needs a slot at that position that is currently empty; the item placed
				// is the one carried before the operation.
				Slot slot = currentState.determineFirstSlot(go.getStartState().getXPos(), go.getEndState().getYPos(), false);
				
				logger.fine(String.format("T=%.2f: Placing item %s at (%d,%d)", go.getStartState().getT(), go.getStartState().getItemInCrane().getId(), go.getStartState().getXPos(), go.getStartState().getYPos()));

				if (slot == null || currentState.hasItem(slot)) {
					logger.severe(String.format("Placing item %d at (%d,%d), which is occupied.", go.getStartState().getItemInCrane().getId(), go.getStartState().getXPos(), go.getStartState().getYPos()));
					valid = false;
				}
				
				if (!valid) {
					return valid;
				}
								
				currentState = currentState.putItem(slot, go.getStartState().getItemInCrane());									
			}
			else if (type == GantryOperation.GantryOperationType.MOVEMENT) {
				GantryState a = go.getStartState();
				GantryState b = go.getEndState();
				
				logger.fine(String.format("T=%.2f: Moving gantry %d from (%d,%d) to (%d,%d)", go.getStartState().getT(), a.getGantry().getId(), a.getXPos(), a.getYPos(), b.getXPos(), b.getYPos()));
				
				// A movement that changes the carried item is logged but does not affect the
				// result.
				if (!Objects.equals(a.getItemInCrane(), b.getItemInCrane())) {
					// TODO: This error is not cause to invalidate the solution
					logger.severe(String.format("Item in crane at start of movement (item = %s) and at end of movement is not identical (item = %s)", a.getItemInCrane(), b.getItemInCrane()));
				}
			}

			// A null from takeItem or putItem marks an operation the hall state could not apply.
			if (currentState == null) {
				logger.severe("Cannot perform pickup/place");
				valid = false;
			}
			
			// Keyed by end time, so when two operations end at the same moment only the state
			// after the later one in iteration order is kept.
			if (recordFullHistory) {
				this.hallStates.put(go.getEndState().getT(), currentState);
			}
			
			if (!valid) {
				return valid;
			}
		}
				
		// The latest state time across all gantries is reported as the schedule's total duration.
		logger.info(String.format("Total duration of movements: %f", overallGantryStates.keySet().last()));	
		
		// After the replay, any job still pending in the final hall state makes the solution
		// invalid.
		if (!currentState.getInputJobs().isEmpty()) {
			logger.severe(String.format("Input job sequence has not been completely handled. Remaining items: %s", currentState.getInputJobs().stream().map(j -> j.getItem().getId()).collect(Collectors.toList())));
			valid = false;
		}
		
		if (!currentState.getOutputJobs().isEmpty()) {
			logger.severe(String.format("Output job sequence has not been completely handled. Remaining items: %s", currentState.getOutputJobs().stream().map(j -> j.getItem().getId()).collect(Collectors.toList())));
			valid = false;
		}
		
		return valid;
	}
	
	public TreeMap<Double, GantryState>[] getGantryStates() {
		return this.gantryStates;
	}
	
	public List<GantryOperation>[] getGantryOperations() {
		return this.gantryOperations;
	}
	
	public TreeMap<Double, HallState> getHallStates() {
		return this.hallStates;
	}
	
	/**
	 * First argument: problem file
	 * Second argument: solution file
	 */
	public static void main(String[] args) throws Exception {
		
		// Logging configuration is loaded from a classpath resource before the arguments are
		// checked.
		LogManager.getLogManager().readConfiguration(Solution.class.getResourceAsStream("/logging.properties"));
		
		if (args.length < 2 || args.length > 3) {
			System.out.println("Expected arguments: [-debug] path-to-problem-file  path-to-solution-file");
			System.exit(-1);
		}
		
		Logger.getLogger("").setLevel(Level.INFO);
		
		// With three arguments, the first switches on FINE logging only when it is -debug, and it
		// is dropped either way, so args[0] and args[1] become the two file paths.
		if (args.length == 3) {			
			if ("-debug".equals(args[0])) {
				Logger.getLogger("").setLevel(Level.FINE);	
			}
			
			args = new String[] { args[1], args[2]};
		}
				
		Problem problem = Problem.fromJson(new File(args[0]));
		Solution solution = new Solution(problem);
		solution.loadFromCSV(new File(args[1]));
		
		// Validation runs without recording hall history; the result is only logged, not turned
		// into an exit code.
		boolean valid = solution.isValid(false);
		
		if (valid) {
			logger.info("Solution is valid.");
		} else {
			logger.severe("Solution is invalid!");
		}
	}
}
