/*
 * Gson model of one radio station sent by the server, with each field bound to the upper-case JSON
 * key named in its SerializedName; toString gives one-line text for logging.
 */
package com.melnovik.tamilfm;

final class Station {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("ID")
    int id;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("NAME")
    String name;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("DESC")
    String desc;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("LINK")
    String link;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("IMGURL")
    String imgUrl;

    @Override
    public final String toString() {
        return "STATION [name=" + name + ", desc=" + desc + "id=" + id + ", link=" + link + ", imgUrl=" + imgUrl + "]";
    }
}
