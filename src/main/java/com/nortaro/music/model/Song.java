/*
 * Plain holder of one song's url, title and display time; all fields start null.
 */
package com.nortaro.music.model;

public class Song {
    public String url;
    public String title;
    public String duration;
}
