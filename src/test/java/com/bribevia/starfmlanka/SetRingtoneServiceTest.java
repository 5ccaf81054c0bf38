/*
 * Starts SetRingtoneService through the Host with one audio item, waits for the local broadcast it
 * answers with, then checks the file and the system setting it left. setAs registers one receiver
 * for both the success and the error action before starting the service, so whichever comes is
 * caught. Host steps deliver the start intent and run the main looper, where LocalBroadcastManager
 * hands broadcasts to receivers.
 */
package com.bribevia.starfmlanka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting an item's sound as the phone's ringtone or alarm through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Created before setAs registers anything, so the receiver goes to a fresh
     * LocalBroadcastManager instance.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service for one item and returns the broadcast it answers with. */
    private Intent setAs(String uri, AudioItem.AudioItemType itemType, String folder, int type) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // One receiver hears both outcomes, so a failure returns an answer instead of timing out.
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        builder.title = "Chime";
        builder.type = itemType;
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.example.starfmlanka.SetRingtoneService.AUDIO_ITEM", builder.build())
                .putExtra("com.example.starfmlanka.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.example.starfmlanka.SetRingtoneService.RINGTONE_TYPE", type));
        // Waits up to 5 seconds; only the first broadcast heard is returned.
        host.waitFor("the service's answer", () -> !heard.isEmpty(), 5000);
        return heard.get(0);
    }

    @Test
    public void anAssetIsCopiedAddedAndMadeTheDefaultRingtone() {
        Intent answer = setAs("chime.mp3", AudioItem.AudioItemType.ASSET, "Radio120876", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answer.getAction());
        // The copy keeps the asset's name and lands in the public ringtones folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.mp3");
        assertEquals(432, copy.length());

        // Robolectric's MediaStore takes no file path, so the default is the file's own address
        assertEquals(Uri.fromFile(copy).toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void aMissingFileIsReportedAndChangesNothing() {
        // A file address that points nowhere; the alarm type is used so the check below reads
        // ALARM_ALERT.
        Intent answer = setAs("file:///nowhere/gone.mp3", AudioItem.AudioItemType.FILE, null, RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, answer.getAction());
        assertTrue(answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("gone.mp3"));
        // No alarm setting was written at all, so the value stays null.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
