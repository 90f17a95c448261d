/*
 * Shows a searchable list of songs scraped from a web page, and lets the user stream or download
 * each one. A search builds a URL from a string resource, fetches it with AsyncHttpClient, parses
 * the HTML with Jsoup into Song objects held in the shared songs list, and hands that list to a
 * new SongListAdapter. Tapping a row opens a dialog whose buttons lead either to downloadSong,
 * which queues a DownloadManager request, or to playSong, which prepares the single MediaPlayer
 * asynchronously so that onPrepared starts it and reveals the player controls. Searches, downloads
 * and listens each bump a counter kept through ClickCounter, and an ad is tried when a counter
 * reaches its limit.
 */
package com.nortaro.music;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nortaro.music.ads.BannerAdManager;
import com.nortaro.music.ads.InterstitialAdManager;
import com.nortaro.music.adapter.SongListAdapter;
import com.nortaro.music.util.ClickCounter;
import com.nortaro.music.component.MaterialSearchView;
import com.nortaro.music.dialog.MessageDialog;
import com.nortaro.music.dialog.listener.DialogListenerAdapter;
import com.nortaro.music.model.Song;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Acts as its own listener for MediaPlayer buffering, error and prepared events and for clicks on
 * the player controls, so all of those callbacks work on the one mediaPlayer field.
 */
public class ZortMusicActivity extends AppCompatActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener {
    private String baseUrl = "http://google.com/";
    private RelativeLayout mediaPlayerLayout;
    private RecyclerView recyclerView;
    private MaterialSearchView searchView;
    // Media Player Variables

    private MediaPlayer mediaPlayer;
    private String currentUrl;
    private Boolean hasPlaybackError = false;
    private ImageView playButton, pauseButton, fastForwardButton, rewindButton,closeButton;
    private TextView musicNameView, musicTimeView;

    // App Settings
    private int downloadLimit = 1;
    /**
     * A limit caps how far a stored counter climbs before an ad is tried. With a limit of 1, the
     * first action raises the count from 0 to 1, and the second finds 1, resets it to 0 and tries
     * an ad, so every second action tries one. downloadLimit above is also the threshold for
     * listens.
     */
    private int searchLimit = 1;
    /**
     * Selects which ad manager showAdIfDue asks first.
     */
    private boolean useInterstitialAd = true;
    private String defaultQuery = "remix";

    /**
     * Shared by searchSongs, which clears and refills it, and by the adapter and the row dialog,
     * which read it by position; it is created once in onCreate and never replaced.
     */
    private ArrayList<Song> songs;
    private String musicName;
    private String musicTime;

    /**
     * Replaced with a new instance after each successful search and null until the first results
     * arrive, which is why searchSongs checks it before notifying.
     */
    private SongListAdapter songListAdapter;

    // Download Service

    private long downloadId;
    private DownloadManager downloadManager;

    // Layout

    private RecyclerView.LayoutManager layoutManager;

    // Network

    private AsyncHttpClient httpClient;

    // Ads

    private BannerAdManager bannerAdManager;
    private InterstitialAdManager interstitialAdManager;

    /*
     * Activity Life Cycle
     *
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_practical_music);

        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Toolbar
        setSupportActionBar(findViewById(R.id.toolbar));

        // The list must exist before the searchSongs call below, which clears it first.
        songs = new ArrayList<>();

        // One player is created here and reused by every playSong call until onDestroy releases
        // it.
        mediaPlayer = new MediaPlayer();
        bindViews();

        searchView = findViewById(R.id.search_view);

        searchView.setVoiceSearch(false);
        searchView.setCursorDrawable(R.drawable.custom_cursor);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                showLoading();
                // Counts submitted searches under the search key; see searchLimit for how the
                // count wraps back to 0.
                int counter = ClickCounter.getCount(ZortMusicActivity.this, "search");
                if (counter < searchLimit) {
                    counter++;
                    ClickCounter.setCount(ZortMusicActivity.this, "search", counter);
                } else {
                    ClickCounter.setCount(ZortMusicActivity.this, "search", 0);
                    showAdIfDue();
                }

                // The search runs whether or not an ad was tried; the loading indicator shown
                // above is hidden later by showSongs or by the failure handler.
                searchSongs(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Loads an initial list with a fixed query as soon as the screen opens; this first load
        // does not touch the search counter.
        searchSongs("top 2016");

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
            }
        });

        // Asks for storage permission up front on API 23 and above; the user's answer is handled
        // in onRequestPermissionsResult.
        hasStoragePermission();

        interstitialAdManager = new InterstitialAdManager(this);
        bannerAdManager = new BannerAdManager(this);
    }

    /**
     * With useInterstitialAd set, the interstitial manager is asked again if its first showAd
     * returns false. Otherwise the banner manager is tried first and the interstitial manager is
     * the fallback when the banner reports false.
     */
    private void showAdIfDue() {
        if (useInterstitialAd) {
            if (!interstitialAdManager.showAd()) {
                interstitialAdManager.showAd();
            }
        } else {
            if (!bannerAdManager.showAd()) {
                interstitialAdManager.showAd();
            }
        }
    }

    /**
     * Below API 23 the permission is granted at install time, so the method returns true without
     * checking. From API 23 it checks at runtime and, if missing, issues a request with code 1.
     */
    public boolean hasStoragePermission() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                ActivityCompat.requestPermissions(ZortMusicActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
        // On API 23 and above, false means a request was just issued and the user has not answered
        // yet.
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted or cancelled request delivers empty arrays and has no answer to act on.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first result is read, matching the single permission that hasStoragePermission
        // requests.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("LOG", "Permission: " + permissions[0] + "was " + grantResults[0]);
        } else {
            // On denial the dialog offers two ways out: asking again re-runs the request, which
            // can bring this method back, and the other button finishes the activity.
            MessageDialog builder = new MessageDialog(ZortMusicActivity.this);
            builder.setCancelable(true);
            builder.setTitleText(getString(R.string.dialogBase_tvTitle));
            builder.setPositiveButtonText(getText(R.string.tamam).toString());
            builder.setNegativeButtonText(getText(R.string.cikis).toString());
            builder.setMessageText(getText(R.string.galeri_izin).toString());
            builder.setDialogListener(new DialogListenerAdapter() {
                @Override
                public void onPositive() {
                    super.onPositive();
                    hasStoragePermission();
                }

                @Override
                public void onNegative() {
                    super.onNegative();
                    finish();
                }
            });
            builder.show();
        }
    }

    private void bindViews() {
        mediaPlayerLayout = findViewById(R.id.media_player_layout);
        mediaPlayerLayout.setVisibility(View.GONE);

        musicNameView= findViewById(R.id.music_name);
        musicTimeView = findViewById(R.id.music_time);

        playButton = findViewById(R.id.play_button);
        pauseButton = findViewById(R.id.pause_button);
        fastForwardButton = findViewById(R.id.fast_forward_button);
        rewindButton = findViewById(R.id.rewind_button);
        closeButton = findViewById(R.id.close_button);

        pauseButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        fastForwardButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    private void searchSongs(String searchTerm) {
        // The host comes from a string resource, and the search term is appended to the path as
        // typed, so for top 2016 the URL ends in s/f/top 2016.
        final String BASE_URL = "http://" + getResources().getText(R.string.zaa) + ".biz/";
        String url = BASE_URL + "s/f/" + searchTerm;
        // Results are cleared before the request, and the list is refilled only on success.
        // The list shows them cleared, and a search still running is cancelled so it adds no rows.
        songs.clear();
        if (songListAdapter != null) {
            songListAdapter.notifyDataSetChanged();
        }
        if (httpClient != null) {
            httpClient.cancelAllRequests(true);
        }
        // A fresh client is made for each search, with up to 20 retries, a 5000 ms timeout
        // setting, at most 10 connections and a Chrome user agent string.
        httpClient = new AsyncHttpClient();
        httpClient.setMaxRetriesAndTimeout(20, 5000);
        httpClient.setMaxConnections(10);
        httpClient.setUserAgent("Chrome/41.0.2228.0");
        httpClient.get(ZortMusicActivity.this, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is turned into a String with the platform default charset before Jsoup
                // parses it.
                Document doc = Jsoup.parse(new String(responseBody));
                // Three parallel selections: the i-th li carrying a data-sound-url attribute, the
                // i-th title and the i-th time together form one Song, so the page must list them
                // in the same order.
                Elements urlList = doc.select("li[data-sound-url]");
                Elements songTitleElements = doc.select("b.cplayer-data-sound-title");
                Elements songTimeElements = doc.select("em.cplayer-data-sound-time");
                for (int i = 0; i < songTitleElements.size(); ++i) {
                    Song song = new Song();
                    song.url = urlList.get(i).attr("data-sound-url");
                    song.title = songTitleElements.get(i).text();
                    song.duration = songTimeElements.get(i).text();
                    songs.add(song);
                }
                // showSongs hides the loading indicator and attaches a new adapter over the filled
                // list.
                showSongs();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every failure, 404 or otherwise, shows the no-result message and hides the
                // loading indicator, leaving the list empty.
                if (statusCode == 404) {
                    Toast.makeText(getBaseContext(), getResources().getText(R.string.noResult), Toast.LENGTH_LONG).show();
                    hideLoading();
                } else {
                    Toast.makeText(getBaseContext(), getResources().getText(R.string.noResult), Toast.LENGTH_LONG).show();
                    hideLoading();
                }
            }
        });
    }

    /**
     * Builds a new adapter over the shared songs list and gives each row a dialog in which the
     * positive button downloads the song and the negative button streams it.
     */
    private void showSongs() {
        hideLoading();
        recyclerView.setVisibility(View.VISIBLE);
        songListAdapter = new SongListAdapter(ZortMusicActivity.this, songs);
        songListAdapter.setOnSongClickListener(new SongListAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(int id, final int position) {
                final MessageDialog dlgAlert = new MessageDialog(ZortMusicActivity.this);

                dlgAlert.setCancelable(true);
                dlgAlert.setTitleText(getResources().getString(R.string.download_low) + " & " + getResources().getString(R.string.listen_low));
                dlgAlert.setPositiveButtonText(getText(R.string.download).toString());
                dlgAlert.setNegativeButtonText(getText(R.string.listen).toString());
                // position indexes the shared songs list, which is the adapter's data, so it
                // refers to the tapped row as long as no new search has replaced the list's
                // contents.
                dlgAlert.setMessageText(songs.get(position).title + ", " + getResources().getText(R.string.beforeListen));
                dlgAlert.setDialogListener(new DialogListenerAdapter() {
                    @Override
                    public void onPositive() {
                        super.onPositive();
                        // A song with an empty URL is not downloaded, and no download is counted
                        // for it.
                        if (songs.get(position).url.equals("")) {
                            return;
                        }
                        // The download is queued before the counter is updated, so an ad never
                        // delays the request.
                        downloadSong(songs.get(position).title, songs.get(position).url);
                        Toast.makeText(ZortMusicActivity.this, getResources().getText(R.string.sarki_download), Toast.LENGTH_SHORT).show();

                        int counter = ClickCounter.getCount(ZortMusicActivity.this, "download");
                        if (counter < downloadLimit) {
                            counter++;
                            ClickCounter.setCount(ZortMusicActivity.this, "download", counter);
                        } else {
                            ClickCounter.setCount(ZortMusicActivity.this, "download", 0);
                            showAdIfDue();
                        }
                    }

                    @Override
                    public void onNegative() {
                        super.onNegative();
                        // Songs with an empty URL are skipped without any message, as with
                        // downloads.
                        if (!songs.get(position).url.equals("")) {
                            showLoading();
                            Toast.makeText(ZortMusicActivity.this, getResources().getText(R.string.sarki_play), Toast.LENGTH_SHORT).show();
                            // playSong hides the loading indicator once the data source is set;
                            // playback itself starts later, in onPrepared.
                            playSong(songs.get(position).url, songs.get(position).title, songs.get(position).duration);

                            int counter = ClickCounter.getCount(ZortMusicActivity.this, "listen");
                            // Listens are kept in their own listen counter but are compared
                            // against downloadLimit.
                            if (counter < downloadLimit) {
                                counter++;
                                ClickCounter.setCount(ZortMusicActivity.this, "listen", counter);
                            } else {
                                ClickCounter.setCount(ZortMusicActivity.this, "listen", 0);
                                showAdIfDue();
                            }
                        }

                    }
                });
                dlgAlert.show();
            }
        });
        recyclerView.setAdapter(songListAdapter);

    }

    /**
     * Queues the song with the system DownloadManager, which then fetches it outside this activity
     * and saves it as the title plus .mp3 in the public Downloads folder; a title of a/b becomes
     * a_b.mp3.
     */
    private void downloadSong(String songname, String downloadUrl) {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Allowed on mobile data and Wi-Fi, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setTitle(songname);
        request.setDescription(songname + " " + getResources().getText(R.string.downloadSong));
        // Song titles come from the web; a slash must not lead outside the download folder
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, songname.replace('/', '_') + ".mp3");
        // The notification stays visible while downloading and after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // enqueue returns the id of the queued download, which is kept in downloadId.
        downloadId = downloadManager.enqueue(request);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Links the search view to the toolbar search item; searchView was assigned in onCreate,
        // which runs before the menu is created.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // reset and then release free the player's resources when the activity goes away; the
        // player cannot be used after this.
        mediaPlayer.reset();
        mediaPlayer.release();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search, and only otherwise asks whether to leave the app.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {

            MessageDialog dlgAlert = new MessageDialog(ZortMusicActivity.this);
            dlgAlert.setTitleText(getText(R.string.information).toString());
            dlgAlert.setPositiveButtonText(getText(R.string.yes).toString());
            dlgAlert.setNegativeButtonText(getText(R.string.cancel).toString());
            dlgAlert.setMessageText(getResources().getText(R.string.sureExit).toString());
            dlgAlert.setDialogListener(new DialogListenerAdapter() {
                @Override
                public void onPositive() {
                    super.onPositive();
                    // showAdIfDue consults no counter, so an ad is tried on every confirmed exit
                    // before the activity finishes.
                    showAdIfDue();
                    finish();
                }
            });
            dlgAlert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from voice search: the recognizer returns candidate phrases, best first.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                String searchWrd = matches.get(0);
                if (!TextUtils.isEmpty(searchWrd)) {
                    // Only a non-empty first match is put into the search field.
                    searchView.setQuery(searchWrd, false);
                }
            }
            return;
        }
        // Any other result falls through to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The loading indicator is looked up on each call rather than kept in a field; showLoading and
     * hideLoading only toggle its visibility.
     */
    public void showLoading() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
    }


    @Override
    public void onClick(View view) {
        // Handle clicks on the player controls
        switch (view.getId()) {
            case R.id.rewind_button:
                // Jumps back 5000 ms from the current position; from 12000 ms it seeks to 7000 ms.
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);
                break;
            case R.id.pause_button:
                mediaPlayer.pause();
                break;
            case R.id.play_button:
                mediaPlayer.start();
                break;
            case R.id.close_button:
                // reset stops playback and returns the player to its idle state, so the next song
                // must go through playSong again.
                mediaPlayer.reset();
                mediaPlayerLayout.setVisibility(View.GONE);
                break;
            case R.id.fast_forward_button:
                // Jumps forward 5000 ms; from 12000 ms it seeks to 17000 ms.
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
                break;
        }
    }

    /*
     * Media Playback
     *
     * */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Any playback error resets the player to idle, so the controls have no prepared stream to
        // act on until the next playSong, which also clears this flag.
        hasPlaybackError = true;
        mediaPlayer.reset();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reached once prepareAsync finishes; it starts playback, then shows the controls with the
        // name and time that playSong stored before preparing.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            mediaPlayerLayout.setVisibility(View.VISIBLE);
            musicNameView.setText(musicName);
            musicTimeView.setText(musicTime);
        }
    }

    /**
     * Stores the name and time for onPrepared, points the player at the URL and starts
     * asynchronous preparation; if the data source cannot be set, it returns early and the player
     * stays idle.
     */
    public void playSong(String songUrl, String name, String time) {
        hasPlaybackError = false;
        musicName = name;
        musicTime = time;
        // reset comes first because setDataSource is only accepted while the player is idle, and
        // the player may still hold the previous song.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        currentUrl = songUrl;
        try {
            mediaPlayer.setDataSource(songUrl);
            hideLoading();
        } catch (IOException e) {
            hideLoading();
            e.printStackTrace();
            // Without a data source the player stays idle and cannot be prepared.
            return;
        }
        // The listeners are set before prepareAsync so that onPrepared and onError are in place
        // when preparation ends.
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.prepareAsync();
    }
}
