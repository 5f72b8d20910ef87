/*
 * Checks playback through the real MusicService, whose player is Robolectric's ShadowMediaPlayer.
 * The fake player keeps time with the paused main looper, so elapse moves that clock and lets
 * preparation, song end, progress updates and sleep timers fire. Each test asserts both the
 * service's state and MainActivity's player views. Songs last DURATION, 61 minutes.
 */
package com.jalvazo.mtsoftmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Jobs 3, 4, 5, 10 and 11: playing through MusicService. */
public class PlaybackTest extends AppTestBase {

    /**
     * The resource id the ImageView's drawable was loaded from, so icons can be compared by id.
     */
    private int icon(int id) { return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId(); }

    /**
     * Moves the looper clock forward by d and runs every task due by then.
     */
    private static void elapse(Duration d) { ShadowLooper.idleMainLooper(d.toMillis(), TimeUnit.MILLISECONDS); }

    @Test
    public void tapPlaysRowAndShowsMiniPlayer() {
        start();
        // Row 1 is Alpha by Yankee.
        tap(1);
        assertTrue(service.isPng());
        assertEquals(View.VISIBLE, view(R.id.mini_player).getVisibility());
        assertEquals("Alpha", text(R.id.mini_title));
        assertEquals("Yankee", text(R.id.mini_artist));
    }

    @Test
    public void playButtonsPauseAndResumeAndFullPlayerOpensAndCloses() {
        start();
        tap(0);
        view(R.id.mini_player).performClick();
        assertEquals(View.VISIBLE, view(R.id.full_player_view).getVisibility());
        // The full player uses the app's icons and the mini player the framework's.
        assertEquals(R.drawable.ic_pause, icon(R.id.btn_play));
        view(R.id.btn_play).performClick();
        assertFalse(service.isPng());
        assertEquals(R.drawable.ic_play, icon(R.id.btn_play));
        assertEquals(android.R.drawable.ic_media_play, icon(R.id.mini_play_btn));
        view(R.id.mini_play_btn).performClick();
        assertTrue(service.isPng());
        assertEquals(android.R.drawable.ic_media_pause, icon(R.id.mini_play_btn));
        view(R.id.btn_close_player).performClick();
        assertEquals(View.GONE, view(R.id.full_player_view).getVisibility());
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        start();
        tap(1);
        view(R.id.btn_next).performClick();
        // Lets prepareAsync finish and the MUSIC_PLAYING broadcast reach the activity.
        idle();
        // Next from Alpha, the last of two songs, wraps to index 0, Bravo; previous from index 0
        // then wraps back to Alpha.
        assertEquals("Bravo", text(R.id.mini_title));
        view(R.id.btn_prev).performClick();
        idle();
        assertEquals("Alpha", text(R.id.mini_title));
    }

    @Test
    public void songEndPlaysTheNext() {
        start();
        tap(0);
        // One second past the end of Bravo; the completion handler has moved on to Alpha.
        elapse(Duration.ofMillis(DURATION + 1000));
        assertTrue(service.isPng());
        assertEquals("Alpha", text(R.id.mini_title));
        assertEquals("Alpha", text(R.id.fs_title));
    }

    @Test
    public void seekBarSeeksAndTimesUpdateEverySecond() {
        start();
        tap(0);
        SeekBar seekBar = view(R.id.seek_bar);
        elapse(Duration.ofSeconds(1));
        // 3,660,000 ms is shown as minutes and seconds, 61:00, with no hour part.
        assertEquals("61:00", text(R.id.txt_total_time));
        assertEquals(DURATION, seekBar.getMax());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // 125000 ms is 2:05.
        seekBar.setProgress(125000);
        drag.onStopTrackingTouch(seekBar);
        elapse(Duration.ofSeconds(2));
        // Two seconds of play after the seek reach about 127000 ms; the pattern allows 2:05 to
        // 2:07 because the label updates only once a second.
        assertTrue(text(R.id.txt_current_time).matches("2:0[5-7]"));
        // Above 126000 shows the bar kept moving after the seek, and it never runs ahead of the
        // service.
        assertTrue(seekBar.getProgress() > 126000 && seekBar.getProgress() <= service.getPosn());
    }

    @Test
    public void playerViewsFollowThePlayingSongAfterTheListChanged() {
        start();
        tap(0);
        // Sorting moves the playing song's row, but the full player must still show Bravo.
        view(R.id.btn_sort).performClick();
        view(R.id.mini_player).performClick();
        assertEquals("Bravo", text(R.id.fs_title));
        // The search hides Bravo from the list while it keeps playing.
        search("alpha");
        view(R.id.mini_player).performClick();
        assertEquals("Bravo", text(R.id.fs_title));
        view(R.id.btn_fav).performClick();
        drawer(R.id.nav_favorites);
        assertEquals(Collections.singletonList("Bravo"), rows());
        // Next gives Alpha, so the service still steps through a list holding both songs; with the
        // one-row favourites list it would wrap back to Bravo.
        service.playNext();
        idle();
        assertEquals("Alpha", text(R.id.fs_title));
    }

    @Test
    public void equalizerAsksForThePlayersSessionOrSaysNone() {
        start();
        tap(0);
        drawer(R.id.nav_equalizer);
        // The intent the activity started, with the player's session id attached.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, intent.getAction());
        assertEquals(service.getAudioSessionId(), intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));

        // From here startActivity fails when nothing resolves the intent, so the drawer takes its
        // no-equalizer path.
        shadowOf(app).checkActivities(true);
        drawer(R.id.nav_equalizer);
        assertEquals("No built-in equalizer found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepTimerPausesAtTheLatestPick() {
        start();
        tap(0);
        drawer(R.id.nav_sleeptimer);
        pick(0);
        drawer(R.id.nav_sleeptimer);
        // A second pick replaces the first; entry 1 is 30 minutes.
        pick(1);
        assertEquals("Stopping in 30 mins", ShadowToast.getTextOfLatestToast());
        elapse(Duration.ofMinutes(20));
        assertTrue(service.isPng());
        // 20 + 11 = 31 minutes, past the 30-minute mark.
        elapse(Duration.ofMinutes(11));
        assertFalse(service.isPng());
        assertEquals(R.drawable.ic_play, icon(R.id.btn_play));
    }

    @Test
    public void sleepTimerCancelClearsItAndKeepsProgressGoing() {
        start();
        tap(0);
        drawer(R.id.nav_sleeptimer);
        pick(0);
        drawer(R.id.nav_sleeptimer);
        // Entry 3 cancels the timer.
        pick(3);
        assertEquals("Timer Cancelled", ShadowToast.getTextOfLatestToast());
        elapse(Duration.ofMinutes(16));
        assertTrue(service.isPng());
        // 16 minutes in, still playing, and the time label kept updating.
        assertEquals("16:00", text(R.id.txt_current_time));
    }

    @Test
    public void closingTheAppLeavesNoTimerOrProgressLoopBehind() {
        start();
        tap(0);
        drawer(R.id.nav_sleeptimer);
        pick(0);
        view(R.id.mini_play_btn).performClick();
        // Pauses playback, then takes the activity through pause, stop and destroy with a timer
        // set.
        controller.pause().stop().destroy();
        elapse(Duration.ofSeconds(2));
        // ZERO means no task is left on the main looper, neither the timer nor the progress
        // updates.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
