/*
 * Message carrying a list of names and a list of values; the getters return the held lists
 * themselves, not copies.
 */
package app.fridge.model;

import app.message.Message;
import value.Value;

import java.util.List;

public class ValueCatalog implements Message {

	private List<String> names;
	private List<Value<?>> values;

	public List<String> getNames() {
		return names;
	}

	public List<Value<?>> getValues() {
		return values;
	}
}
