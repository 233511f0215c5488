/*
 * Gson wrapper for the server's STATIONS array; the list stays null when that key is absent.
 */
package com.melnovik.tamilfm;

import java.util.List;

final class StationsResponse {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("STATIONS")
    List<Station> stations = null;
}
