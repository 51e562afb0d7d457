/*
 * Sparse row of float coefficients keyed by variable id, held as a singly linked list spread over
 * three parallel arrays: variableIds, values and nextIndices share a slot index, head is the first
 * slot and -1 ends the list. Nodes stay in ascending id order because each new node is linked
 * after the last node with a smaller id. A new node goes after tail while appending, into a slot
 * freed by remove (marked -1) once the arrays are full, and otherwise into freshly doubled arrays.
 * Inserting raises the variable's usageCount and calls addToRow with the owning cache.
 */
package app.solver;

import java.util.Arrays;

public class LinkedArrayRow implements SolverCache.Row {

    /**
     * Magnitude below which addValue treats an amount, or a resulting coefficient, as zero.
     */
    private static float EPSILON = 0.001f;

    /**
     * Number of linked nodes; every walk is also bounded by this many steps.
     */
    int size = 0;

    private int capacity = 8;
    private SolverVariable lastVariable = null;
    private int[] variableIds = new int[capacity];
    private int[] nextIndices = new int[capacity];
    private float[] values = new float[capacity];
    /**
     * Slot of the node with the smallest id, or -1 when the row is empty.
     */
    private int head = -1;
    /**
     * While appending, the highest slot handed out; once full, the slot most recently freed by
     * remove, which the next insertion tries first.
     */
    private int tail = -1;
    /**
     * Set when size or tail reaches the array length; switches slot choice from appending to
     * reusing freed slots.
     */
    private boolean full = false;

    private final SolverCache cache;
    protected final VariableStore store;

    LinkedArrayRow(SolverCache cache, VariableStore store) {
        this.cache = cache;
        this.store = store;
    }

    @Override
    public boolean contains(SolverVariable variable) {
        if (head == -1)
            return false;
        int current = head;

        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id)
                return true;
            current = nextIndices[current];
        }
        return false;
    }

    @Override
    public final float getVariableValue(SolverVariable variable) {
        int current = head;

        // Absent variables read as 0, matching add, which never stores a zero coefficient.
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                return values[current];
            }
            current = nextIndices[current];
        }

        return 0;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public final void clear() {
        // Detaches each listed variable from the cache before the reset; the arrays keep their
        // contents and appending restarts at slot 0.
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            SolverVariable v = store.variables[variableIds[current]];

            if (v != null) {
                v.removeFromRow(cache);
            }

            current = nextIndices[current];
        }
        head = tail = -1;
        full = false;
        size = 0;
    }

    @Override
    public final void add(SolverVariable variable, float value) {

        // Setting a zero coefficient removes the entry and also detaches the variable from the
        // cache.
        if (value == 0.0f) {
            remove(variable, true);
            return;
        }

        int current;

        // Empty row: the node goes into slot 0 and is both head and the only node.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageCount++;
            variable.addToRow(cache);
            size++;

            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }

            return;
        }

        current = head;
        int previous = -1;

        // An existing id only has its value replaced, with no usage change; otherwise previous
        // ends as the last node with a smaller id, the insertion point that keeps ids ascending.
        for (int i = 0; current != -1 && i < size; i++) {
            int idx = variableIds[current];
            if (idx == variable.id) {
                values[current] = value;
                return;
            }

            if (idx < variable.id) {
                previous = current;
            }

            current = nextIndices[current];
        }

        // Slot choice: the one after tail while appending; when full, the freed slot kept in tail
        // if it still holds -1, else fall through to the search or growth below. E.g. with 8 slots
        // in use and slot 3 removed, tail is 3 and the new node reuses slot 3.
        current = tail + 1;
        if (full) {
            if (variableIds[tail] == -1) {
                current = tail;
            } else {
                current = variableIds.length;
            }
        }

        // Fallback scan for any freed slot while fewer nodes than slots exist.
        if (current >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    current = i;
                    break;
                }
            }
        }

        // No free slot: capacity doubles, e.g. 8 to 16, the node goes into slot 8, and tail is set
        // to 7 so the increment below moves it to 8.
        if (current >= variableIds.length) {
            current = variableIds.length;
            capacity *= 2;
            full = false;
            tail = current - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[current] = variable.id;
        values[current] = value;

        // Link after previous, or in front of head when no smaller id is present.
        if (previous != -1) {
            nextIndices[current] = nextIndices[previous];
            nextIndices[previous] = current;
        } else {
            nextIndices[current] = head;
            head = current;
        }

        variable.usageCount++;
        variable.addToRow(cache);
        size++;

        if (!full) {
            tail++;
        }

        if (size >= variableIds.length) {
            full = true;
        }

        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public SolverVariable getVariable(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index) {
                return store.variables[variableIds[current]];
            }
            current = nextIndices[current];
        }
        return null;
    }

    @Override
    public float updateFromRow(SolverCache definition, boolean removeDeps) {
        float value = getVariableValue(definition.variable);
        remove(definition.variable, removeDeps);

        SolverCache.Row row = definition.row;
        for (int i = 0, n = row.size(); i < n; i++) {
            SolverVariable v = row.getVariable(i);
            float amount = row.getVariableValue(v) * value;
            addValue(v, amount, removeDeps);
        }
        return value;
    }

    /**
     * Unlinks the node, marks its slot -1 and returns its coefficient, or 0 when the variable is
     * absent; when full, tail points at the freed slot so the next insertion reuses it.
     */
    @Override
    public final float remove(SolverVariable variable, boolean removeFromDefinition) {
        if (lastVariable == variable) {
            lastVariable = null;
        }
        if (head == -1)
            return 0;

        int current = head;
        int previous = -1;

        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }

                if (removeFromDefinition) {
                    variable.removeFromRow(cache);
                }
                // usageCount drops even when the cache link is kept.
                variable.usageCount--;

                size--;
                variableIds[current] = -1;

                if (full)
                    tail = current;

                return values[current];
            }
            previous = current;
            current = nextIndices[current];
        }

        return 0;
    }

    @Override
    public void invert() {

        // Negates every coefficient in place, e.g. 2·x − y becomes −2·x + y.
        int current = head;

        for (int i = 0; current != -1 && i < size; i++) {
            values[current] *= -1f;
            current = nextIndices[current];
        }
    }

    @Override
    public float getValueAt(int index) {
        int current = head;

        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index)
                return values[current];
            current = nextIndices[current];
        }

        return 0f;
    }

    @Override
    public void addValue(SolverVariable variable, float value, boolean removeDeps) {
        // Amounts within ±EPSILON are ignored, so tiny products never create entries.
        if (value > -EPSILON && value < EPSILON) {
            return;
        }

        int current;

        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageCount++;
            variable.addToRow(cache);
            size++;

            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }

            return;
        }

        current = head;
        int previous = -1;

        for (int i = 0; current != -1 && i < size; i++) {
            int idx = variableIds[current];
            if (idx == variable.id) {

                // Accumulates into the existing coefficient; when the sum falls within ±EPSILON
                // the node is unlinked and zeroed, e.g. 0.5 plus −0.4996 leaves 0.0004 and the
                // entry is dropped.
                float val = (values[current] += value);
                if (val > -EPSILON && val < EPSILON) {
                    values[current] = 0f;
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[previous] = nextIndices[current];
                    }

                    if (removeDeps) {
                        variable.removeFromRow(cache);
                    }

                    if (full) {
                        tail = current;
                    }

                    variable.usageCount--;

                    size--;
                }

                return;
            }

            if (idx < variable.id) {
                previous = current;
            }

            current = nextIndices[current];
        }

        // Same slot choice, free-slot scan and doubling as in add.
        current = tail + 1;
        if (full) {
            if (variableIds[tail] == -1) {
                current = tail;
            } else {
                current = variableIds.length;
            }
        }

        if (current >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    current = i;
                    break;
                }
            }
        }

        if (current >= variableIds.length) {
            current = variableIds.length;
            capacity *= 2;
            full = false;
            tail = current - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[current] = variable.id;
        values[current] = value;

        if (previous != -1) {
            nextIndices[current] = nextIndices[previous];
            nextIndices[previous] = current;
        } else {
            nextIndices[current] = head;
            head = current;
        }

        variable.usageCount++;
        variable.addToRow(cache);
        size++;

        if (!full) {
            tail++;
        }

        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public void divideBy(float value) {
        int current = head;

        for (int i = 0; current != -1 && i < size; i++) {
            values[current] /= value;
            current = nextIndices[current];
        }
    }

    @Override
    public String toString() {
        String representation = "";

        int current = head;

        for (int i = 0; current != -1 && i < size; i++) {
            representation += " -> ";
            representation += values[current] + " : ";
            representation += store.variables[variableIds[current]];
            current = nextIndices[current];
        }

        return representation;
    }
}
