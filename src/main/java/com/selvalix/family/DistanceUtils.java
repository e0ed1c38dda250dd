/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees, using the haversine formula on a sphere with the Earth's equatorial radius.
 */
package com.selvalix.family;

final class DistanceUtils {
    public static double haversineMeters(
            double lat1, double lon1,
            double lat2, double lon2) {

        final double EARTH_RADIUS_KM = 6378.137;
        final double km2m = 1000;

        double dLat = Math.PI / 180 * (lat2 - lat1);
        double dLon = Math.PI / 180 * (lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.PI / 180 * lat1) * Math.cos(Math.PI / 180 * lat2) *
                        (Math.sin(dLon/2) * Math.sin(dLon/2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        // One degree of latitude along a meridian comes out at about 111,319 meters.
        return EARTH_RADIUS_KM * c * km2m;
    }
}
