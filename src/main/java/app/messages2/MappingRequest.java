/*
 * A Command typed by SensorStateListResponse that carries two lists of pairs: String names paired
 * with ValueIds, and Value objects paired with Long timestamps.
 */
package app.messages2;

import app.message.Command;

import app.config.ValueConfigs.ValueId;

import java.util.List;

import messages.SensorStateListResponse;

import util.Pair;

import value.Value;

public class MappingRequest extends Command<SensorStateListResponse> {
    /**
     * Each pair holds a String first and a ValueId second.
     */
    private final List<Pair<String, ValueId>> entries;
    /**
     * Each pair holds a Value of any type first and its Long second.
     */
    private final List<Pair<Value<?>, Long>> timestamps;

    /**
     * Both lists are stored by reference, without copying or checks.
     */
    public MappingRequest(List<Pair<String, ValueId>> entries, List<Pair<Value<?>, Long>> timestamps) {
        this.entries = entries;
        this.timestamps = timestamps;
    }

    public List<Pair<String, ValueId>> getEntries() {
        return entries;
    }

    public List<Pair<Value<?>, Long>> getTimestamps() {
        return timestamps;
    }
}
