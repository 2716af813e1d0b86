/*
 * Starts SetRingtoneService with an AudioItem, a folder and a RingtoneManager type, and waits for
 * the broadcast action it answers with. set registers a one-shot receiver for both RINGTONE_SET
 * and ERROR before starting the service, then idles the main looper until an action arrives. The
 * tests then check the default sound URI and the flags of its row in HostMediaStore.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The asset folder handed to the service; the asset test reads its expected bytes from the
     * same path.
     */
    private static final String FOLDER = "Audio324131/playlist_805066_495624_324131";
    private static final String ASSET = "track_1.mp3";

    /**
     * Actions collected by the receiver. Each set call removes the one it waited for, so calls
     * never see each other's results.
     */
    private final List<String> results = new ArrayList<>();

    private String set(AudioItem item, int type) throws InterruptedException {
        Context app = Host.app();
        // Registered before startService so that a broadcast sent as soon as the service runs is
        // not missed. It unregisters itself after the first action, so each set call keeps exactly
        // one receiver.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET) {{ addAction(SetRingtoneService.ERROR); addCategory(Intent.CATEGORY_DEFAULT); }});
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        Host.settle();
        // Waits up to 500 rounds of 10 ms, about 5 seconds, for work done off the main thread to
        // post its broadcast. When none comes, remove(0) on the empty list throws
        // IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return results.remove(0);
    }

    @Test
    public void anAssetBecomesEachTypesDefaultSound() throws Exception {
        HostMediaStore store = HostMediaStore.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] asset;
        try (InputStream in = Host.app().getAssets().open(FOLDER + "/" + ASSET)) {
            // The asset is read whole in one call, taking available() as its length.
            asset = new byte[in.available()];
            in.read(asset);
        }
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Index t pairs each type with its flag column. For t = 1, the notification type, only
        // IS_NOTIFICATION must read 1, and IS_RINGTONE and IS_ALARM must read 0.
        for (int t = 0; t < types.length; t++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, set(new AudioItem(ASSET, "Bell", "", AudioItem.Type.ASSET), types[t]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), types[t]);
            // The content the service stored under the default URI must equal the asset byte for
            // byte.
            assertArrayEquals(asset, store.bytes(uri));
            try (Cursor row = Host.app().getContentResolver().query(uri, flags, null, null, null)) {
                row.moveToFirst();
                for (int f = 0; f < flags.length; f++)
                    assertEquals(flags[f], f == t ? 1 : 0, row.getInt(f));
            }
        }
    }

    @Test
    public void aLiveStreamChangesNothing() throws Exception {
        HostMediaStore.install();
        AudioItem stream = new AudioItem("http://radio.trending.test/Audio324131/stream", "Radio", "", AudioItem.Type.LIVE_STREAM);
        // ERROR together with a default ringtone URI that is still null shows that a stream is
        // refused and no setting is written.
        assertEquals(SetRingtoneService.ERROR, set(stream, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
    }
}
