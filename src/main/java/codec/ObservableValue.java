package codec;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import logging3.Logger2;

/**
 * Represents a value that can be changed/set.
 * @param <ValueType> type of the calculated value
 */
public interface ObservableValue<ValueType> {

    /**
     * Sets the value represented by valueId to `value` of type Object
     * @param valueId String representing whatever value is being set
     * @param value Object representing the value to be set, type fungible to the implementor
     */
    public void setValue(String valueId, Object value);

    /**
     * Returns the calculated value from this Observable
     * @return Generic reference to the calculated type
     */
    public ValueType getValue();


    /**
     * An ObservableValue that represents a single reading
     */
    public class SingleReading implements ObservableValue<Double> {
        private String valueId;
        private Double value;

        public SingleReading(String valueId) {
            this.valueId = valueId;
        }

        @Override
        public void setValue(String valueId, Object value) {
            if (!this.valueId.equals(valueId)) {
                throw new IllegalArgumentException("Invalid valueId: " + valueId);
            }

            // A value that is not a Number throws ClassCastException, and null throws on
            // doubleValue.
            this.value = ((Number) value).doubleValue();
        }

        @Override
        public Double getValue() {
            // Null until the first set.
            return this.value;
        }
    }

    /**
     * An ObservableValue that averages several readings
     */
    public class AverageReading implements ObservableValue<Double> {
        /**
         * The ids are fixed at construction, and duplicate ids collapse into one entry. Keys are
         * kept sorted, so a null id throws.
         */
        private Map<String, Number> values = new TreeMap<String, Number>();
        private Logger2 logger;
        private boolean allowMissing = false;

        public AverageReading(Collection<String> valueIds, Logger2 logger, boolean allowMissing) {
            this.logger = logger;
            this.allowMissing = allowMissing;

            for (String valueId : valueIds) {
                // A null entry marks a reading not yet received.
                this.values.put(valueId, null);
            }
        }

        @Override
        public void setValue(String valueId, Object value) {
            if (!values.containsKey(valueId)) {
                throw new IllegalArgumentException("Invalid valueId: " + valueId);
            }

            // Setting null marks the reading missing again.
            values.put(valueId, (Number) value);
            logger.debug("updated <{}, {}>", valueId, value);
        }

        /**
         * With readings a=2, b=4 and c missing, this gives 3.0 when missing values are allowed and
         * null otherwise. If all readings are missing and allowed, 0/0 gives NaN.
         */
        @Override
        public Double getValue() {
            double sum = 0.0d;
            int count = 0;

            for (Number n : values.values()) {
                if (n == null) {
                    if (allowMissing) {
                        continue;
                    }

                    return null;
                }

                ++count;
                sum += n.doubleValue();
            }

            return sum / count;
        }
    }
}
