/*
 * Unit checks of separate app pieces under Robolectric: the Wi-Fi state receiver, the
 * keyboard-aware frame layout, the Utils input checks, HTTP fetches against the local radio
 * service, network and screen-size checks, analytics and encoding helpers, the info notification
 * and LogWrapper's release switch. Each test drives one piece directly and reads the result from
 * Robolectric shadows such as the log, the notification manager and the connectivity manager.
 * isReleaseBuild on the shared SettingsFromServer instance is set by two tests and decides whether
 * LogWrapper writes.
 */
package com.dalrovex.alarmclock;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;

import com.dalrovex.notifications.NotificationUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects only ERROR entries under the "===" tag, so sdkCallsAndHelpers can require that its
     * SDK calls logged no errors.
     */
    private static List<ShadowLog.LogItem> errors() {
        List<ShadowLog.LogItem> l = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("==="))
            if (i.type == Log.ERROR) l.add(i);
        return l;
    }

    @Test
    public void wifiReceiverCallsBackOnlyWhenWifiIsEnabled() {
        // A one-element array lets the lambda increment the count.
        int[] calls = {0};
        WifiActionReceiver receiver = new WifiActionReceiver();
        receiver.setCallback(() -> calls[0]++);
        app.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // ENABLING and DISABLED must be ignored; only ENABLED counts.
        for (int state : new int[]{WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_DISABLED,
                WifiManager.WIFI_STATE_ENABLED})
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        // An intent with no state extra must be ignored too, so the expected total is 1.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, calls[0]);
    }

    @Test
    public void frameLayoutTellsWhetherTheKeyboardShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> heard = new ArrayList<>();
        CustomFrameLayout layout = new CustomFrameLayout(activity);
        // The listener may fire on every measure, so only its last value is checked.
        layout.setListener(heard::add);
        activity.setContentView(layout);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(false, heard.get(heard.size() - 1));
        int full = layout.getHeight();
        // Measuring 200 px shorter than the laid-out height reads as a keyboard taking the space.
        layout.measure(View.MeasureSpec.makeMeasureSpec(layout.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(full - 200, View.MeasureSpec.EXACTLY));
        assertEquals(true, heard.get(heard.size() - 1));
    }

    @Test
    public void hourAndMinuteEntryChecks() {
        // Each input is also the assertion message, so a failure names it; empty and null count as
        // valid.
        for (String ok : new String[]{"", null, "0", "09", "19", "23", "123"})
            assertTrue(ok, Utils.isValidHours(ok));
        for (String bad : new String[]{"24", "30", "2a", "a1"})
            assertFalse(bad, Utils.isValidHours(bad));
        for (String ok : new String[]{"", null, "7", "00", "59", "999"})
            assertTrue(ok, Utils.isValidMinutes(ok));
        for (String bad : new String[]{"60", "a5", "5a"})
            assertFalse(bad, Utils.isValidMinutes(bad));
    }

    /** Job 18's dynamic station 8: its page fetched, its script picks the stream URL from it. */
    @Test
    public void fetchesAndChecksUrlsOnTheRadioService() throws Exception {
        String base = LocalAlarmClock.radioService.baseUrl();
        String page = Utils.getText(base + "/page/8");
        assertTrue(page, page.startsWith("<!DOCTYPE html><html>"));
        // The script finds data-stream=" in the page and returns the text up to the next quote, or
        // null when absent; for station 8's page that is base + /stream/89.
        String script = "function ff(page) { var key = 'data-stream=\"'; var i = page.indexOf(key);"
                + " if (i < 0) return null; i += key.length; return page.substring(i, page.indexOf('\"', i)); }";
        assertEquals(base + "/stream/89", Utils.executeJS(app, script, page));

        String dead;
        // Port 0 asks for a free port, and closing the socket on leaving the block leaves that
        // port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
        assertEquals(200, Utils.getResponseCode(base + "/settingsFromServer"));
        assertEquals(404, Utils.getResponseCode(base + "/nothing"));
        // An unreachable host gives -1 rather than an HTTP status.
        assertEquals(-1, Utils.getResponseCode(dead));
        // A working stream needs 30 s of data; here the failures: no server, 404, early end.
        assertNull(Utils.checkUrl(dead));
        assertNull(Utils.checkUrl(base + "/stream/999"));
        assertNull(Utils.checkUrl(base + "/page/8"));
    }

    @Test
    public void networkAndScreenChecks() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no Wi-Fi network info set, the check is false.
        assertFalse(Utils.checkWIFIInternetConn(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.checkWIFIInternetConn(app));

        // With no active network, the callback receives false before the call returns, with no
        // looper idling.
        shadowOf(cm).setActiveNetworkInfo(null);
        Boolean[] online = {null};
        Utils.isInternetAvailable(app, value -> online[0] = value);
        assertEquals(false, online[0]);

        assertFalse(Utils.isBigScreen(Robolectric.buildActivity(Activity.class).setup().get()));
        // Qualifiers apply to activities built afterwards; a 600 dp width counts as a big screen.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp");
        assertTrue(Utils.isBigScreen(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void sdkCallsAndHelpers() {
        SettingsFromServer.getInstance().isReleaseBuild = false;
        // The value is 80 'x' characters, built by replacing the NULs of a fresh char array.
        Utils.sendActivityEventToAnalytics(FirebaseAnalytics.getInstance(app), "type", "ad_sdk",
                new String(new char[80]).replace('\0', 'x'));
        assertFalse(Utils.isGooglePlayServicesAvailable(app));
        // No ERROR entries under "===" may follow the analytics and Play services calls.
        assertEquals(new ArrayList<>(), errors());
        assertEquals("4.3", Utils.getAppVersionName(app));

        assertArrayEquals(new int[]{3, -1, 0}, Utils.toIntArray(Arrays.asList(3, -1, 0)));
        // Form encoding: space becomes +, & and = are escaped, and я becomes its two UTF-8 bytes
        // D1 and 8F.
        assertEquals("a+b%26c%3D%D1%8F", Utils.encodeUtf8Silent("a b&c=я"));
        assertNull(Utils.encodeUtf8Silent(null));
        // Bytes are joined with '-', so -2 shows as "--2"; a single byte gets no separator.
        assertEquals("1--2-3", Utils.bytesToString(new byte[]{1, -2, 3}));
        assertEquals("7", Utils.bytesToString(new byte[]{7}));
    }

    @Test
    public void infoNotificationPostsAndClears() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationUtils.notifyInfoNotification(app, "denied");
        // With the permission denied, nothing is posted.
        assertEquals(0, shadowOf(nm).size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationUtils.notifyInfoNotification(app, "first");
        // Both posts use the same ID, so the second replaces the first and one notification
        // remains.
        NotificationUtils.notifyInfoNotification(app, "Next alarm: 07:30");
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(12);
        assertEquals("Next alarm: 07:30", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationUtils.NOTIFICATION_DEFAULT_CHANNEL_ID, n.getChannelId());

        NotificationUtils.getInstance(app).clear();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void logWrapperLogsOnlyOutsideReleaseBuilds() {
        // The release pass must log nothing; the non-release pass logs one entry per level.
        for (boolean release : new boolean[]{true, false}) {
            SettingsFromServer.getInstance().isReleaseBuild = release;
            LogWrapper.w("parts", "w");
            LogWrapper.v("parts", "v");
            LogWrapper.e("parts", "e", new Exception());
        }
        List<Integer> types = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("parts"))
            types.add(i.type);
        // Only the non-release pass logged, so exactly one warning, one verbose and one error
        // entry remain, in call order.
        assertEquals(Arrays.asList(Log.WARN, Log.VERBOSE, Log.ERROR), types);
    }
}
