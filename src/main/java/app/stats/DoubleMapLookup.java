/*
 * Holds three String-to-Double maps and reads a value from one of them, returning 0 when the key
 * is absent.
 */
package app.stats;

import java.util.Map;

public class DoubleMapLookup {
	private Map<String, Double> primaryValues;
	private Map<String, Double> tertiaryValues;
	private Map<String, Double> secondaryValues;
	
	/**
	 * Keeps the caller's maps by reference, so later changes to them show up in lookups.
	 */
	public DoubleMapLookup(Map<String, Double> primary, Map<String, Double> secondary, Map<String, Double> tertiary) {
		this.primaryValues = primary;
		this.secondaryValues = secondary;
		this.tertiaryValues = tertiary;
	}
	
	public double getPrimaryValue(String key) {
		if (!this.primaryValues.containsKey(key)) {
			return 0;
		}
		return this.primaryValues.get(key);
	}
	
	public double getTertiaryValue(String key) {
		if (!this.tertiaryValues.containsKey(key)) {
			return 0;
		}
		return this.tertiaryValues.get(key);
	}
	
	public double getSecondaryValue(String key) {
		if (!this.secondaryValues.containsKey(key)) {
			return 0;
		}
		return this.secondaryValues.get(key);
	}
}
