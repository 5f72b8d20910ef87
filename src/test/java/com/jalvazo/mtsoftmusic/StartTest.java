/*
 * Covers launch: the greeting picked by local hour, and the permission request made alongside
 * starting and binding the service, with no list until access is granted. It also checks the
 * library rows and the drawer's import and library items, which read the store again.
 */
package com.jalvazo.mtsoftmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** Jobs 1 and 2: the start and the library. */
public class StartTest extends AppTestBase {

    @Test
    public void greetingFitsTheHour() {
        // Restored in finally, because the default time zone is shared by every test in the JVM.
        TimeZone saved = TimeZone.getDefault();
        try {
            String[] greetings = {"GOOD MORNING", "GOOD AFTERNOON", "GOOD EVENING", "GOOD NIGHT"};
            // 11 and 12, and 20 and 21, sit on either side of the morning/afternoon and
            // evening/night boundaries.
            int[] hours = {11, 12, 20, 21};
            for (int i = 0; i < hours.length; i++) {
                int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
                // An offset that makes the local hour the target: at 15 UTC with a target of 11 it
                // is -4, and the format gives "GMT-04:00".
                int offset = hours[i] - utcHour;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
                start();
                assertEquals(greetings[i], text(R.id.greeting_text));
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void startAsksPermissionBindsServiceAndListsOnlyOnceGranted() {
        // Built without start(), so the audio permission isn't granted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(request.requestedPermissions));
        assertNull(list().getAdapter());
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Audio granted and notifications denied, which is enough to list songs.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("Bravo", "Alpha"), rows());
    }

    @Test
    public void libraryShowsTitleAndArtistOfEachSong() {
        start();
        assertEquals(Arrays.asList("Bravo", "Alpha"), rows());
        assertEquals("Yankee", ((TextView) row(1).findViewById(R.id.song_artist)).getText().toString());
    }

    @Test
    public void drawerLibraryAndImportRescan() {
        start();
        // Added after launch, so it shows only once the import item reads the store again.
        addSong(3, "Charlie", "X-Ray");
        drawer(R.id.nav_import);
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), rows());
        // Drops Bravo, the first row, from the store.
        store.remove(0);
        drawer(R.id.nav_library);
        assertEquals(Arrays.asList("Alpha", "Charlie"), rows());
    }
}
