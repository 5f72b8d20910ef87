/*
 * Base for the Robolectric tests. Before each test it fills an in-memory song store and registers
 * a content provider under the "media" authority that answers with those rows. It also creates a
 * real MusicService and makes bindService hand its binder to the activity. start() grants the
 * audio permission, runs MainActivity through its lifecycle and drains the main looper. The
 * helpers then read views, lay out the list, tap rows, search, use drawer items and pick dialog
 * entries. Helpers that post work (tap, drawer, pick) idle the looper afterwards, so a test can
 * assert the result at once.
 */
package com.jalvazo.mtsoftmusic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as Android does, over a media store of songs that the test sets. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** 61 minutes, so that times past the hour show. */
    static final int DURATION = 61 * 60 * 1000;
    /**
     * Static so that MediaStoreProvider, which Robolectric creates, can read it; setUpDevice
     * clears it, so no rows carry over between tests.
     */
    static final List<Object[]> store = new ArrayList<>();

    Application app;
    MusicService service;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    /** The device's media store: answers content://media queries with the rows in store. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort order and returns every stored row in insertion
         * order. The columns match Song's constructor: id, title, artist, data, album id.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Media._ID, Media.TITLE, Media.ARTIST, Media.DATA, Media.ALBUM_ID});
            for (Object[] row : store) c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        store.clear();
        addSong(1, "Bravo", "Zulu Band");
        addSong(2, "Alpha", "Yankee");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        service = Robolectric.setupService(MusicService.class);
        // bindService then delivers this binder, so the activity and the test share one service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
    }

    static void addSong(long id, String title, String artist) {
        String data = "/music/" + title + ".mp3";
        // The album id reuses the song id.
        store.add(new Object[]{id, title, artist, data, id});
        // Registers the file path with a duration of DURATION and a preparation delay of 0 ms, so
        // prepareAsync completes on the next looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(data), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    MainActivity start() {
        // Granted before setup, so the activity lists songs right away; StartTest covers the
        // ungranted path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Runs every task that is due now on the paused main looper.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    <T extends View> T view(int id) { return activity.findViewById(id); }

    String text(int id) { return ((TextView) view(id)).getText().toString(); }

    RecyclerView list() {
        RecyclerView rv = view(R.id.recycler_view);
        // Robolectric doesn't draw, so without this measure and layout the list has no children
        // and findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /** The titles of the rows on screen. */
    List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView rv = list();
        // Only laid-out children count, so rows that don't fit in the 2000 px height are left out.
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Throws NullPointerException if that position isn't laid out.
     */
    View row(int position) { return list().findViewHolderForAdapterPosition(position).itemView; }

    void tap(int position) {
        row(position).performClick();
        idle();
    }

    void search(String text) {
        view(R.id.btn_search_toggle).performClick();
        ((EditText) view(R.id.search_input)).setText(text);
    }

    void drawer(int itemId) {
        NavigationView nav = view(R.id.nav_view);
        // Runs the item's selection handler as a tap would, with flags 0.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * The latest dialog shown anywhere in the app, which may belong to an earlier step.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    static void pick(int item) {
        // Clicks the list entry at that index, counting from 0.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }
}
