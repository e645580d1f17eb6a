package com.renbebex.dev1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Track screen. Started with a track (location as the intent's data, title in extra TITLE), it
 * looks the track up and plays it through SoundboardService, or shows why it can't; its details
 * control reads the track's tags (dialog 3 meanwhile) and shows them in dialog 2.
 */
public class Audioplayer_1602020290_2b3865b844 extends Activity {

    static final String EXTRA_TITLE = "com.renbebex.dev1.extra.TITLE";

    String errorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailLocation;
    boolean detailsReady;
    private String detailText;
    private AudioItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track);
        item = new AudioItem(getIntent().getStringExtra(EXTRA_TITLE), getIntent().getDataString());
        ((TextView) findViewById(R.id.track_title)).setText(item.title);
        TextView error = findViewById(R.id.track_error);
        // Started from the launcher there is no track to look up.
        if (item.location != null) {
            new TrackLookup(this, item.location, new Audioplayer_1602020290_2b3865b844$16(this, item),
                    () -> error.setText(errorMessage)).start();
        }
    }

    /** The details control's click: reads the track's details, then shows them. */
    public void showDetails(View view) {
        showDialog(3);
        new Thread(this::readDetails).start();
    }

    // Off the main thread: reads the tags of a local track, then hands on to $17, $18 or $19.
    private void readDetails() {
        try {
            String path = TrackLookup.localPath(item.location);
            if (path == null) {
                runOnUiThread(new Audioplayer_1602020290_2b3865b844$18(this, item));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            retriever.release();
            TrackInfo info = (artist + album + genre).isEmpty()
                    ? null : new TrackInfo(artist, album, genre);
            runOnUiThread(() -> new Audioplayer_1602020290_2b3865b844$17(this, item).onTrackInfo(info));
        } catch (Exception e) {
            runOnUiThread(new Audioplayer_1602020290_2b3865b844$19(this));
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return new AlertDialog.Builder(this).setTitle(R.string.track_details)
                .setMessage(detailText).create();
    }

    // Plays the address the look-up found, under the item's title.
    static void access$3300(Audioplayer_1602020290_2b3865b844 activity, AudioItem item,
            TrackLookupResult result) {
        activity.startService(new Intent("com.renbebex.dev1.soundboard.action.URL",
                Uri.parse(result.url), activity, SoundboardService.class)
                .putExtra(EXTRA_TITLE, item.title));
    }

    // Puts the six detail fields into the text dialog 2 shows.
    static void access$5100(Audioplayer_1602020290_2b3865b844 activity) {
        activity.detailText = activity.getString(R.string.track_details_text, activity.detailTitle,
                activity.detailArtist, activity.detailAlbum, activity.detailGenre,
                activity.detailComment, activity.detailLocation);
    }

    // The old details stop counting while the fields are filled anew.
    static void access$5300(Audioplayer_1602020290_2b3865b844 activity) {
        activity.detailsReady = false;
    }

    // Drops the old details dialog so dialog 2 is built anew.
    static void access$5500(Audioplayer_1602020290_2b3865b844 activity) {
        activity.removeDialog(2);
    }
}
