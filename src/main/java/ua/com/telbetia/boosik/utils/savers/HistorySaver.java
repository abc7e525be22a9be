/*
 * Keeps a short list of recently used places in shared preferences under a single key. savePlace
 * appends a place unless one with the same place id is already stored, keeping at most five
 * entries, and getHistoryList reads them back. setContext must be called first because it obtains
 * the storage instance.
 */
package ua.com.telbetia.boosik.utils.savers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;

public class HistorySaver {
    private BoosikSP boosikSP;
    private Context context;

    public void setContext(Context context) {
        this.context = context;
        boosikSP = BoosikSP.getInstance(context);
    }

    public void savePlace(GeoInfo geo) {
        ArrayList<Object> newHistory = new ArrayList<>();
        boolean isUnique = true;
        try {
            newHistory = boosikSP.getListObject("HISTORY_KEY_", GeoInfo.class);

            // Duplicates are found by place id only, so the same place with other details is still
            // treated as a duplicate.
            for (GeoInfo saved : (ArrayList<GeoInfo>) (ArrayList) newHistory) {
                if (geo.getPlaceId().equals(saved.getPlaceId())) {
                    isUnique = false;
                }
            }
        } catch (
                NullPointerException ne) {
            Logger.e("Null shp history");
        }

        if (isUnique) {
            newHistory.add(geo);
            // Adding a sixth place drops index 0, the oldest: [a,b,c,d,e] plus f becomes
            // [b,c,d,e,f].
            if (newHistory.size() > 5) {
                newHistory.remove(0);
            }
            boosikSP.putListObject("HISTORY_KEY_", newHistory);
        } else {
            Logger.e("history Duplicate");
        }
    }

        public List<GeoInfo> getHistoryList() {
            List<GeoInfo> history = new ArrayList<>();

            try
            {
                // The raw cast relies on the stored list having been read as GeoInfo objects.
                ArrayList<GeoInfo> arrayHistory = (ArrayList<GeoInfo>) (ArrayList) boosikSP.getListObject("HISTORY_KEY_", GeoInfo.class);
                for (GeoInfo saved : arrayHistory) {
                    history.add(saved);
                }
            } catch (NullPointerException ne) {
                Logger.e("Null shp history");
            }
            return history;
        }
}
