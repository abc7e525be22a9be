/*
 * Tags a GeoInfo with an OrderPointTypes value; strVal gives the type name, followed by the
 * GeoInfo's strVal when one is set.
 */
package ua.com.telbetia.boosik.models;

import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;

public class OrderPoint {
    private GeoInfo geoInfo;
    private OrderPointTypes pointType;

    public OrderPoint(GeoInfo geoInfo, OrderPointTypes pointType) {
        this.geoInfo = geoInfo;
        this.pointType = pointType;
    }

    public GeoInfo getGeoInfo() {
        return geoInfo;
    }

    public OrderPointTypes getPointType() {
        return pointType;
    }

    public String strVal() {
        // pointType is dereferenced on both branches, so it must not be null.
        if (geoInfo != null) return pointType.name() + " " + geoInfo.strVal();
        else return pointType.name();
    }
}
