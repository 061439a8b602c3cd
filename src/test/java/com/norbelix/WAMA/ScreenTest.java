/*
 * Tests the player screen as a user sees it: title bar, control bar, rows, shuffle and repeat
 * toggles, menus, context menus and the time format. open() reuses one Host across reopenings
 * within a test, so a restart sees the same services, and it waits until there are rows. row()
 * forces a 480 by 800 measure and layout before it looks up a view holder. The current row is the
 * one whose title is bold. A long press shows an AlertDialog whose list items are MenuItems, and
 * longPress reads their titles.
 */
package com.norbelix.WAMA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private Audio558736 activity;

    /** Opens the screen with the host running its services and waits for the rows. */
    private void open() {
        // The host is created once per test, so a second open() after finish() shares it.
        if (host == null) {
            host = new Host();
        }
        activity = Robolectric.buildActivity(Audio558736.class).setup().get();
        host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Lays the list out again, as a frame would, and gives row i. */
    private View row(int i) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Only bound rows have view holders, so the layout above has to run first.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean marked(int i) {
        Typeface typeface = ((TextView) row(i).findViewById(R.id.item_title)).getTypeface();
        // A bold title marks the current track, and a null typeface counts as not marked.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String sharedText() {
        // Takes the next started activity, which must be a plain send intent, and returns its
        // text.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses row i and gives the titles of the context menu it shows. */
    private List<String> longPress(int i) {
        assertTrue(row(i).performLongClick());
        // The latest dialog is the context menu that the long press opened.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < items.getCount(); n++) {
            titles.add(((MenuItem) items.getItem(n)).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void opensWithTitleControlBarAndRows() {
        open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Audio Player", toolbar.getTitle().toString());
        // The only listed parent is this screen, so there is no up arrow.
        assertNull(toolbar.getNavigationIcon());
        // With nothing playing, the control bar shows "No track" and the play button, with pause
        // hidden.
        assertEquals("No track", text(activity.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Remote Track", text(row(1), R.id.item_title));
        assertEquals("A track played from a web server.", text(row(1), R.id.item_description));
        assertTrue(marked(0));
        assertFalse(marked(1));

        ((PlaylistAdapter) list().getAdapter()).playlist.items.get(2).description = "";
        list().getAdapter().notifyDataSetChanged();
        assertEquals(View.GONE, row(2).findViewById(R.id.item_description).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleAndSurviveARestart() {
        open();
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // While shuffle is off its tint differs from the play button's. Turning it on gives it the
        // same tint.
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The first repeat click gives the one-track icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());

        // Finishing and reopening with the same host must restore both modes, in the indicators
        // and as checked menu items.
        activity.finish();
        open();
        play = (ImageView) activity.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // Repeat cycles through one track, all tracks and off, and off drops the play button's
        // tint.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertFalse(play.getColorFilter().equals(repeat.getColorFilter()));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShareSendsListeningTo() {
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Share sends "Listening to " followed by the current row's title.
        assertEquals("Listening to Sample Tone", sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        open();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previousAndNextWithoutAServiceMoveTheMarkedRow() {
        // Offline the playlist is built from the track arrays at once, and no service answers.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Binding to the audio and cache services fails, so next and prev work without any
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.norbelix.WAMA.audio.action.START");
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.norbelix.WAMA.AudioCache.action.START");
        // Uses no waitFor, because offline the rows exist as soon as setup returns.
        activity = Robolectric.buildActivity(Audio558736.class).setup().get();

        click(R.id.next);
        assertTrue(marked(1));
        assertFalse(marked(0));
        click(R.id.prev);
        assertTrue(marked(0));
        assertFalse(marked(1));
    }

    @Test
    public void longPressShowsTheRowMenuAndItsShareSendsTheTrack() {
        open();
        List<String> titles = longPress(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remote Track", shadowOf(dialog).getTitle().toString());
        assertTrue(titles.contains("Share"));
        assertTrue(titles.containsAll(Arrays.asList("Download and play", "Download", "Cancel download",
                "Play", "Pause", "Stop", "Rewind", "Delete download")));

        // Clicks the list entry at the position of "Share".
        dialog.getListView().performItemClick(null, titles.indexOf("Share"), 0);
        // A row's share text puts the track URI after its title.
        assertEquals("Listening to Remote Track https://example.com/audio/remote_track.mp3", sharedText());

        // The row actions carry the row's position too.
        titles = longPress(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, titles.indexOf("Play"), 0);
        // Picking Play starts the audio service with the row's position as TRACK_INDEX.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.norbelix.WAMA.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.norbelix.WAMA.extra.TRACK_INDEX", -1));
    }

    @Test
    public void onlyADownloadableFileRowOffersDownloads() {
        open();
        // Row 0, the asset, and row 2, the live stream, offer no Download, though the live row
        // still offers Share.
        assertFalse(longPress(0).contains("Download"));
        List<String> live = longPress(2);
        assertTrue(live.contains("Share"));
        assertFalse(live.contains("Download"));
    }

    @Test
    public void timeIsMinutesAndSecondsWithHoursPastAnHour() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms gives "0:59", so partial seconds are dropped and not rounded, and seconds are
        // always two digits.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // From 3600000 ms, which is one hour, hours come first and minutes are padded. 36123000 ms
        // is 10 h, 2 min, 3 s, which gives "10:02:03".
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}
