package codec;

public class GeoDistance {
    /**
     * Spherical law of cosines with a 6371 km radius; dLat and dLon hold the first point's
     * coordinates in radians.
     */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371.0; //Radius of the earth in km
        double dLat = Math.toRadians(lat1);
        double dLon = Math.toRadians(lon1);
        double a =
                Math.sin(dLat)
                        * Math.sin(Math.toRadians(lat2))
                        + Math.cos(dLat)
                        * Math.cos(Math.toRadians(lat2))
                        * Math.cos(dLon - Math.toRadians(lon2));
        double c = Math.acos(Math.min(1.0, a)); //Distance in rad
        return R * c; //Distance in km
    }
}
