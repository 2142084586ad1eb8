package com.ixtero.aghani.halaturk;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bundled track the default ringtone, notification or alarm sound: copies it from the
 * assets to the public folder of that type, adds it to the media store and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET with the type, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra("com.ixtero.aghani.halaturk.SetRingtoneService.RINGTONE_TYPE", -1);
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
        String assetPath = folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, new File(item.getUri()).getName());

        // Throws FileNotFoundException naming the asset when it isn't bundled.
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A row left from setting the same track before is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
