package com.melnovik.tamilfm;

/**
 * Gson model; each field maps to the upper-case JSON key in its annotation. A missing key leaves
 * the field at its default of 0 or null.
 */
final class Station {

    @com.google.a.a.a_2
    @com.google.a.a.c(a = "ID")
    int id;

    @com.google.a.a.a_2
    @com.google.a.a.c(a = "NAME")
    String name;

    @com.google.a.a.a_2
    @com.google.a.a.c(a = "DESC")
    String desc;

    @com.google.a.a.a_2
    @com.google.a.a.c(a = "LINK")
    String link;

    @com.google.a.a.a_2
    @com.google.a.a.c(a = "IMGURL")
    String imgUrl;

    @Override
    public final String toString() {
        return "STATION [name=" + name + ", desc=" + desc + "id=" + id + ", link=" + link + ", imgUrl=" + imgUrl + "]";
    }
}
