/*
 * A Command typed by SensorItemsResponse that carries a list of pairs, each a String with a
 * ValueId.
 */
package app.messages2;

import app.message.Command;

import app.config.ValueConfigs.ValueId;

import java.util.List;

import messages.SensorItemsResponse;

import util.Pair;

public class SetMappingRequest extends Command<SensorItemsResponse> {
    /**
     * Assigned only in the constructor; the getter returns the caller's list itself.
     */
    private List<Pair<String, ValueId>> mappings;

    /**
     * The list is not copied or checked, so null or duplicate pairs pass straight through.
     */
    public SetMappingRequest(List<Pair<String, ValueId>> mappings) {
        this.mappings = mappings;
    }

    public List<Pair<String, ValueId>> getMappings() {
        return mappings;
    }
}
