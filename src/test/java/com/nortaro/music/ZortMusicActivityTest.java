/*
 * Drives ZortMusicActivity under Robolectric against the local MusicSite catalog and the logging
 * ad classes. launch builds the activity and waits for the launch search, and each test then taps
 * rows, answers dialogs and inspects the shadows of toasts, dialogs, the download manager and the
 * media player. Work that finishes off the main thread is awaited with waitFor, which polls and
 * idles the main looper, while clicks and dialog presses idle the looper once. Ads are counted as
 * log lines tagged "Ads", one for each ad shown.
 */
package com.nortaro.music;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaro.music.util.ClickCounter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZortMusicActivityTest {
    /**
     * The first catalog song. launch registers it with the player shadow as 200000 ms long with no
     * preparation delay, so it can be prepared, played and seeked.
     */
    private static final String SUMMER = "http://mp3site.biz/mp3/1.mp3";
    private ActivityController<ZortMusicActivity> controller;
    private ZortMusicActivity activity;
    /**
     * The newest MediaPlayer that the app created, captured by the create listener in launch.
     */
    private MediaPlayer player;

    @BeforeClass
    public static void startSite() throws Exception {
        MusicSite.start();
    }

    /** Starts the activity as the host does and waits for the launch search's rows. */
    @Before
    public void launch() throws Exception {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SUMMER), new ShadowMediaPlayer.MediaInfo(200000, 0));
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(ZortMusicActivity.class).setup();
        activity = controller.get();
        waitFor(() -> list().getAdapter() != null);
    }

    @Test
    public void launchListsTopSongsWithPlayerBarHidden() {
        assertEquals(View.GONE, activity.findViewById(R.id.media_player_layout).getVisibility());
        assertEquals(Arrays.asList("Top 2016 Summer Hits 3:45", "AC/DC Top 2016 Cover 4:12", "Top 2016 Live Session 5:03"), rows());
    }

    @Test
    public void searchListsTheSiteSongsAndClosesTheField() throws Exception {
        // The site matches regardless of case, and only Rainy Day Remix holds both words.
        submit("rainy REMIX");
        // This is checked straight after submit, before any looper idle, so the loader must
        // already be visible at that point.
        assertEquals(View.VISIBLE, loader().getVisibility());
        waitFor(() -> loader().getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Rainy Day Remix 2:58"), rows());
        assertFalse(searchView().isSearchOpen());
    }

    @Test
    public void searchWithNoMatchToastsNoResult() throws Exception {
        submit("nothing like this");
        waitFor(() -> loader().getVisibility() == View.GONE);
        // The site answers 404 when nothing matches, and the test expects the noResult toast for
        // it.
        assertEquals(activity.getString(R.string.noResult), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheFieldThenAsksToExit() {
        openSearch();
        pressBack();
        // The first back press only closes the field and opens no dialog.
        assertFalse(searchView().isSearchOpen());
        assertNull(ShadowDialog.getLatestDialog());
        pressBack();
        // The second back press asks to exit. Negative keeps the activity, and positive after a
        // third back press finishes it.
        assertEquals(activity.getString(R.string.sureExit), dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        pressBack();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
    }

    @Test
    public void voiceResultFillsTheFieldWithoutSubmitting() {
        // Child 1 is the voice button, which MaterialSearchView builds hidden.
        View voiceButton = searchView().getChildAt(1);
        assertEquals(View.GONE, voiceButton.getVisibility());
        searchView().setVoiceSearch(true);
        voiceButton.performClick();
        ShadowActivity.IntentForResult recognizer = shadowOf(activity).getNextStartedActivityForResult();
        // 9999 is MaterialSearchView.REQUEST_VOICE.
        assertEquals(9999, recognizer.requestCode);
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("rainy day", "rainy")));
        shadowOf(activity).receiveResult(recognizer.intent, Activity.RESULT_OK, result);
        // The first recognition result fills the field. The list keeps its three launch rows,
        // which shows that no search was submitted.
        assertEquals("rainy day", searchField().getText().toString());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void downloadEnqueuesTheSongInDownloads() {
        // Row 1 is the AC/DC song; its dialog downloads on positive and listens on negative.
        tapRow(1);
        assertEquals(activity.getString(R.string.download_low) + " & " + activity.getString(R.string.listen_low), dialogText(android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("AC/DC Top 2016 Cover, " + activity.getString(R.string.beforeListen), dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(0));
        assertEquals("http://mp3site.biz/mp3/2.mp3", request.getUri().toString());
        assertEquals("AC/DC Top 2016 Cover", request.getTitle());
        // The slash in the title becomes an underscore in the file name under the public Download
        // folder.
        assertTrue(request.getDestination().getPath().endsWith("/Download/AC_DC Top 2016 Cover.mp3"));
        assertEquals(activity.getString(R.string.sarki_download), ShadowToast.getTextOfLatestToast());
        // Row 2 has an empty URL in the catalog, so downloading it enqueues nothing and the count
        // stays 1.
        tapRow(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void listenPlaysTheSongAndShowsThePlayerBar() {
        listen(0);
        assertEquals(activity.getString(R.string.sarki_play), ShadowToast.getTextOfLatestToast());
        // The player can play because launch registered media info for SUMMER.
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player_layout).getVisibility());
        assertEquals("Top 2016 Summer Hits", ((TextView) activity.findViewById(R.id.music_name)).getText().toString());
        assertEquals("3:45", ((TextView) activity.findViewById(R.id.music_time)).getText().toString());
    }

    @Test
    public void songWithEmptyUrlIsNeitherPlayedNorCounted() {
        listen(2);
        // With an empty URL the player never leaves IDLE, no toast appears and the "listen" count
        // stays 0.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, ClickCounter.getCount(activity, "listen"));
    }

    @Test
    public void playerBarControlsThePlayer() {
        listen(0);
        click(R.id.pause_button);
        assertFalse(player.isPlaying());
        int paused = player.getCurrentPosition();
        click(R.id.fast_forward_button);
        click(R.id.fast_forward_button);
        click(R.id.rewind_button);
        // Two fast forwards and one rewind net +5000 ms from the paused position.
        assertEquals(paused + 5000, player.getCurrentPosition());
        click(R.id.play_button);
        assertTrue(player.isPlaying());
        click(R.id.close_button);
        // Close leaves the player in IDLE, which is the reset state rather than the released one,
        // and hides the bar.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
        assertEquals(View.GONE, activity.findViewById(R.id.media_player_layout).getVisibility());
    }

    @Test
    public void playbackErrorResetsAndDestroyReleasesThePlayer() {
        // setDataSource for song 2 throws this IOException, so listening to it leaves the player
        // bar hidden.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://mp3site.biz/mp3/2.mp3"), new IOException("unreachable"));
        listen(1);
        assertEquals(View.GONE, activity.findViewById(R.id.media_player_layout).getVisibility());
        listen(0);
        // onError is called by hand here, and the player must end up reset to IDLE.
        activity.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
        controller.pause().stop().destroy();
        // END is the shadow's state after release, so destroying the activity releases the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void refusedStoragePermissionExplainsAndAsksAgainOrExits() {
        // Answers the first request for a result, made at launch, with RESULT_CANCELED and no
        // data, and no explanation dialog follows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        activity.hasStoragePermission();
        refuseStoragePermission();
        // A refusal of the direct request brings the galeri_izin explanation.
        assertEquals(activity.getString(R.string.galeri_izin), dialogText(android.R.id.message));
        // Positive asks for the permission again, and that request is refused too. Negative on the
        // second explanation finishes the activity.
        press(DialogInterface.BUTTON_POSITIVE);
        refuseStoragePermission();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everySecondSubmittedSearchShowsAnAd() throws Exception {
        // The expected count of ad lines after each of three searches: none after the first, one
        // after the second, and still one after the third.
        for (int ads : new int[]{0, 1, 1}) {
            submit("top 2016");
            waitFor(() -> loader().getVisibility() == View.GONE);
            assertEquals(ads, ShadowLog.getLogsForTag("Ads").size());
        }
    }

    @Test
    public void newSearchDropsTheRowsAndTheSearchThatItReplaces() throws Exception {
        // Holding the class lock blocks MusicSite's synchronized search handler, so both searches
        // stay pending while the second submit and the row click happen.
        synchronized (MusicSite.class) {
            submit("top 2016");
            submit("rainy remix");
            // The clicked row belongs to the rows that the new search drops, so no dialog may
            // open.
            list().getChildAt(1).performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        waitFor(() -> loader().getVisibility() == View.GONE);
        // Only the second search's rows remain, even though the first search's answer also arrives
        // once the lock is released.
        assertEquals(Arrays.asList("Rainy Day Remix 2:58"), rows());
    }

    /** The rows that the list shows, each its title and its time. */
    List<String> rows() {
        RecyclerView list = list();
        // A measure and layout pass at 480 by 800 px makes the RecyclerView create and bind its
        // rows; without it the list has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of 25 ms, about 10 s, idling the main looper each time so that
        // posted results can land before the next check.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.my_recycler_view);
    }

    private View loader() {
        return activity.findViewById(R.id.avloadingIndicatorView);
    }

    private com.nortaro.music.component.MaterialSearchView searchView() {
        return activity.findViewById(R.id.search_view);
    }

    private EditText searchField() {
        // The text field is child 0 of MaterialSearchView.
        return (EditText) searchView().getChildAt(0);
    }

    /**
     * Clicks the toolbar's search item, which opens the field through MaterialSearchView's
     * menu-item listener.
     */
    private void openSearch() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        assertTrue(searchView().isSearchOpen());
    }

    private void submit(String query) {
        openSearch();
        searchField().setText(query);
        // The search action reaches MaterialSearchView's editor listener, as the keyboard's search
        // key would.
        searchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void pressBack() {
        // Down and then up are sent, as in a real key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Answers the activity's latest permission request with a refusal, as the host does. */
    private void refuseStoragePermission() {
        // The permission request arrives as an activity started for a result, with the permission
        // names in an extra. The answer carries the names and their results back in the same way.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissions);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
    }

    private void tapRow(int position) {
        // rows lays out the list first, so the child at this position exists.
        rows();
        list().getChildAt(position).performClick();
    }

    private void listen(int position) {
        tapRow(position);
        // Negative is the listen button of the row dialog.
        press(DialogInterface.BUTTON_NEGATIVE);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so that work posted by the click has run before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
