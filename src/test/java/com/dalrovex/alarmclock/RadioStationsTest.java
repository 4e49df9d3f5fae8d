/*
 * Drives RadioStationsActivity, AlarmListActivity and AlarmActivity under Robolectric against the
 * local radio service, and checks both what the screens show and what the service logged. Tests
 * read the service's request log through requests(prefix) and compare counts taken before and
 * after an action, not absolute counts. idle and passUntil poll a condition through
 * ServiceHost.idleUntil. open builds the activity and waits for its first page. serviceAt points
 * both service URLs at a dead port or a canned reply to force failures. Before each test a fresh
 * ServerConnector is swapped in, and after each test playback is stopped.
 */
package com.dalrovex.alarmclock;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station jobs (browse, filters, new stations, listen, choose, service errors) and the refreshes
 * of settings and alarm stations, all through the radio service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RadioStationsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the activity uses, so a test can seed or read keys such as
     * viewedNewStationsIds, alarms and the last-update times.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0);

    @Before
    public void newProcess() throws Exception {
        // ServerConnector is one per process, and each test starts as a new one: with an empty
        // cache, which keeps pages for the app's default time.
        Field ins = ServerConnector.class.getDeclaredField("ins");
        // The field is private static, hence setAccessible here and the null target in set.
        ins.setAccessible(true);
        ins.set(null, new ServerConnector());
    }

    @After
    public void stopPlayer() {
        // Runs after every test, whether or not it played anything, so a stream started by one
        // test does not carry into the next.
        ServiceHost.playService.stop();
    }

    private static void idle(BooleanSupplier condition) throws InterruptedException {
        // The 15000 is the limit passed on in every use of idle and passUntil; a false result from
        // idleUntil fails the test here.
        assertTrue(ServiceHost.idleUntil(condition, 15000));
    }

    /**
     * As idle, and the looper clock moves on 100 ms a step, as time passes on a device: animations,
     * delayed posts and the player's position follow that clock.
     */
    private static void passUntil(BooleanSupplier condition) throws InterruptedException {
        idle(() -> {
            // Each poll moves the clock on before it checks. A 300 ms animation, for example, is
            // done by about the third poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static RadioListFragment tab(RadioStationsActivity a, int i) {
        // Fragments are looked up by "f" plus the tab index, so tab 1 is "f1". That tab gives null
        // until the new tab has been opened, which is why callers check for null before using it.
        return (RadioListFragment) a.getSupportFragmentManager().findFragmentByTag("f" + i);
    }

    /**
     * Static so that a test can drive the lifecycle of the last opened activity, as the playing
     * test does with pause.
     */
    private static ActivityController<RadioStationsActivity> opened;

    private static RadioStationsActivity open(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume. The wait that follows means a caller can read the
        // first tab's list as soon as open returns.
        opened = Robolectric.buildActivity(RadioStationsActivity.class, intent).setup();
        RadioStationsActivity a = opened.get();
        idle(() -> tab(a, 0).stationList.size() > 0);
        return a;
    }

    private static List<String> names(RadioListFragment f) {
        List<String> l = new ArrayList<>();
        for (StationValues sv : f.stationList) l.add(sv.name);
        return l;
    }

    private static View row(RadioListFragment f, String name) {
        // Only rows the RecyclerView has laid out are child views, so a station below the visible
        // part is not found and the lookup ends in the AssertionError.
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (((TextView) v.findViewById(R.id.stationName)).getText().toString().equals(name)) return v;
        }
        throw new AssertionError("no row " + name);
    }

    private static RadioStationsActivity scrollToEnd(RadioStationsActivity a) {
        RecyclerView rv = tab(a, 0).getView().findViewById(R.id.recycler_view);
        // Scrolling to the last adapter position makes the list lay out its end row, which is what
        // asks for the next page. The activity is returned so the call fits inside idle conditions
        // and errorDialogAfter suppliers.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        return a;
    }

    /** Opens the dropdown and clicks the entry with that text. */
    private void pick(TextInputLayout menu, String text) {
        AutoCompleteTextView v = (AutoCompleteTextView) menu.getEditText();
        // Every entry whose text equals the given text is clicked. A text that no entry has leaves
        // the field as it was, and the final assert then fails.
        v.showDropDown();
        ListPopupWindow list = shadowOf((Application) app).getLatestListPopupWindow();
        for (int i = 0; i < v.getAdapter().getCount(); i++)
            if (text.equals(v.getAdapter().getItem(i))) {
                list.setSelection(i); // scrolls the entry into view
                // Idling between setSelection and the click lets the popup lay out the entry it
                // scrolled to before that entry is clicked.
                shadowOf(Looper.getMainLooper()).idle();
                list.performItemClick(i);
            }
        assertEquals(text, v.getText().toString());
    }

    private static <T> T last(List<T> l) {
        // Returns null for an empty list, so an assertEquals against it fails with a message
        // instead of throwing IndexOutOfBoundsException.
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    private static List<String> requests(String prefix) {
        List<String> l = new ArrayList<>();
        // The service logs each target as it came, query included, so the prefix "/m/s?" matches
        // only browse requests that carry a query.
        for (String r : LocalAlarmClock.radioService.requests()) if (r.startsWith(prefix)) l.add(r);
        return l;
    }

    private static String deadUrl() throws Exception {
        // The port is closed again as the try block ends, so the returned URL names a port that
        // was free a moment before and now has no listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    private static void serviceAt(String url) {
        // Setting both URLs to the same address leaves the app no second address, so every request
        // in the test goes to url.
        RadioStationsActivity.serviceUrl = url;
        RadioStationsActivity.fallbackServiceUrl = url;
    }

    /** Answers every request with 200 and this body; a captive portal sends a web page. */
    private static String replyUrl(String body) throws Exception {
        // A backlog of 50 lets connections queue while the single thread serves them one at a
        // time.
        ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // The reply goes out before the request is read. The 5000 ms read timeout keeps a
            // client that holds the connection open from stalling the loop.
            while (true) try (Socket c = s.accept()) {
                c.setSoTimeout(5000);
                // body.length() counts chars, which equals the byte count only for ASCII bodies
                // such as the two used here, "<html></html>" and "".
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                c.shutdownOutput();
                c.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (Exception e) {
                // next connection
            }
        });
        // A daemon thread, so the endless accept loop does not keep the JVM alive after the tests
        // end.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + s.getLocalPort();
    }

    /** Runs the action, waits for the error dialog it brings and closes it; no request follows it. */
    private static RadioStationsActivity errorDialogAfter(Supplier<RadioStationsActivity> action) throws InterruptedException {
        // Counting the dialogs shown so far keeps the check right however many dialogs earlier
        // steps have shown.
        int shown = ShadowDialog.getShownDialogs().size();
        RadioStationsActivity a = action.get();
        idle(() -> ShadowDialog.getShownDialogs().size() > shown);
        // One more idle lets a second dialog from the same failure appear, and the next assert
        // then demands exactly one new dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.error_generic), ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        // Neither tab may still have a request in progress. A tab that was never created counts as
        // idle.
        for (int i = 0; i < 2; i++) assertFalse(tab(a, i) != null && tab(a, i).isGetStationsRequestInProgress);
        d.dismiss();
        return a;
    }

    private static RadioStationsActivity openNewTab(RadioStationsActivity a) {
        // Clicks the tab's view rather than selecting the tab in code. Tab 1 holds the new
        // stations.
        a.<TabLayout>findViewById(R.id.tab_layout).getTabAt(1).view.performClick();
        return a;
    }

    @Test
    public void browseListsPagesWithImagesUntilAShortPage() throws Exception {
        RadioStationsActivity a = open(null);
        RadioListFragment f = tab(a, 0);
        assertEquals(Arrays.asList("Harbor Jazz FM", "Liberty Rock 101", "Prairie Country Daytime", "Thames Classical",
                "London Talk 24", "Britpop Hits", "Kellerjazz Berlin", "Rhein Klassik", "Radio Paris Pop", "Moskva Rock",
                "Techno Berlin", "Hamburg Nachrichten", "Maple Country"), names(f));
        ImageView img = row(f, "Harbor Jazz FM").findViewById(R.id.stationImg);
        // Waits until the pixel at (24, 24) is no longer 0xffc0c0c0, so the test passes only once
        // the bitmap drawn in the row has changed.
        idle(() -> ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(24, 24) != 0xffc0c0c0);
        assertFalse(f.isEndReached);
        // After the first page of 13, the next request carries offset 13. isEndReached turns true
        // while the list stays at 13, so that page brought nothing.
        idle(() -> scrollToEnd(a) != null && f.isEndReached);
        assertEquals(13, f.stationList.size());
        assertTrue(last(requests("/m/s?")).contains("&o=13&"));
        assertEquals(13, ((RecyclerView) f.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // A second visit within the cache time: both pages come from the cache, the second one
        // while the list lays out its end row.
        a.finish();
        // The browse requests are counted before the second visit, and the count is unchanged
        // after it: neither page went to the service.
        int fetched = requests("/m/s?").size();
        RadioStationsActivity again = open(null);
        idle(() -> scrollToEnd(again) != null && tab(again, 0).isEndReached);
        assertEquals(13, tab(again, 0).stationList.size());
        assertEquals(fetched, requests("/m/s?").size());
    }

    @Test
    public void countryGenreAndSearchReloadTheListAndTheFiltersItemTogglesThePanel() throws Exception {
        RadioStationsActivity a = open(null);
        RadioListFragment f = tab(a, 0);
        View content = a.findViewById(R.id.content);
        // Opening the filters slides the content down until its translation equals the panel's
        // bottom. passUntil moves the clock so the animation can finish.
        a.<View>findViewById(R.id.filters).performClick();
        View panel = (View) a.findViewById(R.id.menuGenre).getParent();
        passUntil(() -> content.getTranslationY() == panel.getBottom());

        pick(a.findViewById(R.id.menuConuntry), a.getString(R.string.germany));
        idle(() -> f.stationList.size() == 4);
        assertEquals(Arrays.asList("Kellerjazz Berlin", "Rhein Klassik", "Techno Berlin", "Hamburg Nachrichten"), names(f));
        a.<View>findViewById(R.id.search).performClick();
        Toolbar bar = a.findViewById(R.id.toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.search).getActionView()).setQuery("BERLIN", true);
        idle(() -> f.stationList.size() == 2);
        // Country, search text and genre narrow the same list together: 4, then 2, then 1 station.
        pick(a.findViewById(R.id.menuGenre), "Jazz");
        idle(() -> f.stationList.size() == 1);
        assertEquals("Kellerjazz Berlin", f.stationList.get(0).name);

        a.<View>findViewById(R.id.filters).performClick();
        // A second click slides the content back to translation 0.
        passUntil(() -> content.getTranslationY() == 0);
    }

    @Test
    public void newTabListsUnviewedFirstMarkedAndTheBadgeDropsAsTheyAreViewed() throws Exception {
        // Marks one of the three new stations as viewed, so the badge counts 2, not 3.
        prefs.edit().putString("viewedNewStationsIds", "[14]").commit();
        RadioStationsActivity a = open(null);
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabAt(1).getBadge().getNumber());
        openNewTab(a);
        idle(() -> tab(a, 1) != null && tab(a, 1).stationList.size() == 3);
        RadioListFragment f = tab(a, 1);
        // Unviewed stations come first and carry the marker. The viewed one comes last, with its
        // marker gone.
        assertEquals(Arrays.asList("Hamburg Nachrichten", "Techno Berlin", "Maple Country"), names(f));
        assertEquals(View.VISIBLE, row(f, "Techno Berlin").findViewById(R.id.newStationMarker).getVisibility());
        assertEquals(View.GONE, row(f, "Maple Country").findViewById(R.id.newStationMarker).getVisibility());
        // Showing the rows counts them as viewed: the badge goes away, and the stored list grows
        // from [14] to all three ids.
        idle(() -> tabs.getTabAt(1).getBadge() == null);
        assertEquals("[12,13,14]", prefs.getString("viewedNewStationsIds", null));
    }

    @Test
    public void aTappedStationPlaysWithItsUserAgentTitleAndStatisticsAndTheSheetTogglesAndSwitchesBitrate() throws Exception {
        RadioStationsActivity a = open(null);
        RadioListFragment f = tab(a, 0);
        TextView caption = a.findViewById(R.id.musicCaption);
        View play = a.findViewById(R.id.playButton);
        // Stream requests are counted before the tap because earlier steps may already have asked
        // for streams.
        int streams = requests("/stream/").size();
        row(f, "London Talk 24").performClick();
        idle(() -> requests("/stream/").size() > streams);
        assertEquals("/stream/61", last(requests("/stream/")));
        // The user agent is checked per station: London Talk 24 expects its own, Harbor Jazz FM
        // expects "Winamp" below.
        assertEquals("LondonTalkPlayer/2.0", last(LocalAlarmClock.radioService.streamUserAgents()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.playerLayout).getVisibility());
        assertEquals("London Talk 24", caption.getText().toString());
        // The song title and the statistics call come only as clock time passes, hence passUntil
        // rather than idle. The statistics call carries the station id 6 and the stream id 61.
        passUntil(() -> caption.getText().toString().equals("London Talk 24 - Morning Briefing"));
        passUntil(() -> !requests("/addstat?rid=6&ruid=61&").isEmpty());

        // The button's tag holds the playing state. The first click gives false, with the player
        // released. The second gives true and opens a new stream request.
        play.performClick();
        assertNull(ServiceHost.playService.player);
        assertEquals(false, play.getTag());
        play.performClick();
        assertEquals(true, play.getTag());
        idle(() -> requests("/stream/").size() > streams + 1);

        row(f, "Harbor Jazz FM").performClick();
        idle(() -> "/stream/11".equals(last(requests("/stream/"))));
        assertEquals("Winamp", last(LocalAlarmClock.radioService.streamUserAgents()));
        // The bitrate menu is a popup list. Clicking position 2 switches to stream 13, and the
        // menu then reads 320 kbps.
        a.<View>findViewById(R.id.menuBitrate).performClick();
        ListView bitrates = (ListView) shadowOf((Application) app).getLatestPopupWindow().getContentView();
        bitrates.performItemClick(null, 2, 2);
        idle(() -> "/stream/13".equals(last(requests("/stream/"))));
        assertEquals("320 kbps", a.<TextView>findViewById(R.id.menuBitrate).getText().toString());

        // Back on the screen, a tap before the service has connected again still pauses.
        opened.pause();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        play.performClick();
        idle(() -> ServiceHost.playService.player == null);
        assertEquals(false, play.getTag());
    }

    @Test
    public void chooseReturnsTheStationWithTheAlarmPosition() throws Exception {
        // The alarm position 3 goes in with the intent and is expected back unchanged in the
        // result.
        RadioStationsActivity a = open(new Intent(app, RadioStationsActivity.class).putExtra("alarmPosition", 3));
        row(tab(a, 0), "Thames Classical").findViewById(R.id.selectBtn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(3, result.getIntExtra("alarmPosition", -1));
        // The result carries the station as Gson JSON. urlId is the first of its two stream ids,
        // 1051.
        StationValues sv = new Gson().fromJson(result.getStringExtra("chosenStation"), StationValues.class);
        assertEquals(105, sv.id);
        assertEquals(Arrays.asList(1051L, 1052L), sv.streamIds);
        assertEquals(1051, sv.urlId);
    }

    @Test
    public void anUnreachableServiceOrABadReplyShowsTheErrorDialogAndTheListStays() throws Exception {
        // Down from the start: no new station ids are stored yet when the new tab opens.
        serviceAt(deadUrl());
        // Built without open(), which would wait for a first page that never comes.
        RadioStationsActivity down =
                errorDialogAfter(() -> Robolectric.buildActivity(RadioStationsActivity.class).setup().get());
        // Opening the new tab while the service is still down brings a second error dialog.
        errorDialogAfter(() -> openNewTab(down));
        assertTrue(tab(down, 0).stationList.isEmpty());

        serviceAt(LocalAlarmClock.radioService.baseUrl());
        RadioStationsActivity a = open(null);
        // The reply is a web page instead of JSON. Loading the next page fails, yet the 13
        // stations already shown stay.
        serviceAt(replyUrl("<html></html>"));
        errorDialogAfter(() -> scrollToEnd(a));
        assertEquals(13, tab(a, 0).stationList.size());
        errorDialogAfter(() -> openNewTab(a));

        // A reply that comes after the user has left the screen is dropped.
        newProcess();
        // The socket queues connections in its backlog but never accepts or answers them, so the
        // first request is still in progress when the activity is destroyed.
        try (ServerSocket unanswered = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            serviceAt("http://127.0.0.1:" + unanswered.getLocalPort());
            ActivityController<RadioStationsActivity> left = Robolectric.buildActivity(RadioStationsActivity.class).setup();
            assertTrue(tab(left.get(), 0).isGetStationsRequestInProgress);
            left.pause().stop().destroy();
        }
        // The condition is never true, so this only waits one second for the dropped request to
        // end after the activity is gone. The result is ignored.
        ServiceHost.idleUntil(() -> false, 1000);
    }

    @Test
    public void alarmListFetchesTheSettingsAtMostEvery12Hours() throws Exception {
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        // "gy" is the value the service's settings file carries.
        idle(() -> "gy".equals(SettingsFromServer.getInstance().aServices));
        assertTrue(app.getSharedPreferences(SettingsFromServer.APP_PREFERENCES, 0)
                .getString("settingsFromServer", "").contains("\"aServices\":\"gy\""));
        String q = "/settingsFromServer?package=com.dalrovex.alarmclock";
        int fetched = requests(q).size();
        // A second start soon after sends no settings request. The 300 ms wait gives a request
        // time to show up before the counts are compared.
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        ServiceHost.idleUntil(() -> false, 300);
        assertEquals(fetched, requests(q).size());

        // 12 hours on, an empty reply keeps them.
        prefs.edit().remove("lastUpdateOfSettings").commit();
        // With the stored time removed, the next start fetches again. The empty reply leaves the
        // stored "gy" in place.
        serviceAt(replyUrl(""));
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        ServiceHost.idleUntil(() -> false, 1000);
        assertEquals("gy", SettingsFromServer.getInstance().aServices);
    }

    @Test
    public void ringingScreenRelinksTheAlarmsStationsByIdOrOldIdAndKeepsTheirStream() throws Exception {
        // With no alarm stored yet, there is nothing to relink.
        Robolectric.buildActivity(AlarmActivity.class).setup();
        // The update time is stored even with no alarms, and the stored alarms read back as an
        // empty array.
        idle(() -> prefs.getLong("lastUpdateOfAlarmStations", 0) > 0);
        assertEquals("[]", prefs.getString("alarms", null));

        prefs.edit().remove("lastUpdateOfAlarmStations").commit();
        // Four alarms. Id 5 is not a current id: Thames Classical, id 105 in the choose test, is
        // found through its old ids, and its stream 1052 is kept. Id 1 keeps stream 12. Stream 999
        // no longer exists, so a stream with the nearest bitrate to 315 is taken. The empty alarm
        // has no radio and stays without one.
        prefs.edit().putString("alarms", "[{'radio':{'id':5,'urlId':1052,'bitrate':320}},{'radio':{'id':1,'urlId':12}},"
                + "{'radio':{'id':9,'urlId':999,'bitrate':315}},{}]").commit();
        Robolectric.buildActivity(AlarmActivity.class).setup();
        idle(() -> prefs.getLong("lastUpdateOfAlarmStations", 0) > 0);
        AlarmValues[] alarms = new Gson().fromJson(prefs.getString("alarms", null), AlarmValues[].class);
        assertEquals("Thames Classical", alarms[0].radio.name);
        assertEquals(1052, alarms[0].radio.urlId);
        assertTrue(alarms[0].radio.url.endsWith("/stream/1052"));
        assertEquals(12, alarms[1].radio.urlId);
        assertEquals(92, alarms[2].radio.urlId); // the stream gone, the nearest bitrate
        assertNull(alarms[3].radio);
    }
}
