/*
 * Tests how DownloadService reacts to broadcasts. The cases are a stop request from settings with
 * and without only_stop_all, a switch between Wi-Fi and mobile networks, the ejection of external
 * storage, and the wake and Wi-Fi locks around the first and the last download. Each test holds a
 * segment on the loopback server so that a task is mid-download when the broadcast arrives.
 */
package com.evvifen.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;

import com.evvifen.download.manager.DownloadService;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

public class DownloadServiceTest extends DownloadTestBase {

    @Test
    public void stopFromSettingsPausesAndWithoutOnlyStopAllEmptiesTheQueue() throws Exception {
        hold("/v1/seg1.ts");
        module.putVideo(Arrays.asList(video("v1"), video("v2")));
        awaitRequested("/v1/seg1.ts");

        // With only_stop_all the running task pauses, while the waiting one stays WAITING in the
        // queue.
        app.sendBroadcast(new Intent(DownloadService.ACTION_STOP_FROM_SETTING).putExtra("only_stop_all", true));
        awaitState("v1", Constant.VideoState.PAUSING);
        assertEquals("WAITING", dlState("v2"));

        // Without the extra the queue is emptied, so getDlVideos returns null. The paused task's
        // database row keeps PAUSING.
        app.sendBroadcast(new Intent(DownloadService.ACTION_STOP_FROM_SETTING));
        await("queue emptied", () -> module.getDlVideos("") == null);
        assertEquals("PAUSING", row("v1").getState());
    }

    @Test
    public void lossOfWifiPausesAndItsReturnResumes() throws Exception {
        hold("/v1/seg1.ts");
        module.putVideo(Collections.singletonList(video("v1")));
        awaitRequested("/v1/seg1.ts");

        // A mobile active network counts as losing Wi-Fi, which pauses the running download.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitState("v1", Constant.VideoState.PAUSING);

        // The segment is released before Wi-Fi returns, so the resumed download can run to DONE.
        release("/v1/seg1.ts");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitState("v1", Constant.VideoState.DONE);
    }

    @Test
    public void cardEjectPausesTheTasksWritingToIt() throws Exception {
        hold("/v1/seg1.ts");
        module.putVideo(Arrays.asList(video("v1"), video("v2")));
        awaitRequested("/v1/seg1.ts");

        // The eject names the external storage directory. Both the running task and the waiting
        // task write there, so both pause.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
        awaitState("v1", Constant.VideoState.PAUSING);
        awaitState("v2", Constant.VideoState.PAUSING);
    }

    @Test
    public void theLocksGoWhenTheLastDownloadEndsAndComeBackWithTheNext() throws Exception {
        hold("/v1/seg1.ts");
        module.putVideo(Collections.singletonList(video("v1")));
        awaitRequested("/v1/seg1.ts");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The Wi-Fi lock is read through reflection from the service's private field.
        Field field = DownloadService.class.getDeclaredField("wifiLock");
        field.setAccessible(true);
        WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) field.get(service.get());
        assertTrue(wakeLock.isHeld() && wifiLock.isHeld());

        release("/v1/seg1.ts");
        awaitState("v1", Constant.VideoState.DONE);
        // Both locks are released once no download is running.
        await("locks released", () -> !wakeLock.isHeld() && !wifiLock.isHeld());

        module.putVideo(Collections.singletonList(video("v2")));
        // The locks are taken again as putVideo returns, before v2 has made any progress.
        assertTrue(wakeLock.isHeld() && wifiLock.isHeld());
        awaitState("v2", Constant.VideoState.DONE);
    }
}
