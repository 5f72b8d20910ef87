package com.jalvazo.mtsoftmusic;

/**
 * One track of the media store, as getSongList reads it: id, title, artist, file path and album id.
 */
public class Song {

    private long id;
    private String title;
    private String artist;
    private String data;
    private long albumId;

    public Song(long id, String title, String artist, String data, long albumId) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.data = data;
        this.albumId = albumId;
    }

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getArtist() { return artist; }
    public String getData() { return data; }
    public long getAlbumId() { return albumId; }
}
