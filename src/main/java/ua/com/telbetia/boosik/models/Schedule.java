/*
 * Mutable settings for a courier's working schedule: chosen calendar days, start and finish times,
 * route points, route type and radius, and a set of localities with a completion flag. Getters
 * hand out the stored collections themselves, so callers edit the schedule by changing them.
 */
package ua.com.telbetia.boosik.models;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ua.com.telbetia.boosik.adapters.CourierRouteAdapter;
import ua.com.telbetia.boosik.models.pojo.HourTime;
import ua.com.telbetia.boosik.models.pojo.MassSearchSimpleResult;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

public class Schedule {

    /**
     * days, start and finish stay null until set; the two collections below start empty instead.
     */
    private List<CalendarDay> days;
    private HourTime start;
    private HourTime finish;
    private List<CourierRouteAdapter.RouteItem> mainRouteGeo = new ArrayList<>();
    /**
     * A HashSet, so duplicates are dropped only as far as the Result type's equals and hashCode
     * treat them as equal.
     */
    private Set<MassSearchSimpleResult.Result> localitiesIdSet = new HashSet<>();
    private RouteTypes routeType = RouteTypes.local;
    /**
     * Defaults to 4000, alongside a local route type, until the setters replace them.
     */
    private int routeRadius = 4000;
    /**
     * Starts false and changes only through setCompletedLocalitiesCount; nothing here ties it to
     * the size of localitiesIdSet.
     */
    private boolean isCompletedLocalitiesCount = false;

    public List<CalendarDay> getDays() {
        return days;
    }

    public void setDays(List<CalendarDay> days) {
        this.days = days;
    }

    public HourTime getStart() {
        return start;
    }

    public void setStart(HourTime start) {
        this.start = start;
    }

    public HourTime getFinish() {
        return finish;
    }

    public void setFinish(HourTime finish) {
        this.finish = finish;
    }

    public List<CourierRouteAdapter.RouteItem> getMainRouteGeo() {
        return mainRouteGeo;
    }

    public void setMainRouteGeo(List<CourierRouteAdapter.RouteItem> mainRouteGeo) {
        this.mainRouteGeo = mainRouteGeo;
    }

    public RouteTypes getRouteType() {
        return routeType;
    }

    public void setRouteType(RouteTypes routeType) {
        this.routeType = routeType;
    }

    public int getRouteRadius() {
        return routeRadius;
    }

    public void setRouteRadius(int routeRadius) {
        this.routeRadius = routeRadius;
    }

    public Set<MassSearchSimpleResult.Result> getLocalitiesIdSet() {
        return localitiesIdSet;
    }

    public void setLocalitiesIdSet(Set<MassSearchSimpleResult.Result> localitiesIdSet) {
        this.localitiesIdSet = localitiesIdSet;
    }

    public boolean isCompletedLocalitiesCount() {
        return isCompletedLocalitiesCount;
    }

    public void setCompletedLocalitiesCount(boolean completedLocalitiesCount) {
        isCompletedLocalitiesCount = completedLocalitiesCount;
    }
}
