/*
 * Builds an operator-and-arguments tree through static factories, which evaluate walks recursively
 * for one feature and zoom level. Gson property values come back as Boolean, Double or String, and
 * numbers are compared by value.
 */
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

/**
 * Stand-in for the Mapbox Maps SDK's Expression (the SDK is not served by any package registry):
 * a style expression tree with the operators the app uses, which the stand-in map evaluates
 * against a feature at a zoom level (layer filters).
 */
public class Expression {

    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /** The value of a feature property. */
    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression literal(String value) {
        return new Expression("literal", value);
    }

    public static Expression literal(boolean value) {
        return new Expression("literal", value);
    }

    public static Expression eq(Expression left, Expression right) {
        return new Expression("==", left, right);
    }

    /** True when at least one of the expressions is true. */
    public static Expression any(Expression... inputs) {
        return new Expression("any", (Object[]) inputs);
    }

    /** The current zoom level of the map. */
    public static Expression zoom() {
        return new Expression("zoom");
    }

    /**
     * The output of the last stop whose input is not above the input value, or the default output
     * below the first stop. Stops must be in ascending order of input.
     */
    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        Object[] arguments = new Object[2 + stops.length];
        arguments[0] = input;
        arguments[1] = defaultOutput;
        System.arraycopy(stops, 0, arguments, 2, stops.length);
        return new Expression("step", arguments);
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    /**
     * Evaluates the expression for one feature at a zoom level: a String, Number or Boolean, or
     * null for a missing property.
     */
    public Object evaluate(Feature feature, double zoom) {
        switch (operator) {
            case "get":
                JsonElement property = feature.getProperty((String) arguments[0]);
                return property == null || property.isJsonNull() ? null : unwrap(property.getAsJsonPrimitive());
            case "literal":
                return arguments[0];
            case "zoom":
                return zoom;
            case "==":
                return same(((Expression) arguments[0]).evaluate(feature, zoom),
                        ((Expression) arguments[1]).evaluate(feature, zoom));
            case "any":
                for (Object input : arguments) {
                    if (Boolean.TRUE.equals(((Expression) input).evaluate(feature, zoom))) {
                        return true;
                    }
                }
                return false;
            case "step":
                double value = ((Number) ((Expression) arguments[0]).evaluate(feature, zoom)).doubleValue();
                Object output = ((Expression) arguments[1]).evaluate(feature, zoom);
                for (int i = 2; i < arguments.length; i++) {
                    Stop stop = (Stop) arguments[i];
                    if (((Number) stop.input).doubleValue() > value) {
                        break;
                    }
                    output = stop.output;
                }
                return output;
            default:
                throw new IllegalStateException("Unknown expression operator " + operator);
        }
    }

    private static Object unwrap(JsonPrimitive primitive) {
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsDouble();
        }
        return primitive.getAsString();
    }

    /** Numbers are equal by value, whatever their boxed type. */
    private static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        return left == null ? right == null : left.equals(right);
    }

    /**
     * One input/output pair of a step expression.
     */
    public static class Stop {

        private final Object input;
        private final Object output;

        public Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
