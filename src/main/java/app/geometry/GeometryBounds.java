/*
 * Computes the bounding box of a GeoJSON geometry as a four-element array: minimum longitude,
 * minimum latitude, maximum longitude, maximum latitude. Each geometry type is flattened into a
 * point list by GeometryPoints and reduced by boundsOf. A geometry collection is handled
 * recursively: each nested box is turned into its four corner points, and those corners are
 * bounded.
 */
package app.geometry;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;

import java.util.ArrayList;
import java.util.List;

public final class GeometryBounds {

    public static double[] computeBounds(Geometry geometry) {
        if (geometry instanceof Point)              return pointBounds((Point) geometry);
        if (geometry instanceof MultiPoint)         return multiPointBounds((MultiPoint) geometry);
        if (geometry instanceof LineString)         return lineStringBounds((LineString) geometry);
        if (geometry instanceof MultiLineString)    return multiLineStringBounds((MultiLineString) geometry);
        if (geometry instanceof Polygon)            return polygonBounds((Polygon) geometry);
        if (geometry instanceof MultiPolygon)       return multiPolygonBounds((MultiPolygon) geometry);
        // Nested geometries with no points return min greater than max and are skipped, so they do
        // not widen the box. For example, nested boxes [0, 0, 1, 1] and [2, -1, 3, 0] give corners
        // whose bounds are [0, -1, 3, 1].
        if (geometry instanceof GeometryCollection) {
            List<Point> points = new ArrayList<>();
            for (Geometry nestedGeometry : ((GeometryCollection) geometry).geometries()) {
                double[] bounds = computeBounds(nestedGeometry);
                if (bounds[0] > bounds[2])
                    continue;
                points.add(Point.fromLngLat(bounds[0], bounds[1]));
                points.add(Point.fromLngLat(bounds[2], bounds[1]));
                points.add(Point.fromLngLat(bounds[2], bounds[3]));
                points.add(Point.fromLngLat(bounds[0], bounds[3]));
            }
            return multiPointBounds(MultiPoint.fromLngLats(points));
        }

        // Reached for any other Geometry subclass. A null geometry fails every instanceof test and
        // throws NullPointerException here.
        throw new RuntimeException("Unknown geometry class: " + geometry.getClass());
    }

    public static double[] lineStringBounds(LineString lineString) {
        return boundsOf(GeometryPoints.lineStringPoints(lineString));
    }

    public static double[] multiLineStringBounds(MultiLineString multiLineString) {
        return boundsOf(GeometryPoints.multiLineStringPoints(multiLineString));
    }

    public static double[] multiPointBounds(MultiPoint multiPoint) {
        return boundsOf(GeometryPoints.multiPointPoints(multiPoint));
    }

    public static double[] multiPolygonBounds(MultiPolygon multiPolygon) {
        return boundsOf(GeometryPoints.multiPolygonPoints(multiPolygon, false));
    }

    public static double[] pointBounds(Point point) {
        return boundsOf(GeometryPoints.singlePointList(point));
    }

    /**
     * Passes false so every ring point, including the last, is bounded.
     */
    public static double[] polygonBounds(Polygon polygon) {
        return boundsOf(GeometryPoints.polygonPoints(polygon, false));
    }

    /**
     * Starts from an inverted infinite box so the first point sets all four sides. An empty list
     * returns [+inf, +inf, -inf, -inf], which a caller detects because the minimum longitude
     * exceeds the maximum.
     */
    private static double[] boundsOf(List<Point> points) {
        double[] bounds = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };

        for (Point point : points) {
            if (bounds[0] > point.longitude())
                bounds[0] = point.longitude();

            if (bounds[1] > point.latitude())
                bounds[1] = point.latitude();

            if (bounds[2] < point.longitude())
                bounds[2] = point.longitude();

            if (bounds[3] < point.latitude())
                bounds[3] = point.latitude();
        }

        return bounds;
    }
}
