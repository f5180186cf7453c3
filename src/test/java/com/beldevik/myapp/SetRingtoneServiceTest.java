/*
 * Checks SetRingtoneService the way the screens start it. Each test builds the intent extras, runs
 * the service's onHandleIntent on the test thread, then drains the main looper so that posted
 * local broadcasts and toasts arrive. setUp registers a receiver that records broadcast actions in
 * arrival order. The test then checks that action list, the list ScreenHost.mediaStore() returns,
 * the latest toast and the system default sound.
 */
package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SetRingtoneService started as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Audio524441/playlist_964923_647135_524441";

    private final List<String> actions = new ArrayList<>();
    /**
     * Taken from ScreenHost.mediaStore() in setUp; the failure test expects it to stay empty.
     */
    private List<ContentValues> inserted;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        inserted = ScreenHost.mediaStore();
        IntentFilter filter = new IntentFilter("com.beldevik.myapp.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.beldevik.myapp.SetRingtoneService.ERROR");
        // Every category on an incoming intent must appear in the filter, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    private void start(AudioItem item, int ringtoneType) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.beldevik.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // onHandleIntent is called directly after create(), so the work runs synchronously here
        // instead of on the IntentService worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so without
        // idling, actions would still be empty when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unreadableFileSendsErrorAndChangesNoDefault() {
        start(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals("com.beldevik.myapp.SetRingtoneService.ERROR", actions.get(0));
        assertTrue(inserted.isEmpty());
        // The expected text formats unable_to_set_sound with the alarm_sound string as its
        // argument, which matches the TYPE_ALARM passed to start.
        assertEquals(context.getString(R.string.unable_to_set_sound, context.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
