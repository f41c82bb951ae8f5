package com.almevio.txt;

/**
 * The tags of an audio file. No field is null; a missing tag is "".
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
