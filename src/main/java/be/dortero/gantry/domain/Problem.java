/*
 * Loads a problem from a JSON file: fromJson reads the whole file into one string, and the private
 * constructor parses it in a fixed order, first the two scalars, then items, slots and gantries,
 * and last the input and output job sequences. That order is needed because a slot names its start
 * item, and a job its item and slot, by index into lists that must already be filled. Once built,
 * the getters return the lists themselves.
 */
package be.dortero.gantry.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A hall problem: its items, slots, gantries and job sequences. Ids are positions in their lists.
 */
public class Problem {
	
	private final int safetyDistance;
	private final double pickupPlaceDuration;
	private final List<Item> items = new ArrayList<>();
	private final List<Slot> slots = new ArrayList<>();
	private final List<Gantry> gantries = new ArrayList<>();
	private final List<Job> inputJobSequence;
	private final List<Job> outputJobSequence;
	
	private Problem(JSONObject json) {
		this.safetyDistance = json.getInt("safetyDistance");
		this.pickupPlaceDuration = json.getDouble("pickupPlaceDuration");
		
		JSONArray itemArray = json.getJSONArray("items");
		for (int i = 0; i < itemArray.length(); i++) {
			// The id read here is kept on the item, but every later itemId is a position in this
			// list: itemId 1 picks the second item read, whatever id that item holds.
			items.add(new Item(itemArray.getJSONObject(i).getInt("id")));
		}
		
		JSONArray slotArray = json.getJSONArray("slots");
		for (int i = 0; i < slotArray.length(); i++) {
			JSONObject s = slotArray.getJSONObject(i);
			// A slot with no itemId starts empty; an itemId past the end of items throws
			// IndexOutOfBoundsException.
			Item item = s.has("itemId")? items.get(s.getInt("itemId")) : null;
			// valueOf throws IllegalArgumentException unless type is exactly INPUT, OUTPUT or
			// STORAGE.
			slots.add(new Slot(s.getInt("x"), s.getInt("y"), s.getInt("z"), Slot.SlotType.valueOf(s.getString("type")), item));
		}
		
		JSONArray gantryArray = json.getJSONArray("gantries");
		for (int i = 0; i < gantryArray.length(); i++) {
			JSONObject g = gantryArray.getJSONObject(i);
			gantries.add(new Gantry(g.getInt("id"), g.getInt("xMin"), g.getInt("xMax"), g.getInt("startX"), g.getInt("startY"), g.getDouble("xSpeed"), g.getDouble("ySpeed")));
		}
		
		// Read last because readJobs looks up both items and slots by index.
		this.inputJobSequence = readJobs(json.getJSONArray("inputSequence"));
		this.outputJobSequence = readJobs(json.getJSONArray("outputSequence"));
	}
	
	private List<Job> readJobs(JSONArray array) {
		List<Job> jobs = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject j = array.getJSONObject(i);
			jobs.add(new Job(items.get(j.getInt("itemId")), slots.get(j.getInt("slotId"))));
		}
		return jobs;
	}
	
	public static Problem fromJson(File file) throws IOException {
		return new Problem(new JSONObject(Files.readString(file.toPath())));
	}
	
	public int getSafetyDistance() {
		return safetyDistance;
	}
	
	public double getPickupPlaceDuration() {
		return pickupPlaceDuration;
	}
	
	public List<Item> getItems() {
		return items;
	}
	
	public List<Slot> getSlots() {
		return slots;
	}
	
	public List<Gantry> getGantries() {
		return gantries;
	}
	
	public List<Job> getInputJobSequence() {
		return inputJobSequence;
	}
	
	public List<Job> getOutputJobSequence() {
		return outputJobSequence;
	}
}
