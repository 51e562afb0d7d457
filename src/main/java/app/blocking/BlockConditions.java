/*
 * Decides whether a value should be blocked by testing device conditions against their current
 * values. DefaultBlockConditions reads four lists in parallel by index, so conditions, types,
 * thresholds and values must line up position by position. It also holds an optional set of
 * blocked values. isBlocked walks the conditions in order and returns false at the first one that
 * is not met.
 */
package app.blocking;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import logging3.Logger2;
import mapping.VirtualDevice;
import value.Value;

public interface BlockConditions {

    List<VirtualDevice> getConditions();
    boolean isBlocked(Value<?> value);


    class DefaultBlockConditions implements BlockConditions {

        private List<VirtualDevice> conditions;
        private List<String> types;
        private List<Double> thresholds;
        private List<Value<?>> values;

        /**
         * When null, every value passes the blocked-set test; otherwise only values in the set can
         * be reported blocked.
         */
        private Set<Value<?>> blockedValues;

        private Logger2 log;

        public DefaultBlockConditions(List<VirtualDevice> conditions, List<String> types,
                                      List<Double> thresholds, List<Value<?>> values,
                                      Set<Value<?>> blockedValues, Logger2 log) {
            this.conditions = conditions;
            this.types = types;
            this.thresholds = thresholds;
            this.values = values;
            this.blockedValues = blockedValues;
            this.log = log;
        }

        @Override
        public List<VirtualDevice> getConditions() {
            return conditions;
        }

        @Override
        public boolean isBlocked(Value<?> value) {

            // Starts true, so with no conditions the loop never runs and any value is reported
            // blocked, whatever blockedValues holds.
            boolean isBlocked = true;
            for(int i = 0; i < conditions.size(); ++i) {
                VirtualDevice condition = conditions.get(i);
                Value activation;
                Value currentValue = condition.getCurrentValue();
                String type = types.get(i);
                // Depends only on value and blockedValues, so it gives the same result on each
                // pass; a failed condition still returns false before this result matters.
                isBlocked &= blockedValues == null || blockedValues.contains(value);

                switch (type) {
                    case "eq":
                        activation = values.get(i);
                        if(activation == null) {
                            throw new RuntimeException("Activation value is null in eq condition evaluator.");
                        }
                        boolean equality = activation.equals(currentValue);
                        log.traceArgs("checking to see if condition <{}, {}> is satisfied for `{}`: " +
                                "{}", condition.getVirtualId(), activation, value, equality);
                        if(!equality) {
                            return false;
                        }

                        log.debug("condition activated for `{}` because `{}` is equal to `{}`",
                                value, condition.getVirtualId(), activation);
                        break;

                    case "lte":
                        Double activationThreshold = thresholds.get(i);
                        if(activationThreshold == null) {
                            throw new RuntimeException(
                                    "Activation threshold is null in lte condition evaluator.");
                        }

                        log.traceArgs("checking if should block setting `{}` to `{}` for " +
                                        "lte threshold `{}` with blocked values `{}`",
                                condition.getVirtualId(), value, activationThreshold, blockedValues);

                        // The negated comparison also fails when asDouble() is NaN. For example, a
                        // threshold of 20.0 is met by a reading of 18.5 but not by 21.0 or by a
                        // null reading.
                        if(currentValue.isNull() ||
                                !(currentValue.asDouble() <= activationThreshold)) {
                            return false;
                        }

                        // Logs only when the blocked-set test passed, though the loop goes on to
                        // the remaining conditions either way.
                        if(isBlocked) {
                            log.debug("will block SET `{}` operation because `{}` is less or equal to `{}`",
                                    value, condition.getVirtualId(), activationThreshold);
                        }

                        break;

                    default:
                        throw new IllegalArgumentException("Invalid block condition type: " + type);
                }

            }

            return isBlocked;
        }
    }
}
