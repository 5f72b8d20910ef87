/*
 * Wraps one MediaPlayer that the activity drives through the binder: it hands over a song list
 * with setList, picks an index with setSong, then calls playSong. playSong only resets and
 * prepares in the background; onPrepared starts the sound and announces it. When a song ends,
 * onCompletion steps to the next index, so the list plays on in a loop. The songs list and
 * songPosn are state shared by the activity's calls and the player callbacks, and setList has to
 * come before any play call.
 */
package com.jalvazo.mtsoftmusic;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

/**
 * Plays the songs of the list MainActivity hands it with Android's MediaPlayer. Sends
 * "MUSIC_PLAYING" once a song starts, so that the activity refreshes its player views.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private MediaPlayer player;
    private ArrayList<Song> songs;
    /**
     * Index into songs; setSong stores it unchecked, and playSong catches an index outside the
     * list.
     */
    private int songPosn;
    private final IBinder musicBind = new MusicBinder();

    /**
     * Hands back this same instance, so a bound client calls the service's methods directly.
     */
    public class MusicBinder extends Binder {
        MusicService getService() { return MusicService.this; }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // Set once here, before any prepare call, so every song plays as media music.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) { return musicBind; }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list are
     * seen here.
     */
    public void setList(ArrayList<Song> theSongs) { songs = theSongs; }

    public void setSong(int songIndex) { songPosn = songIndex; }

    public int getSongPosn() { return songPosn; }

    public void playSong() {
        // reset returns the player to its idle state, the only state in which setDataSource is
        // allowed, whatever it was doing before.
        player.reset();
        try {
            // A null list or an index outside it also throws in here and lands in the catch, which
            // leaves the player reset with no broadcast.
            player.setDataSource(songs.get(songPosn).getData());
        } catch (Exception e) {
            Log.e("MusicService", "Error setting data source", e);
            return;
        }
        // Returns at once; playback starts later in onPrepared.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // The activity's receiver is not exported: only a broadcast naming this package reaches it.
        sendBroadcast(new Intent("MUSIC_PLAYING").setPackage(getPackageName()));
    }

    @Override
    public void onCompletion(MediaPlayer mp) { playNext(); }

    /**
     * These pass straight through to the player; positions and durations are in milliseconds.
     */
    public boolean isPng() { return player.isPlaying(); }
    public void go() { player.start(); }
    public void pausePlayer() { player.pause(); }
    public void seek(int posn) { player.seekTo(posn); }
    public int getPosn() { return player.getCurrentPosition(); }
    public int getDur() { return player.getDuration(); }
    public int getAudioSessionId() { return player.getAudioSessionId(); }

    public void playNext() {
        // Wraps at the end: with 2 songs, index 1 goes back to 0.
        songPosn = songPosn + 1 < songs.size() ? songPosn + 1 : 0;
        playSong();
    }

    public void playPrev() {
        // Wraps at the start: with 3 songs, index 0 goes to 2.
        songPosn = songPosn > 0 ? songPosn - 1 : songs.size() - 1;
        playSong();
    }

    @Override
    public void onDestroy() {
        // After release the player can't be used again.
        player.release();
        super.onDestroy();
    }
}
