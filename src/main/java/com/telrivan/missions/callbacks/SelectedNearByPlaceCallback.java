/*
 * Delivers a selected NearByLocation to whoever is waiting for the choice.
 */
package com.telrivan.missions.callbacks;

import com.telrivan.missions.models.NearByLocation;

public interface SelectedNearByPlaceCallback {
    void selectedNearByPlace(NearByLocation selectedNearByPlace);
}
