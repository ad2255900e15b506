/*
 * Handles one intent at a time on the IntentService worker thread. It picks the shared folder from
 * the ringtone type, describes the file in ContentValues, copies the asset through the media store
 * and sets it as the default sound. action starts as the error broadcast and switches to
 * RINGTONE_SET only after both the copy and the default succeed. So any IOException ends in an
 * error broadcast.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a playlist item's asset audio to the shared ringtone, notification or alarm folder,
 * registers it with the media store and makes it the default sound of the given type. The
 * result goes out as a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Types other than notification and alarm, including a missing extra, fall back to the
        // ringtone folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // The file name is the last path segment of the item's uri. The whole uri is also the
        // file's path inside the asset folder.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName returns null for an unknown extension, which puts a null MIME
        // type in the values.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // At most one of the three flags is true: the one matching the type. The sound is always
        // marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String action = BROADCAST_ERROR;
        try {
            // The asset path is the folder, a slash, then the item's uri.
            InputStream in = getAssets().open(folder + "/" + item.uri);
            Uri soundUri;
            OutputStream out;
            // From Android 10 on the media store places the file itself; before, the file is
            // written to the shared folder and registered by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store creates the entry under RELATIVE_PATH in the chosen folder, and
                // the bytes are then written through the returned uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(soundUri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs creates the public folder if it is missing. Its result is not checked, so
                // a failure shows up when the FileOutputStream throws.
                dir.mkdirs();
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                // DATA records the absolute path, so the media store entry points at the file
                // written here.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // copy closes both streams, whether or not it succeeds.
            copy(in, out);
            // The default is set to the media store uri, not to the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 at end of stream, writing only the count
     * actually read each time.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
