/*
 * Shows one track and plays it. onCreate builds an AudioItem from the starting intent and, when
 * there is a location, starts a TrackLookup. The lookup's listener either sends the address it
 * found to SoundboardService or stores an error message, which the third callback writes into the
 * error view. The details control opens progress dialog 3, reads tags on a worker thread, and
 * posts one of three UI-thread handlers. Two of them fill the shared detail fields and replace
 * dialog 3 with dialog 2; the third closes dialog 3 and shows a toast.
 */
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
import android.widget.Toast;

/**
 * Track screen. Started with a track (location as the intent's data, title in extra TITLE), it
 * looks the track up and plays it through SoundboardService, or shows why it can't; its details
 * control reads the track's tags (dialog 3 meanwhile) and shows them in dialog 2.
 */
public class Audioplayer_1602020290_2b3865b844 extends Activity {

    /**
     * The same key AudioService.titleOf reads, so the title travels with the play intent.
     */
    static final String EXTRA_TITLE = "com.renbebex.dev1.extra.TITLE";

    /**
     * Written by LookupListener.onError and read when the third TrackLookup argument runs.
     */
    String errorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailLocation;
    /**
     * False while the detail fields are being refilled and true once all of them are assigned.
     */
    boolean detailsReady;
    /**
     * Built by updateDetailText and read by onCreateDialog when dialog 2 is built.
     */
    private String detailText;
    private AudioItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track);
        // getDataString is null when the intent has no data, which leaves location null.
        item = new AudioItem(getIntent().getStringExtra(EXTRA_TITLE), getIntent().getDataString());
        ((TextView) findViewById(R.id.track_title)).setText(item.title);
        TextView error = findViewById(R.id.track_error);
        // Started from the launcher there is no track to look up.
        if (item.location != null) {
            new TrackLookup(this, item.location, new LookupListener(this, item),
                    () -> error.setText(errorMessage)).start();
        }
    }

    /** The details control's click: reads the track's details, then shows them. */
    public void showDetails(View view) {
        // Dialog 3 is shown before the worker starts, and every outcome of readDetails removes it.
        showDialog(3);
        new Thread(this::readDetails).start();
    }

    // Off the main thread: reads the tags of a local track, then hands on to TrackInfoDetails,
    // DetailsWithoutTrackInfo or TrackInfoError.
    private void readDetails() {
        try {
            String path = TrackLookup.localPath(item.location);
            // A null path means the track is not local, so the dialog shows only title and
            // location.
            if (path == null) {
                runOnUiThread(new DetailsWithoutTrackInfo(this, item));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            retriever.release();
            // Example: all three tags empty concatenate to "", so info is null and the fields
            // become empty; an artist alone gives TrackInfo(artist, "", "").
            TrackInfo info = (artist + album + genre).isEmpty()
                    ? null : new TrackInfo(artist, album, genre);
            runOnUiThread(() -> new TrackInfoDetails(this, item).onTrackInfo(info));
        } catch (Exception e) {
            // Any failure, such as a data source that can't be read, ends in the toast instead of
            // the dialog.
            runOnUiThread(new TrackInfoError(this));
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Mapping null to "" keeps the emptiness test working, since concatenating null would add
        // the text "null".
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 3 builds the details alert from the current detailText. Managed
        // dialogs are created once per id, so dialog 2 must be removed before it is shown again.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return new AlertDialog.Builder(this).setTitle(R.string.track_details)
                .setMessage(detailText).create();
    }

    // Plays the address the look-up found, under the item's title.
    static void playFoundTrack(Audioplayer_1602020290_2b3865b844 activity, AudioItem item,
            TrackLookupResult result) {
        // Sends the URL action with the found address as the intent's data and the item's title
        // under EXTRA_TITLE.
        activity.startService(new Intent("com.renbebex.dev1.soundboard.action.URL",
                Uri.parse(result.url), activity, SoundboardService.class)
                .putExtra(EXTRA_TITLE, item.title));
    }

    // Puts the six detail fields into the text dialog 2 shows.
    static void updateDetailText(Audioplayer_1602020290_2b3865b844 activity) {
        // The arguments follow the order title, artist, album, genre, comment, location, which the
        // format string's placeholders must match.
        activity.detailText = activity.getString(R.string.track_details_text, activity.detailTitle,
                activity.detailArtist, activity.detailAlbum, activity.detailGenre,
                activity.detailComment, activity.detailLocation);
    }

    // The old details stop counting while the fields are filled anew.
    static void invalidateDetails(Audioplayer_1602020290_2b3865b844 activity) {
        activity.detailsReady = false;
    }

    // Drops the old details dialog so dialog 2 is built anew.
    static void removeDetailsDialog(Audioplayer_1602020290_2b3865b844 activity) {
        activity.removeDialog(2);
    }

    /**
     * Listener bound to one item. A result is handed to the activity together with that item.
     */
    static final class LookupListener implements TrackLookup.Listener {
        final Audioplayer_1602020290_2b3865b844 outer;
        final AudioItem item;

        LookupListener(Audioplayer_1602020290_2b3865b844 paramSoundCloudTrackActivity, AudioItem paramAudioItem) {
            this.outer = paramSoundCloudTrackActivity;
            this.item = paramAudioItem;
        }

        @Override
        public final void onResult(TrackLookupResult paramResult) {
            // The result is played at once; nothing is stored on the activity.
            playFoundTrack(this.outer, this.item, paramResult);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message on the activity. Other codes are dropped.
            if ((code == -3) || (code == -1)) {
                this.outer.errorMessage = message;
            }
        }
    }

    /**
     * Fills the activity's detail fields for the item from the track info, then swaps dialog 3 for
     * dialog 2.
     */
    static final class TrackInfoDetails implements TrackInfoCallback {
        final Audioplayer_1602020290_2b3865b844 outer;
        final AudioItem item;

        TrackInfoDetails(Audioplayer_1602020290_2b3865b844 paramSoundCloudTrackActivity, AudioItem paramAudioItem) {
            this.outer = paramSoundCloudTrackActivity;
            this.item = paramAudioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo paramTrackInfo) {
            // Order: the progress dialog closes, the fields are refilled while invalid, the text
            // is built, the details are marked ready, and only then is the old dialog 2 dropped
            // and shown anew.
            this.outer.removeDialog(3);
            invalidateDetails(this.outer);
            this.outer.detailTitle = this.item.title;
            // Without track info, artist, album and genre become empty strings rather than null.
            if (paramTrackInfo != null) {
                this.outer.detailArtist = paramTrackInfo.artist;
                this.outer.detailAlbum = paramTrackInfo.album;
                this.outer.detailGenre = paramTrackInfo.genre;
            } else {
                this.outer.detailArtist = "";
                this.outer.detailAlbum = "";
                this.outer.detailGenre = "";
            }
            this.outer.detailComment = "";
            this.outer.detailLocation = this.item.location;
            updateDetailText(this.outer);
            // detailsReady becomes true only after every detail field has been assigned.
            this.outer.detailsReady = true;
            removeDetailsDialog(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Fallback with no track info. It shows the same details dialog with only title and location
     * filled and the other fields empty.
     */
    static final class DetailsWithoutTrackInfo implements Runnable {
        final Audioplayer_1602020290_2b3865b844 outer;
        final AudioItem item;

        DetailsWithoutTrackInfo(Audioplayer_1602020290_2b3865b844 paramSoundCloudTrackActivity, AudioItem paramAudioItem) {
            this.outer = paramSoundCloudTrackActivity;
            this.item = paramAudioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            invalidateDetails(this.outer);
            // The old dialog 2 goes before the fields change; the new text is in place before
            // showDialog builds it.
            removeDetailsDialog(this.outer);
            this.outer.detailTitle = this.item.title;
            this.outer.detailArtist = "";
            this.outer.detailAlbum = "";
            this.outer.detailGenre = "";
            this.outer.detailComment = "";
            this.outer.detailLocation = this.item.location;
            updateDetailText(this.outer);
            this.outer.detailsReady = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Runs when track info could not be obtained. It closes dialog 3 and shows a long toast.
     */
    static final class TrackInfoError implements Runnable {
        final Audioplayer_1602020290_2b3865b844 outer;

        TrackInfoError(Audioplayer_1602020290_2b3865b844 paramSoundCloudTrackActivity) {
            this.outer = paramSoundCloudTrackActivity;
        }

        @Override
        public final void run() {
            // Only the progress dialog closes; the detail fields and any earlier dialog 2 stay as
            // they were.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
