/*
 * Runs the app's server requests on a two-thread pool and hands every result back on the main
 * thread through a Handler. getStations and getStationsByIds share two maps keyed by the request
 * string: a cache of error-free responses that expire after serverConnectorRequestCacheTime, and a
 * list of weakly held callbacks for each request in flight, so identical concurrent requests cause
 * one network call. Those maps are read and changed only by the calling thread and by runnables on
 * the main looper, never by pool threads. The other methods fetch a site through JavaScript,
 * refresh SettingsFromServer or send listening statistics, without caching or merging.
 */
package com.dalrovex.alarmclock;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConnector {
    private static ServerConnector ins = new ServerConnector();
    /**
     * An entry exists only while its request is in flight: the first caller creates it and
     * dispatch removes it. Weak references let a waiting callback, and anything it holds, be
     * collected before the reply arrives; a collected one is skipped.
     */
    private Map<String, List<WeakReference<Callback>>> callbacks = new
            HashMap<String, List<WeakReference<Callback>>>();
    /**
     * Maps a request string to its last error-free response and the time it was stored, in
     * milliseconds; a stale entry is dropped when the same request is next asked for.
     */
    private final Map<String, Pair<ServerResponse, Long>>requestCache =
            new HashMap<String, Pair<ServerResponse, Long>>();
    /**
     * At most two tasks run at once; further requests wait in the pool's queue.
     */
    private final Executor executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ServerConnector getInstance() {
        return ins;
    }

    /**
     * Downloads ds.getSite() and runs ds.getFunc() on the page text through Utils.executeJS; the
     * callback gets that result, or null if either step throws an Exception. Nothing here is
     * cached or merged, and the callback is held strongly until it runs.
     */
    public void getUrlsFromSite(Context context, final DynamicStream ds,
                                final Callback callback) {
        executor.execute(() -> {
            String resp = null;
            try {
                String siteResp = Utils.getText(ds.getSite());
                resp = Utils.executeJS(context, ds.getFunc(), siteResp);
            } catch (Exception e) {
                if (SettingsFromServer.getInstance().logToACRACaughtErrors)
                    ACRA.getErrorReporter().handleSilentException(
                            new Exception("Caught in try-catch urlId=" +
                                                  ds.id, e));
            }

            final String finalResp = resp;
            // Posted after a failure too, so the callback also learns of errors, as null, on the
            // main thread.
            handler.post(() -> {
                callback.callback(finalResp);
            });
        });
    }

    /**
     * Drops every weak reference to this exact callback object, matched by identity, from all
     * in-flight lists; references already cleared are left for dispatch to discard. Calling it
     * before registering keeps a callback waiting on at most one request, so after a caller
     * switches from one search to another it gets only the newer reply.
     */
    public void removeCallback(Callback<ServerResponse> callback) {
        for (List<WeakReference<Callback>> callbackList : callbacks.values()) {
            for (Iterator<WeakReference<Callback>> iterator =
                 callbackList.iterator(); iterator.hasNext(); ) {
                Callback registered = iterator.next().get();
                if (registered != null && registered == callback) {
                    iterator.remove();
                }
            }
        }
    }

    public void getStations(int country_id, int genre_id, int offset, String search,
                            String packageName, String appVersion,
                            final String adid, Callback<ServerResponse> callback) {
        // The request string is both the URL and the key for the cache and the in-flight map, so
        // requests differing in any parameter, such as offset or language, are fetched separately.
        // Without an adid the &u parameter is left out; with one it is sent as Utils.bytesToString
        // of its UTF-8 bytes.
        final String request = "/m/s?p=a&o=" + offset + "&g=" + genre_id + "&c=" + country_id +
                "&n=" + Utils.encodeUtf8Silent(search) +
                "&pn=" + Utils.encodeUtf8Silent(packageName) +
                "&v=" + Utils.encodeUtf8Silent(appVersion) +
                "&co=" + RadioListFragment.countPerRequest +
                "&lang=" + Utils.encodeUtf8Silent(Locale.getDefault().getLanguage()) +
                (adid != null ? "&u=" +
                        Utils.bytesToString(adid.getBytes(Charset.forName("UTF-8"))) : "");

        // A fresh cache hit calls back at once on the caller's thread, before this method returns.
        // With the default three-minute cache time, a response stored at time t serves the same
        // request at t plus two minutes, while at t plus four minutes the entry is removed and the
        // request is fetched again.
        if (requestCache.containsKey(request) &&
                System.currentTimeMillis() - requestCache.get(request).second <
                        SettingsFromServer.getInstance().serverConnectorRequestCacheTime) {
            callback.callback(requestCache.get(request).first);
            // Also drops the callback from any request still in flight, so an older reply won't
            // reach it after this one.
            removeCallback(callback);
            return;
        } else
            requestCache.remove(request);

        // The same request is already in flight: a callback already in its list is left alone, any
        // other is moved off other lists and added here, and no second network call starts.
        if (callbacks.containsKey(request)) {
            for (WeakReference<Callback> callbackRef :
                    callbacks.get(request)) {
                if (callbackRef.get() == callback) {
                    return;
                }
            }
            removeCallback(callback);
            callbacks.get(request).add(new WeakReference<Callback>(callback));
            return;
        } else {
            // First caller for this request: its list is created before the task starts, so
            // identical requests made meanwhile join it.
            removeCallback(callback);
            List<WeakReference<Callback>> callbackList =
                    new LinkedList<WeakReference<Callback>>();
            callbackList.add(new WeakReference<Callback>(callback));
            callbacks.put(request, callbackList);
        }

        executor.execute(() -> {
            ServerResponse sr = null;
            String resp = null;
            try {
                resp = UrlConnectionTask.getSafe(request);
            } catch (Exception e) {
                LogWrapper.e("===", "try-catch", e);
                if (SettingsFromServer.getInstance().logToACRACaughtErrors)
                    ACRA.getErrorReporter().handleSilentException(
                            new Exception("Caught in try-catch " + request, e));
                sr = new ServerResponse(null,null, e);
            }
            if (sr == null) {
                try {
                    // Each station's streamIds is filled from u_ids and changeBitrate(0) is called
                    // on it. A body that parses to no object, or has no stations list, throws here
                    // and is caught, so the callbacks get an error response instead.
                    sr = new Gson().fromJson(resp, ServerResponse.class);
                    for (int i = 0; i < sr.stations.size(); i++) {
                        sr.stations.get(i).streamIds =
                                sr.stations.get(i).u_ids;
                        sr.stations.get(i).changeBitrate(0);
                    }
                } catch (Exception e) {
                    LogWrapper.e("===", "try-catch", e);
                    ACRA.getErrorReporter().handleSilentException(
                            new Exception("Caught in try-catch " + request +
                                                  " resp:" + resp, e));
                    sr = new ServerResponse(null,null, e);
                }
            }

            final ServerResponse finalSr = sr;
            // Runs on the main thread. A success is cached before any callback runs, so a callback
            // that asks for the same request again gets the cached reply instead of joining the
            // list being walked. Every live callback gets the same response, error or not, and the
            // key is then removed so the next identical request starts anew or hits the cache.
            Runnable postFunc = () -> {
                if (finalSr != null && finalSr.ex == null)
                    requestCache.put(request, new Pair<ServerResponse, Long>(
                            finalSr, System.currentTimeMillis()));

                if (callbacks.containsKey(request))

                    for (Iterator<WeakReference<Callback>> iterator =
                         callbacks.get(request).
                                 iterator(); iterator.hasNext(); ) {
                        WeakReference<Callback> callbackRef =
                                iterator.next();
                        if (callbackRef != null) {
                            Callback cb = callbackRef.get();

                            if (cb != null)
                                cb.callback(finalSr);
                        }
                        iterator.remove();
                    }
                callbacks.remove(request);
            };

            handler.post(postFunc);
        });
    }

    /**
     * Same cache and in-flight scheme as getStations, keyed by "/getStationsByIds" plus
     * ids.toString(); for a list [3, 7] that is "/getStationsByIds[3, 7]", so the same ids in
     * another order make another key. appVersion and packageName are sent but are not in the key,
     * so calls differing only in them share a result.
     */
    public void getStationsByIds(Collection<Long> ids, String appVersion, String packageName,
                                 Callback<ServerResponse> callback) {
        final String request = "/getStationsByIds" + ids.toString();

        if (requestCache.containsKey(request) &&
                System.currentTimeMillis() - requestCache.get(request).second <
                        SettingsFromServer.getInstance().serverConnectorRequestCacheTime) {
            callback.callback(requestCache.get(request).first);
            removeCallback(callback);
            return;
        } else
            requestCache.remove(request);

        if (callbacks.containsKey(request)) {
            for (WeakReference<Callback> callbackRef :
                    callbacks.get(request)) {
                if (callbackRef.get() == callback) {
                    return;
                }
            }
            removeCallback(callback);
            callbacks.get(request).add(new WeakReference<Callback>(callback));
            return;
        } else {
            removeCallback(callback);
            List<WeakReference<Callback>> callbackList =
                    new LinkedList<WeakReference<Callback>>();
            callbackList.add(new WeakReference<Callback>(callback));
            callbacks.put(request, callbackList);
        }

        executor.execute(() -> {
            // The body is a JSON POST of ids, version, package and encoded language; each later
            // stage runs only while sr is still null, so the first failure decides the error
            // response.
            JSONObject jsonObject = new JSONObject();
            ServerResponse sr = null;
            String resp = null;
            try {
                jsonObject.put("ids", new JSONArray(ids));
                jsonObject.put("v", appVersion);
                jsonObject.put("package", packageName);
                jsonObject.put("lang", Utils.encodeUtf8Silent(Locale.getDefault().
                        getLanguage()));
            } catch (Exception e) {
                LogWrapper.e("===", "try-catch", e);
                ACRA.getErrorReporter().handleSilentException(
                        new Exception("Caught in try-catch " +
                                              jsonObject.toString(), e));
                sr = new ServerResponse(null,null, e);
            }

            if (sr == null) {
                try {
                    resp = UrlConnectionTask.postSafe("/getStationsByIds", jsonObject.toString());
                } catch (Exception e) {
                    LogWrapper.e("===", "try-catch", e);
                    if (SettingsFromServer.getInstance().logToACRACaughtErrors)
                        ACRA.getErrorReporter().handleSilentException(
                                new Exception("Caught in try-catch " +
                                                      jsonObject.toString(), e));
                    sr = new ServerResponse(null,null, e);
                }
            }
            if (sr == null) {
                try {
                    sr = new Gson().fromJson(resp, ServerResponse.class);
                    for (int i = 0; i < sr.stations.size(); i++) {
                        sr.stations.get(i).streamIds =
                                sr.stations.get(i).u_ids;
                        sr.stations.get(i).changeBitrate(0);
                    }
                } catch (Exception e) {
                    LogWrapper.e("===", "try-catch " + jsonObject.toString() + " resp: " + resp, e);
                    ACRA.getErrorReporter().handleSilentException(
                            new Exception("Caught in try-catch " +
                                                  jsonObject.toString() + " resp: " + resp, e));
                    sr = new ServerResponse(null,null, e);
                }
            }
            if (callback != null) {
                final ServerResponse finalSr = sr;
                Runnable postFunc = () -> {
                    if (finalSr != null && finalSr.ex == null)
                        requestCache.put(request, new Pair<ServerResponse, Long>(
                                finalSr, System.currentTimeMillis()));

                    if (callbacks.containsKey(request))

                        for (Iterator<WeakReference<Callback>> iterator =
                             callbacks.get(request).
                                     iterator(); iterator.hasNext(); ) {
                            WeakReference<Callback> callbackRef =
                                    iterator.next();
                            if (callbackRef != null) {
                                Callback cb = callbackRef.get();

                                if (cb != null)
                                    cb.callback(finalSr);
                            }
                            iterator.remove();
                        }
                    callbacks.remove(request);
                };

                handler.post(postFunc);
            }
        });
    }

    /**
     * Fetches settings for the package on a pool thread and passes them to
     * SettingsFromServer.updateSettings on the main thread; nothing is cached or merged, and a
     * failure yields a response with no settings.
     */
    public void getSettingsFromServer(final Context context, String packageName) {
        executor.execute(() -> {
            final String request = "/settingsFromServer?package=" +
                    Utils.encodeUtf8Silent(packageName);
            ServerResponse sr = null;
            String resp = null;
            try {
                resp = UrlConnectionTask.getSafe(request);
            } catch (Exception e) {
                LogWrapper.e("===", "try-catch", e);
                if (SettingsFromServer.getInstance().logToACRACaughtErrors)
                    ACRA.getErrorReporter().handleSilentException(
                            new Exception("Caught in try-catch " + request, e));
                sr = new ServerResponse(null,null, e);
            }

            if (sr == null) {
                try {
                    sr = new Gson().fromJson(resp, ServerResponse.class);
                } catch (Exception e) {
                    LogWrapper.e("===", "try-catch", e);
                    ACRA.getErrorReporter().handleSilentException(
                            new Exception("Caught in try-catch" + request +
                                                  " resp: " + resp, e));
                    sr = new ServerResponse(null,null, e);
                }
            }

            final ServerResponse finalSr = sr;
            // An empty body parses to no response at all, and like a failure it keeps the settings.
            Runnable postFunc = () -> {
                SettingsFromServer.updateSettings(finalSr != null ? finalSr.settingsFromServer : null, context);
            };

            handler.post(postFunc);
        });
    }

    /**
     * Fire-and-forget: the reply is ignored and any Throwable is caught on the pool thread. The
     * station name, package and version are URL-encoded, while the ids, time and deviceId go into
     * the query as they are.
     */
    public void sendStatisticsToServerAsync(final long id,
                                            final long uid,
                                            final String stationName,
                                            final long effectiveTime,
                                            final String packageName,
                                            final String appVersion,
                                            final String deviceId) {
        executor.execute(() -> {
            try {
                UrlConnectionTask.get(SettingsFromServer.getInstance().urlForRadioStatistics +
                        "/addstat?rid=" + id +
                        "&ruid=" + uid +
                        "&s=" + Utils.encodeUtf8Silent(stationName) +
                        "&t=" + effectiveTime +
                        "&pn=" + Utils.encodeUtf8Silent(packageName) +
                        "&v=" + Utils.encodeUtf8Silent(appVersion) +
                        "&did=" + deviceId);
            } catch (Throwable e) {
                if (SettingsFromServer.getInstance().logToACRACaughtErrors)
                    ACRA.getErrorReporter().handleSilentException(
                            new Exception("Caught in try-catch", e));
                LogWrapper.e("===", "try-catch", e);
            }
        });
    }
}
