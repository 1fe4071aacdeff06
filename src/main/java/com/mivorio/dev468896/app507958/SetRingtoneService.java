/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras,
 * and copyToMediaStore creates the media store entry and fills it from the stream that open picks.
 * Only a non-null entry is made the default sound. A null item or uri, a null entry, or an
 * IOException or RuntimeException along the way all end in ERROR.
 */
package com.mivorio.dev468896.app507958;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies the track (bundled asset, local file or remote file) into the
 * shared Ringtones / Notifications / Alarms folder through the media store and makes the copy the
 * default sound of that type. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev468896.app507958.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE, which also selects the Ringtones folder and
        // IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done = false;

        try {
            if (item != null && item.uri != null) {
                Uri soundUri = copyToMediaStore(item, folder, type);

                if (soundUri != null) {
                    // Reached only after the copy is done and its streams are closed, so the
                    // default is set to a fully written copy.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                    done = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            done = false;
        }
        Intent reply = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        // Receivers must list CATEGORY_DEFAULT in their filter, since an intent matches only
        // filters that hold all of its categories.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The media store entry of the copy, or null if the media store took none. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // For example, TYPE_ALARM picks DIRECTORY_ALARMS, and any type other than notification or
        // alarm lands in DIRECTORY_RINGTONES.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment names the copy (for example "songs/bell.mp3" gives "bell.mp3") and
        // is the title when item.title is null.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri soundUri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store places the file and hands out a stream to fill it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert gives null when the media store takes no entry; then no stream is opened and
            // the method returns null.
            out = soundUri != null ? resolver.openOutputStream(soundUri) : null;
        } else {
            File targetDir = Environment.getExternalStoragePublicDirectory(directory);
            File target = new File(targetDir, name);

            if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                throw new IOException("No folder " + targetDir);
            }
            // Before Q the file is written straight to target, truncating any file of the same
            // name, and the entry points at it through DATA.
            out = new FileOutputStream(target);
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
        if (out == null) {
            return null;
        }
        // Both streams close when the copy ends or throws; out is the first resource, so it closes
        // even if open fails.
        try (OutputStream copy = out; InputStream in = open(item, folder)) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                copy.write(buffer, 0, count);
            }
        }
        return soundUri;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder, for example "tones" and uri "bell.mp3", the asset "tones/bell.mp3" is
            // read; a null or empty folder reads uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }
}
