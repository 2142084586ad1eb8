/*
 * Runs each request on IntentService's worker thread, one at a time. onHandleIntent reads the
 * type, item and folder extras, calls setRingtone, and always sends exactly one broadcast:
 * RINGTONE_SET with the type, or ERROR with the same type and the exception's message. setRingtone
 * picks the public folder for the type, opens the asset, inserts a media store row and streams the
 * asset into it. Only then does it set the default sound.
 */
package com.ixtero.aghani.halaturk;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bundled track the default ringtone, notification or alarm sound: adds it to the media
 * store in the public folder of that type, copies it there from the assets and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET with the type, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 when the extra is missing. setRingtone rejects it like any type other than ringtone,
        // notification or alarm.
        int type = intent.getIntExtra("com.ixtero.aghani.halaturk.SetRingtoneService.RINGTONE_TYPE", -1);
        // The broadcast starts out as a success, and only its action and message change on
        // failure, so both outcomes carry the type.
        Intent broadcastIntent = new Intent("com.ixtero.aghani.halaturk.SetRingtoneService.RINGTONE_SET");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixtero.aghani.halaturk.SetRingtoneService.RINGTONE_TYPE", type);
        try {
            setRingtone((AudioItem) intent.getParcelableExtra("com.ixtero.aghani.halaturk.SetRingtoneService.AUDIO_ITEM"),
                    intent.getStringExtra("com.ixtero.aghani.halaturk.SetRingtoneService.AUDIO_FOLDER"), type);
        } catch (Exception e) {
            // IOException, SecurityException without the WRITE_SETTINGS grant, and the
            // IllegalArgumentException of missing extras.
            broadcastIntent.setAction("com.ixtero.aghani.halaturk.SetRingtoneService.ERROR");
            broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(broadcastIntent);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // The type and item are checked before the asset is opened or anything is inserted, so bad
        // parameters add no media store entry.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
        }
        if (item == null || item.getUri() == null) {
            throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
        }
        // Example: folder "Audio74269" and URI "song.mp3" give the asset path
        // "Audio74269/song.mp3". With no folder, the URI itself is the path.
        String assetPath = folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri();
        // Only the last path part names the new file; for example, "sub/song.mp3" gives
        // "song.mp3".
        String name = new File(item.getUri()).getName();
        // Throws FileNotFoundException naming the asset when it isn't bundled.
        InputStream in = getAssets().open(assetPath);
        Uri uri;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three flags is true, the one matching the type checked above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the folder, and refuses DATA.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                // Before Q, the file's path is given in DATA and its folder must exist first.
                // getContentUriForPath picks the media store volume for that path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            }
            uri = getContentResolver().insert(contentUri, values);
            // insert returns null when the provider adds no row; the IOException becomes an ERROR
            // broadcast.
            if (uri == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8192-byte chunks until read returns -1 at the end of the asset.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before the method goes on, so the whole file is written
                // before it becomes the default.
                out.close();
            }
        } finally {
            // The asset stream is closed whether the insert or the copy failed.
            in.close();
        }
        // Reached only after a successful insert and copy; any exception above skips it.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
