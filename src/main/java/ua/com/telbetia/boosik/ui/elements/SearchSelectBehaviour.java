/*
 * Callback with one method that receives the GeoInfo of a selected address.
 */
package ua.com.telbetia.boosik.ui.elements;

import ua.com.telbetia.boosik.models.GeoInfo;

public interface SearchSelectBehaviour {

    void onSelectedAdrCameraMove(GeoInfo geoInfo);
}
