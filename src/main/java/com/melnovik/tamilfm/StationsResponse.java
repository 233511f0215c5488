package com.melnovik.tamilfm;

import java.util.List;

/**
 * Gson target; stations stays null when the "STATIONS" key is absent.
 */
final class StationsResponse {

    @com.google.a.a.a_2
    @com.google.a.a.c(a = "STATIONS")
    List<Station> stations = null;
}
