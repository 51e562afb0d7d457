/*
 * Flattens GeoJSON geometries into plain lists of their coordinate points, in source order. Each
 * public method creates a new list and passes it to a private helper, which appends to that list
 * and returns it.
 */
package app.geometry;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;

import java.util.ArrayList;
import java.util.List;

public final class GeometryPoints {

    public static List<Point> lineStringPoints(LineString lineString) {
        return addLineString(new ArrayList<>(), lineString);
    }

    public static List<Point> multiLineStringPoints(MultiLineString multiLineString) {
        return addMultiLineString(new ArrayList<>(), multiLineString);
    }

    public static List<Point> multiPointPoints(MultiPoint multiPoint) {
        return addMultiPoint(new ArrayList<>(), multiPoint);
    }

    /**
     * For a multipolygon or a polygon, skipEdges true drops the last point of every ring; for a
     * ring of five points, only the first four are kept.
     */
    public static List<Point> multiPolygonPoints(MultiPolygon multiPolygon, boolean skipEdges) {
        return addMultiPolygon(new ArrayList<>(), multiPolygon, skipEdges);
    }

    public static List<Point> singlePointList(Point point) {
        return addPoint(new ArrayList<>(), point);
    }

    public static List<Point> polygonPoints(Polygon polygon, boolean skipEdge) {
        return addPolygon(new ArrayList<>(), polygon, skipEdge);
    }

    private static List<Point> addLineString(List<Point> points, LineString lineString) {
        points.addAll(lineString.coordinates());
        return points;
    }

    /**
     * Appends each line's points in turn, so consecutive lines stay in order within the one list.
     */
    private static List<Point> addMultiLineString(List<Point> points, MultiLineString multiLineString) {
        for (int i = 0; i < multiLineString.coordinates().size(); i++)
            points.addAll(multiLineString.coordinates().get(i));

        return points;
    }

    private static List<Point> addMultiPoint(List<Point> points, MultiPoint multiPoint) {
        points.addAll(multiPoint.coordinates());
        return points;
    }

    /**
     * Walks polygons, then rings (outer and inner alike), then points. For an empty ring with
     * skipEdges true the bound is -1, so the inner loop simply does not run.
     */
    private static List<Point> addMultiPolygon(List<Point> points, MultiPolygon multiPolygon, boolean skipEdges) {
        for (int i = 0; i < multiPolygon.coordinates().size(); i++)
            for (int j = 0; j < multiPolygon.coordinates().get(i).size(); j++)
                for (int k = 0; k < multiPolygon.coordinates().get(i).get(j).size() - (skipEdges ? 1 : 0); k++)
                    points.add(multiPolygon.coordinates().get(i).get(j).get(k));


        return points;
    }

    private static List<Point> addPoint(List<Point> points, Point point) {
        points.add(point);
        return points;
    }

    /**
     * Same ring walk as addMultiPolygon, for a single polygon; every ring is included, not only
     * the first.
     */
    private static List<Point> addPolygon(List<Point> points, Polygon polygon, boolean skipEdge) {
        for (int i = 0; i < polygon.coordinates().size(); i++)
            for (int j = 0; j < polygon.coordinates().get(i).size() - (skipEdge ? 1 : 0); j++)
                points.add(polygon.coordinates().get(i).get(j));

        return points;
    }
}
