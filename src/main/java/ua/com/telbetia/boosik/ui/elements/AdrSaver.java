/*
 * Receives the address chosen in the search view, from history or geocoding.
 */
package ua.com.telbetia.boosik.ui.elements;

import ua.com.telbetia.boosik.models.GeoInfo;

public interface AdrSaver {
    void onSaveAdr(GeoInfo place);
}
