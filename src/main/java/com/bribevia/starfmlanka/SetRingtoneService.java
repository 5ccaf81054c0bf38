/*
 * IntentService runs onHandleIntent on a worker thread, one intent at a time. The steps go in a
 * fixed order: the copy makes the file, MediaStore gives its address, and RingtoneManager makes
 * that address the default. An exception at any step skips the rest and sends the error broadcast
 * instead of the success one.
 */
package com.bribevia.starfmlanka;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an item's sound the phone's ringtone, notification sound or alarm sound: copies its file
 * (an asset under the playlist's folder, or a file address) into the shared folder of that kind,
 * adds it to MediaStore and sets it as the default, then reports RINGTONE_SET or ERROR with local
 * broadcasts.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.example.starfmlanka.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.example.starfmlanka.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.example.starfmlanka.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.example.starfmlanka.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.starfmlanka.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.example.starfmlanka.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.example.starfmlanka.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; getDirectory also sends any unknown type to the ringtones
        // folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            // A null item fails here with a NullPointerException, which the catch below turns into
            // an error broadcast.
            File file = copyToSharedFolder(audioItem, folder, type);
            Uri uri = addToMediaStore(file, audioItem, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            broadcast.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        } catch (Exception e) {
            broadcast = new Intent(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            // Some exceptions carry no message, as a NullPointerException often does, so the class
            // name from toString is sent instead.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Every category on an intent must be in the receiver's IntentFilter, so receivers must
        // list CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToSharedFolder(AudioItem audioItem, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        // mkdirs runs only when the folder is missing. If it fails, the job ends before anything
        // is copied.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Unable to create " + directory);
        String path = Uri.parse(audioItem.uri).getPath();
        File file = new File(directory, new File(path != null ? path : audioItem.uri).getName());
        // The source is opened before the target is created, so a source that can't be opened
        // leaves no empty file behind.
        InputStream in = openItem(audioItem, folder);
        try {
            // Created inside the outer try, so the input is closed even when the output file can't
            // be opened.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private InputStream openItem(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            // Asset paths are relative to the assets root: folder "sounds" and uri "a.mp3" open
            // "sounds/a.mp3". A null or empty folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri);
        }
        // a plain path, or an address such as file:///sdcard/...
        if (Uri.parse(audioItem.uri).getScheme() == null) return new FileInputStream(audioItem.uri);
        // Addresses with a scheme, such as file: or http:, are read through java.net.URL. A scheme
        // without a handler throws MalformedURLException, an IOException.
        return new URL(audioItem.uri).openStream();
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The file's new MediaStore entry; the file's own address when MediaStore takes none. */
    private Uri addToMediaStore(File file, AudioItem audioItem, int type) {
        String path = file.getAbsolutePath();
        // For "b.mp3" the extension is "mp3". An extension MimeTypeMap doesn't know gives a null
        // type, stored below as audio/mpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, audioItem.artist);
        // For the three known types exactly one of these flags is true; any other type sets none,
        // though its file went to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException | SecurityException e) {
            // a MediaStore under scoped storage takes no file path
            uri = null;
        }
        // The file: address is the fallback when the insert throws or returns null.
        return uri != null ? uri : Uri.fromFile(file);
    }
}
