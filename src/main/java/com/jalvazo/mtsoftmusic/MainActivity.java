/*
 * Reads the device's music entries from the media store into a song list and shows the whole
 * library, a search result, the favorites or one playlist in a RecyclerView, while a bound
 * MusicService does the playing. Tapping a row copies the displayed list into playList and hands
 * it to the service, so the service's song position indexes playList, which the player views, the
 * favorite toggle and the progress loop all read. Favorites and playlists are kept as song ids and
 * saved to shared preferences as JSON after each change. One Handler carries both a
 * once-per-second progress refresh and an optional sleep timer that pauses playback, and a
 * MUSIC_PLAYING broadcast refreshes the player views.
 */
package com.jalvazo.mtsoftmusic;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Keeps three song lists apart: the scanned library, the rows on screen and the queue last given
 * to the service.
 */
public class MainActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SongAdapter songAdapter;
    private DrawerLayout drawerLayout;
    private EditText searchInput;
    private TextView greetingText;

    /**
     * Null until onServiceConnected, so handlers check it before calling the service.
     */
    private MusicService musicSrv;
    private Intent playIntent;
    /**
     * The progress loop only writes to the views while this is true.
     */
    private boolean musicBound = false;

    // Views
    private RelativeLayout miniPlayer, fullPlayer;
    private TextView miniTitle, miniArtist, fullTitle, fullArtist, txtCurrent, txtTotal;
    private ImageView miniPlayBtn, btnPlay, btnPrev, btnNext, btnFav, fullArt, miniArt, btnSearchToggle;
    private SeekBar seekBar;

    /**
     * Built with no looper argument, so it runs on the thread that constructs the activity. It is
     * shared by updateTask and sleepTask, so clearing all of its callbacks stops both.
     */
    private Handler handler = new Handler();
    /**
     * True while the seek bar is being dragged, so the progress loop doesn't move the thumb out
     * from under the finger.
     */
    private boolean isUserSeeking = false;
    private Runnable sleepTask; // The pending sleep timer, replaced by each new pick
    /**
     * The full library from the last scan; null until a scan has run.
     */
    private ArrayList<Song> songList;
    /**
     * Row positions in the adapter index into this list, so it must be the same list the adapter
     * was last given.
     */
    private ArrayList<Song> currentDisplayList; // Used for sorting/filtering
    private ArrayList<Song> playList; // The list handed to the service on the last tap

    // Favorites & Playlists Data
    private ArrayList<Long> favoriteIds = new ArrayList<>();
    /**
     * Keys are playlist names, unique by map rules; addToPlaylist keeps each id list free of
     * duplicates.
     */
    private HashMap<String, ArrayList<Long>> playlists = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before anything reads favoriteIds or playlists, since it replaces the empty
        // collections the fields start with.
        loadData(); // Load saved Fav/Playlists

        drawerLayout = findViewById(R.id.drawer_layout);
        miniPlayer = findViewById(R.id.mini_player);
        fullPlayer = findViewById(R.id.full_player_view);
        greetingText = findViewById(R.id.greeting_text);

        miniTitle = findViewById(R.id.mini_title);
        miniArtist = findViewById(R.id.mini_artist);
        miniPlayBtn = findViewById(R.id.mini_play_btn);
        miniArt = findViewById(R.id.mini_art);

        fullTitle = findViewById(R.id.fs_title);
        fullArtist = findViewById(R.id.fs_artist);
        fullArt = findViewById(R.id.fs_art);
        btnPrev = findViewById(R.id.btn_prev);
        btnPlay = findViewById(R.id.btn_play);
        btnNext = findViewById(R.id.btn_next);
        btnFav = findViewById(R.id.btn_fav);

        seekBar = findViewById(R.id.seek_bar);
        txtCurrent = findViewById(R.id.txt_current_time);
        txtTotal = findViewById(R.id.txt_total_time);
        searchInput = findViewById(R.id.search_input);
        btnSearchToggle = findViewById(R.id.btn_search_toggle);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        updateGreeting();
        setupListeners();
        // Either scans now or asks for permission, in which case the scan happens in
        // onRequestPermissionsResult.
        checkPermissions();

        // Not exported, so only broadcasts from this app reach the receiver.
        registerReceiver(playbackReceiver, new IntentFilter("MUSIC_PLAYING"), Context.RECEIVER_NOT_EXPORTED);
    }

    private void loadData() {
        SharedPreferences prefs = getSharedPreferences("MtMusicPrefs", MODE_PRIVATE);
        Gson gson = new Gson();

        // A missing key gives null, which falls back to an empty list instead of parsing.
        String favsJson = prefs.getString("favs", null);
        // The TypeToken carries the generic type, so Gson builds an ArrayList of Long instead of a
        // raw list.
        Type favsType = new TypeToken<ArrayList<Long>>(){}.getType();
        favoriteIds = favsJson != null ? gson.fromJson(favsJson, favsType) : new ArrayList<>();

        String playlistsJson = prefs.getString("playlists", null);
        Type playlistsType = new TypeToken<HashMap<String, ArrayList<Long>>>(){}.getType();
        playlists = playlistsJson != null ? gson.fromJson(playlistsJson, playlistsType) : new HashMap<>();
    }

    /**
     * Writes both collections under the same keys loadData reads; apply() finishes the write in
     * the background.
     */
    private void saveData() {
        SharedPreferences prefs = getSharedPreferences("MtMusicPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        editor.putString("favs", gson.toJson(favoriteIds));
        editor.putString("playlists", gson.toJson(playlists));
        editor.apply();
    }

    private void updateGreeting() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        String text;
        // Uses the device's local hour: 0–11 morning, 12–15 afternoon, 16–20 evening, 21–23 night.
        // For example, 15 gives afternoon and 16 gives evening.
        if (hour < 12) text = "GOOD MORNING";
        else if (hour < 16) text = "GOOD AFTERNOON";
        else if (hour < 21) text = "GOOD EVENING";
        else text = "GOOD NIGHT";
        greetingText.setText(text);
    }

    private void setupListeners() {
        findViewById(R.id.btn_menu).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        findViewById(R.id.btn_close_player).setOnClickListener(v -> fullPlayer.setVisibility(View.GONE));
        // Refreshing on open keeps the full player from showing text left over from an earlier
        // song.
        miniPlayer.setOnClickListener(v -> {
            fullPlayer.setVisibility(View.VISIBLE);
            updatePlayerUI();
        });

        // Search
        btnSearchToggle.setOnClickListener(v -> {
            if (searchInput.getVisibility() == View.VISIBLE) {
                searchInput.setVisibility(View.GONE);
                // Clearing the text fires filter(""), and an empty string is contained in every
                // title, so the whole library comes back.
                searchInput.setText("");
            } else {
                searchInput.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
            @Override public void onTextChanged(CharSequence s, int x, int y, int z) {}
            // Runs after every edit, so each keystroke rebuilds the list from the full library.
            @Override public void afterTextChanged(Editable s) { filter(s.toString()); }
        });

        // Sort
        findViewById(R.id.btn_sort).setOnClickListener(v -> {
            if (currentDisplayList != null) {
                // Sort currently displayed list
                Collections.sort(currentDisplayList, Comparator.comparing(Song::getTitle));
                if(songAdapter != null) songAdapter.filterList(currentDisplayList);
                Toast.makeText(this, "Sorted A-Z", Toast.LENGTH_SHORT).show();
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Each choice closes the drawer afterward; returning true marks the item as selected.
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_library) {
                getSongList(); // Reloads All Songs
            } else if (id == R.id.nav_playlists) {
                showPlaylists();
            } else if (id == R.id.nav_favorites) {
                showFavorites();
            } else if (id == R.id.nav_equalizer) {
                openEqualizer();
            } else if (id == R.id.nav_sleeptimer) {
                showSleepTimer();
            } else if (id == R.id.nav_import) {
                // Rescanning the device acts as import
                getSongList();
            } else if (id == R.id.nav_about) {
                showAbout();
            }
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });

        // Controls
        View.OnClickListener ctrl = v -> {
            if (musicSrv == null) return;
            if (musicSrv.isPng()) musicSrv.pausePlayer();
            else musicSrv.go();
            updatePlayerUI();
        };
        btnPlay.setOnClickListener(ctrl);
        miniPlayBtn.setOnClickListener(ctrl);
        // updatePlayerUI is called even without a service, but it returns early in that case.
        btnNext.setOnClickListener(v -> { if(musicSrv!=null) musicSrv.playNext(); updatePlayerUI(); });
        btnPrev.setOnClickListener(v -> { if(musicSrv!=null) musicSrv.playPrev(); updatePlayerUI(); });

        // Favorite Toggle
        btnFav.setOnClickListener(v -> {
            // The guard looks at songList, yet the song is taken from playList at the service
            // position.
            if (musicSrv == null || songList == null || songList.isEmpty()) return;
            // The service position indexes the list last handed to it, which is playList.
            Song currentSong = playList.get(musicSrv.getSongPosn());
            if (favoriteIds.contains(currentSong.getId())) {
                // Boxing picks remove(Object), which matches by value, instead of remove(int),
                // which would treat the id as an index.
                favoriteIds.remove(Long.valueOf(currentSong.getId()));
                Toast.makeText(this, "Removed from Favorites", Toast.LENGTH_SHORT).show();
            } else {
                favoriteIds.add(currentSong.getId());
                Toast.makeText(this, "Added to Favorites", Toast.LENGTH_SHORT).show();
            }
            // Saved at once, so the change survives a restart.
            saveData();
            updateFavIcon(currentSong);
        });

        // Seek Bar Logic
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here; the progress loop handles it during playback.
                if(fromUser) txtCurrent.setText(formatTime(progress));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { isUserSeeking = true; }
            // The seek is sent once, on release, not for every step of the drag.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if(musicSrv != null) musicSrv.seek(seekBar.getProgress());
                isUserSeeking = false;
            }
        });

        // Back Press dispatching
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else if (fullPlayer.getVisibility() == View.VISIBLE) {
                    fullPlayer.setVisibility(View.GONE);
                } else if (searchInput.getVisibility() == View.VISIBLE) {
                    searchInput.setVisibility(View.GONE);
                    searchInput.setText("");
                } else {
                    finish();
                }
            }
        });
    }

    // --- Logic Methods ---

    private void showFavorites() {
        // The result follows library order, not the order songs were favorited, and ids not found
        // in the current scan are skipped.
        ArrayList<Song> favList = new ArrayList<>();
        if (songList != null) {
            for (Song s : songList) {
                if (favoriteIds.contains(s.getId())) {
                    favList.add(s);
                }
            }
        }
        // Taps and row menus index this list, so it has to match what setupAdapter is given.
        currentDisplayList = favList; // Update current list
        setupAdapter(favList);
        Toast.makeText(this, "Favorites ("+favList.size()+")", Toast.LENGTH_SHORT).show();
    }

    private void showPlaylists() {
        // Names appear in HashMap iteration order, which has no set sequence.
        String[] keys = playlists.keySet().toArray(new String[0]);
        if (keys.length == 0) {
            Toast.makeText(this, "No Playlists. Create one from song menu.", Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Your Playlists");
        builder.setItems(keys, (dialog, which) -> {
            // which is the tapped row, and the rows come from this same keys array.
            String key = keys[which];
            ArrayList<Long> ids = playlists.get(key);
            ArrayList<Song> playSongs = new ArrayList<>();
            if (songList != null && ids != null) {
                for (Song s : songList) {
                    if (ids.contains(s.getId())) playSongs.add(s);
                }
            }
            currentDisplayList = playSongs;
            setupAdapter(playSongs);
            Toast.makeText(this, "Playlist: "+key, Toast.LENGTH_SHORT).show();
        });
        builder.show();
    }

    /**
     * Row 0 is the create entry, so row n holds items.get(n), the playlist name shifted down by
     * one.
     */
    private void addToPlaylistDialog(Song song) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add to Playlist");
        ArrayList<String> items = new ArrayList<>();
        items.add("+ Create New Playlist");
        items.addAll(playlists.keySet());

        builder.setItems(items.toArray(new String[0]), (dialog, which) -> {
            if (which == 0) {
                createPlaylist(song);
            } else {
                String name = items.get(which);
                addToPlaylist(name, song);
            }
        });
        builder.show();
    }

    private void createPlaylist(Song song) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Playlist Name");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("Create", (dialog, which) -> {
            String name = input.getText().toString();
            // An empty name does nothing. A taken name is refused, so an existing playlist isn't
            // replaced by an empty one.
            if(!name.isEmpty()) {
                if(!playlists.containsKey(name)) {
                    playlists.put(name, new ArrayList<>());
                    addToPlaylist(name, song);
                } else {
                    Toast.makeText(this, "Playlist already exists", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void addToPlaylist(String name, Song song) {
        ArrayList<Long> list = playlists.get(name);
        // Saves only when an id is actually added.
        if (list != null && !list.contains(song.getId())) {
            list.add(song.getId());
            saveData();
            Toast.makeText(this, "Added to " + name, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Already in playlist", Toast.LENGTH_SHORT).show();
        }
    }

    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            // Passes the service's audio session so the system panel acts on this app's playback.
            // If no app handles the intent, the ActivityNotFoundException is caught below.
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, musicSrv.getAudioSessionId());
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            Toast.makeText(this, "No built-in equalizer found.", Toast.LENGTH_SHORT).show();
        }
    }

    private void showSleepTimer() {
        String[] times = {"15 min", "30 min", "60 min", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sleep Timer");
        builder.setItems(times, (dialog, which) -> {
            if (which == 3) {
                // Clears every pending runnable on the shared handler: the sleep timer and also the
                // repeating updateTask.
                handler.removeCallbacksAndMessages(null);
                // Restart the progress updates cleared along with the timer
                handler.post(updateTask);
                Toast.makeText(this, "Timer Cancelled", Toast.LENGTH_SHORT).show();
                return;
            }
            // Rows 0, 1 and 2 map to 15, 30 and 60 minutes. For example, 30 gives a delay of 30 *
            // 60 * 1000 = 1,800,000 ms.
            int min = (which == 0) ? 15 : (which == 1) ? 30 : 60;
            Toast.makeText(this, "Stopping in " + min + " mins", Toast.LENGTH_SHORT).show();
            // A new pick replaces the pending timer; the Cancel entry removes it.
            handler.removeCallbacks(sleepTask);
            handler.postDelayed(sleepTask = () -> {
                // When the timer fires it only pauses if music is playing; a paused player is left
                // as it is.
                if (musicSrv != null && musicSrv.isPng()) {
                    musicSrv.pausePlayer();
                    updatePlayerUI();
                }
            }, min * 60 * 1000);
        });
        builder.show();
    }

    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About Sample Music");

        String text = "Developed by Sample Labs.<br>" +
                "A native-hybrid music experience tailored for audio lovers.<br>" +
                "Thank you for using Sample Music.<br>" +
                "-Jane Doe<br>" +
                "\u00a9 2026 <i>Sample Labs</i>";

        TextView tv = new TextView(this);
        // Parsed as HTML, so <br> breaks lines and <i> sets italics; the padding values are in
        // pixels.
        tv.setText(android.text.Html.fromHtml(text, android.text.Html.FROM_HTML_MODE_LEGACY));
        tv.setPadding(60, 40, 60, 40);
        tv.setTextSize(16);
        tv.setTextColor(Color.BLACK);
        tv.setLineSpacing(0, 1.3f);

        builder.setView(tv);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    private void filter(String text) {
        ArrayList<Song> filteredList = new ArrayList<>();
        if (songList != null) {
            for (Song item : songList) {
                // A case-insensitive substring match on title or artist, so "bea" matches a title
                // of "Beat It". It always searches the full library, even when favorites or a
                // playlist are on screen.
                if (item.getTitle().toLowerCase().contains(text.toLowerCase()) ||
                        item.getArtist().toLowerCase().contains(text.toLowerCase())) {
                    filteredList.add(item);
                }
            }
            // Only set when a library exists; with no scan yet, the screen is left as it was.
            currentDisplayList = filteredList;
            if(songAdapter != null) songAdapter.filterList(filteredList);
        }
    }

    // --- Core Loading ---

    public void getSongList() {
        songList = new ArrayList<>();
        ContentResolver musicResolver = getContentResolver();
        // Queries only rows flagged as music, with no sort order, so the list follows the
        // provider's order.
        Cursor musicCursor = musicResolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, android.provider.MediaStore.Audio.Media.IS_MUSIC+ "!= 0", null, null);

        // An empty result makes moveToFirst false, which leaves songList empty.
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int titleColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            int artistColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            int dataColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA);
            int albumIdColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID);

            do {
                // Each row becomes a Song from its id, title, artist, file path and album id.
                songList.add(new Song(musicCursor.getLong(idColumn), musicCursor.getString(titleColumn), musicCursor.getString(artistColumn), musicCursor.getString(dataColumn), musicCursor.getLong(albumIdColumn)));
            } while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();
        // Reset view to Library
        currentDisplayList = new ArrayList<>(songList);
        setupAdapter(currentDisplayList);
    }

    private void setupAdapter(ArrayList<Song> list) {
        // A new adapter on each call. The first callback handles a row tap, and the second opens a
        // one-item popup anchored to the view it receives.
        songAdapter = new SongAdapter(this, list, pos -> {
            // Giving the service a copy of the list on screen makes pos, an adapter position, match
            // the service index; a later sort or filter of the screen leaves the queue as it was.
            playList = new ArrayList<>(currentDisplayList);
            musicSrv.setList(playList); // Set service queue to current view
            musicSrv.setSong(pos);
            musicSrv.playSong();
            updatePlayerUI();
            miniPlayer.setVisibility(View.VISIBLE);
        }, (position, v) -> {
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenu().add("Add to Playlist");
            popup.setOnMenuItemClickListener(item -> {
                // currentDisplayList is the list the rows are drawn from, also after filterList.
                addToPlaylistDialog(currentDisplayList.get(position));
                return true;
            });
            popup.show();
        });
        recyclerView.setAdapter(songAdapter);
    }

    private void updatePlayerUI() {
        // Returns early without a service or a library, so nothing is drawn before both exist.
        if (musicSrv == null || songList == null || songList.isEmpty()) return;

        int index = musicSrv.getSongPosn();
        Song curr = playList.get(index); // Use the list the service plays

        miniTitle.setText(curr.getTitle());
        miniArtist.setText(curr.getArtist());
        fullTitle.setText(curr.getTitle());
        fullArtist.setText(curr.getArtist());

        Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), curr.getAlbumId());
        Glide.with(this).load(artUri).placeholder(R.drawable.ic_music_note).into(miniArt);
        Glide.with(this).load(artUri).placeholder(R.drawable.ic_music_note).into(fullArt);

        btnPlay.setImageResource(musicSrv.isPng() ? R.drawable.ic_pause : R.drawable.ic_play);
        // The mini button uses the platform's media icons, while the full player uses the app's
        // own drawables.
        miniPlayBtn.setImageResource(musicSrv.isPng() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

        updateFavIcon(curr);

        // Removing before posting keeps only one progress loop running, however often this is
        // called.
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
    }

    private void updateFavIcon(Song song) {
        if (favoriteIds.contains(song.getId())) {
            btnFav.setColorFilter(Color.RED);
        } else {
            btnFav.setColorFilter(Color.WHITE);
        }
    }

    private String formatTime(int millis) {
        // Example: 125000 ms gives 125000 / 60000 = 2 minutes and 125 % 60 = 5 seconds, shown as
        // "2:05". Minutes do not wrap at the hour, so 3,660,000 ms shows as "61:00".
        return String.format("%d:%02d", millis/60000, (millis/1000)%60);
    }

    /**
     * Reschedules itself every second. It only updates the views while bound and playing, so a
     * paused player keeps its last position.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (musicSrv != null && musicBound && musicSrv.isPng()) {
                if (!isUserSeeking) { seekBar.setProgress(musicSrv.getPosn()); txtCurrent.setText(formatTime(musicSrv.getPosn())); }
                txtTotal.setText(formatTime(musicSrv.getDur()));
                // The maximum is the duration, so progress in milliseconds maps straight onto the
                // bar.
                seekBar.setMax(musicSrv.getDur());
            }
            handler.postDelayed(this, 1000);
        }
    };

    private ServiceConnection musicConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder s) {
            musicSrv = ((MusicService.MusicBinder)s).getService();
            // Hands over the library as the first queue, before any row has been tapped.
            musicSrv.setList(songList);
            musicBound = true;
        }
        public void onServiceDisconnected(ComponentName name) { musicBound = false; }
    };

    @Override protected void onStart() {
        super.onStart();
        // The null check means binding and starting happen once per activity instance.
        // startService keeps the service running on its own, apart from the binding.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
    }

    private void checkPermissions() {
        // API 33 and later ask for READ_MEDIA_AUDIO together with notification permission; older
        // versions ask for external storage. Both use request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS
                }, 1);
            } else getSongList();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else getSongList();
        }
    }

    @Override public void onRequestPermissionsResult(int req, String[] p, int[] res) {
        super.onRequestPermissionsResult(req, p, res);
        // Only the first result is checked, and the audio or storage permission is listed first,
        // so a refused notification permission doesn't block the scan.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) getSongList();
    }

    /**
     * Stops and unbinds the service, drops the receiver and clears the handler's progress loop and
     * sleep timer before the activity goes away.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); stopService(playIntent); unbindService(musicConnection); unregisterReceiver(playbackReceiver); super.onDestroy(); }
    /**
     * Redraws the player views whenever a MUSIC_PLAYING broadcast arrives.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { updatePlayerUI(); } };
}
