/*
 * Drives favourites, playlists, search, sort, the about dialog and back handling through
 * MainActivity's UI. Some tests call start() a second time to rebuild the activity, which checks
 * that favourites and playlists survive the restart. A playlist is made in four steps: the row's
 * menu, popup item 0, chooser entry 0, then the name dialog. In these tests the chooser entries
 * after 0 are the existing playlists.
 */
package com.jalvazo.mtsoftmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Jobs 6, 7, 8, 9, 12 and 13: favourites, playlists, search, sort, about and back. */
public class CollectionsTest extends AppTestBase {

    /** A row's menu, Add to Playlist, then the given entry of the playlist dialog. */
    private void addToPlaylist(int row, int entry) {
        // Calls the popup's listener directly with its first item rather than clicking a shown
        // menu.
        row(row).findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        // In these tests entry 0 creates a new playlist and entry 1 is the first playlist made.
        pick(entry);
    }

    private void createPlaylist(int row, String name) {
        addToPlaylist(row, 0);
        // The name dialog that pick(0) just opened.
        AlertDialog nameDialog = dialog();
        ((EditText) shadowOf(nameDialog).getView()).setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void heartTogglesFavouriteWhichIsKeptAcrossRestarts() {
        start();
        // Row 1 is Alpha.
        tap(1);
        view(R.id.mini_player).performClick();
        ImageView heart = view(R.id.btn_fav);
        heart.performClick();
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast());
        // A favourite's heart is tinted red with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), heart.getColorFilter());

        // A fresh activity; the favourite can only come from what was stored.
        start();
        drawer(R.id.nav_favorites);
        assertEquals(Collections.singletonList("Alpha"), rows());
        tap(0);
        view(R.id.btn_fav).performClick();
        assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast());
        drawer(R.id.nav_favorites);
        assertEquals(Collections.emptyList(), rows());
    }

    @Test
    public void playlistIsCreatedWithTheSongKeptAndOpenedFromTheDrawer() {
        start();
        drawer(R.id.nav_playlists);
        // With no playlists, the drawer shows this toast instead of a chooser.
        assertEquals("No Playlists. Create one from song menu.", ShadowToast.getTextOfLatestToast());
        createPlaylist(0, "Road");
        assertEquals("Added to Road", ShadowToast.getTextOfLatestToast());
        // Row 1 (Alpha) goes into entry 1, the Road playlist.
        addToPlaylist(1, 1);
        assertEquals("Added to Road", ShadowToast.getTextOfLatestToast());

        start();
        drawer(R.id.nav_playlists);
        pick(0);
        assertEquals("Playlist: Road", ShadowToast.getTextOfLatestToast());
        // Songs keep the order they were added in: Bravo, then Alpha.
        assertEquals(Arrays.asList("Bravo", "Alpha"), rows());
    }

    @Test
    public void playlistRefusesEmptyNameExistingNameAndSongAlreadyIn() {
        start();
        // An empty name creates nothing, as the following toast shows.
        createPlaylist(0, "");
        drawer(R.id.nav_playlists);
        assertEquals("No Playlists. Create one from song menu.", ShadowToast.getTextOfLatestToast());
        createPlaylist(0, "Road");
        // The same name is refused even for another song, so Road still holds only Bravo.
        createPlaylist(1, "Road");
        assertEquals("Playlist already exists", ShadowToast.getTextOfLatestToast());
        // Row 0 is Bravo, which is already in Road.
        addToPlaylist(0, 1);
        assertEquals("Already in playlist", ShadowToast.getTextOfLatestToast());
        drawer(R.id.nav_playlists);
        pick(0);
        assertEquals(Collections.singletonList("Bravo"), rows());
    }

    @Test
    public void rowMenuAfterSearchAddsTheSongOfThatRow() {
        start();
        // "alp" leaves only Alpha, so row 0 is Alpha and not Bravo, its place in the full list.
        search("alp");
        createPlaylist(0, "Found");
        drawer(R.id.nav_playlists);
        pick(0);
        assertEquals(Collections.singletonList("Alpha"), rows());
    }

    @Test
    public void searchFiltersByTitleOrArtistAndClosingRestoresTheList() {
        start();
        // Matches Bravo through its artist "Zulu Band", with case ignored.
        search("zulu");
        assertEquals(View.VISIBLE, view(R.id.search_input).getVisibility());
        assertEquals(Collections.singletonList("Bravo"), rows());
        ((EditText) view(R.id.search_input)).setText("ALPH");
        assertEquals(Collections.singletonList("Alpha"), rows());
        view(R.id.btn_search_toggle).performClick();
        assertEquals(View.GONE, view(R.id.search_input).getVisibility());
        // Closing the search shows both songs again in store order.
        assertEquals(Arrays.asList("Bravo", "Alpha"), rows());
    }

    @Test
    public void sortOrdersTheListAToZ() {
        start();
        view(R.id.btn_sort).performClick();
        assertEquals("Sorted A-Z", ShadowToast.getTextOfLatestToast());
        // Ordered by title.
        assertEquals(Arrays.asList("Alpha", "Bravo"), rows());
    }

    @Test
    public void aboutOpensItsDialog() {
        start();
        drawer(R.id.nav_about);
        assertTrue(dialog().isShowing());
        assertEquals("About Sample Music", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Runs the drawer's slide to its end, as the frames that Robolectric doesn't draw would. */
    private static void settle(DrawerLayout drawerLayout) {
        // 60 frames of 16 ms, about 960 ms; each computeScroll moves the slide one step on.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawerLayout.computeScroll();
        }
    }

    @Test
    public void backClosesDrawerThenFullPlayerThenSearchThenLeaves() {
        start();
        // Opens every layer first: a song playing, the full player, a search, then the drawer.
        tap(0);
        view(R.id.mini_player).performClick();
        search("a");
        DrawerLayout drawerLayout = view(R.id.drawer_layout);
        view(R.id.btn_menu).performClick();
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));

        // Back closes the layers one at a time: drawer, full player, search; only the fourth press
        // finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, view(R.id.full_player_view).getVisibility());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, view(R.id.search_input).getVisibility());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
