/*
 * Immutable entry for one video in the grid, built from the list response. id opens the detail
 * page; note, pic, year and area are "" when the response omits them.
 */
package com.garvato.app;

public class VideoItem {
    public final int id;
    public final String name;
    public final String note;
    public final String pic;
    public final String year;
    public final String area;

    public VideoItem(int id, String name, String note, String pic, String year, String area) {
        this.id = id;
        this.name = name;
        this.note = note;
        this.pic = pic;
        this.year = year;
        this.area = area;
    }
}
