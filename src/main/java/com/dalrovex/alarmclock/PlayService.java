/*
 * Plays either an internet radio stream or the bundled melody through ExoPlayer as a foreground
 * service, for alarms and for ordinary listening. onStartCommand and bound clients call start,
 * which resolves a station URL through the server (or falls back to the station's stored URL) and
 * builds a fresh player, or plays the raw melody when there is no station. Each playback start
 * first calls stop, so timers, watchdog handlers, the player and the notification belong to one
 * playback at a time. Player states, errors and two buffering watchdogs feed treatFail, which
 * retries after 700 ms and, for alarms failing for over 30 s, switches to the melody. Song titles
 * and buffering progress reach listeners through weakly held callbacks on the main thread.
 */
package com.dalrovex.alarmclock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.dalrovex.notifications.NotificationUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONObject;

public class PlayService extends Service implements AudioManager.OnAudioFocusChangeListener, Player.Listener {
    public static String START_PLAY = "START_PLAY";
    /**
     * Filled in asynchronously once Firebase returns the id, so it stays null until then and
     * statistics sent earlier pass null.
     */
    public static String APP_INSTALLATION_ID; //Firebase installation id
    /**
     * Shared by both startForeground calls and by the cancel in stop, so a new playback replaces
     * the previous notification.
     */
    private static final int NOTIFICATION_ID = 579;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set on a focus loss only while a player exists; a later focus gain consumes it to restart
     * the same playback.
     */
    private boolean lostAudioFocus;
    private boolean isPlaying;
    private boolean isPreparing;
    private boolean isAlarm;
    /**
     * Buffered duration in ms recorded at the last watchdog check; longBufferingRunnable measures
     * new buffer against it.
     */
    private long bufferSize;
    /**
     * Once true, getPlayerBufferPercent measures against 5000 ms instead of 2500 ms; stop clears
     * it.
     */
    boolean rebuffering;
    /**
     * Time of the first failure in the current alarm failure window, or 0 while no window is open.
     */
    long startOfFailConnectsInMillis;
    private AudioFocusRequest audioFocusRequest;
    private Handler uiBufferingHandler;
    private Handler uiHandlerForLongBuffering;
    private Timer timerForRiseUpVolume;
    /**
     * Current ramp step out of allVolumeParts; riseVolume applies volume * volumeParts /
     * allVolumeParts percent of the stream maximum.
     */
    private int volumeParts = 1;
    private int allVolumeParts = 9;
    String currentMelodyFromPhonePath;
    StationValues currentPlayingRadio;
    SimpleExoPlayer player;
    String songTitle;

    /**
     * Target stream volume as a percentage of the maximum; -1 until a start sets it.
     */
    private int volume = -1;
    Timer timerForRerun;
    /**
     * Main-thread handler for retry restarts; stop only clears its messages and keeps the
     * instance, because setTimerForRerun posts through it again.
     */
    private Handler uiHandlerForRerun = new Handler();
    /**
     * Created with the service on the main thread, so work posted here from timer threads and
     * player callbacks runs there.
     */
    final Handler uiHandler = new Handler();
    /**
     * Held weakly so the service does not keep registered listeners alive; cleared entries are
     * skipped when notifying.
     */
    List<WeakReference<StringCallback>> songCallbacks = new ArrayList<>();

    PlayBinder binder = new PlayBinder();
    /**
     * Drives the periodic statistics posts of sendStatRunnable; stop removes any pending ones.
     */
    private Handler sendStatisticsToServerHandler = new Handler();

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Only a loss that happened while a player existed triggers a restart with the
                // stored station, volume and alarm flag.
                if (lostAudioFocus) {
                    lostAudioFocus = false;
                    start(currentPlayingRadio, currentMelodyFromPhonePath, volume, isAlarm);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The flag is set only when something was playing, but playback is stopped on
                // every loss.
                if (player != null)
                    lostAudioFocus = true;
                stop();
                break;
            // Ducking is emulated by dropping the stream to 30% for 2 s and then restoring the
            // level read beforehand, for example 46% on a stream at 7 of 15, unless playback was
            // stopped meanwhile.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                final int vol = getVolume();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(player != null)
                            setVolume(vol);
                    }
                }, 2000);
                setVolume(30);
                break;
        }
    }

    private void riseVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result;
        // Focus must be granted before the stream volume is touched; on API 26+ the request built
        // in onCreate is used, below that the legacy call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer math truncates: with a maximum of 15, volume 80 and step 3 of 9 this gives
            // 15*80*3/900 = 4, and at step 9 it reaches 12, i.e. 80% of the maximum.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * volume * volumeParts / (allVolumeParts * 100), 0);
        }
    }

    private void setVolume(int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Here volume is a plain percentage: 30 on a maximum of 15 gives 450/100 = 4.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * volume / 100, 0);
        }
    }

    public int getVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Converts the stream level to a truncated percentage, the same scale setVolume takes.
        return 100 * current / max;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("nnn", "onCreate");
        try {
            // Analytics and installation-id setup are wrapped so a failure there is logged and
            // does not stop the channel and focus setup below.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            FirebaseInstallations.getInstance().getId().addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String id) {
                            APP_INSTALLATION_ID = id;
                        }
                    });
        } catch (Throwable t) {
            LogWrapper.e("===", "try-catch", t);
        }
        // The notification channel and the focus request exist only on API 26+; on older versions
        // audioFocusRequest stays null and focus requests use the legacy listener form instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NotificationUtils.NOTIFICATION_DEFAULT_CHANNEL_ID,
                    NotificationUtils.NOTIFICATION_DEFAULT_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // No sound and no badge, so posting the playback notification adds no tone over the
            // stream.
            channel.setSound(null, null);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Requests permanent gain with no delayed grant, so a request either succeeds at once
            // or fails, and routes focus changes to onAudioFocusChange.
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAcceptsDelayedFocusGain(false)
                            .setWillPauseWhenDucked(false)
                            .setAudioAttributes(audioAttributes)
                            .setOnAudioFocusChangeListener(this)
                            .build();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("mmmmm", "pppp onStartCommand");
        // signalType 2 plays the alarm's station and 1 starts nothing here. Any other value plays
        // the built-in melody at the alarm volume, and so does a bundle without a parseable alarm,
        // at a new alarm's volume. Each alarm starts its volume rise from the first step.
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Gson g = new Gson();
            Bundle bundle = extras.getBundle("bundle");
            currentAlarmValues = g.fromJson(bundle.getString("nextAlarm", null), AlarmValues.class);
            volumeParts = 1;
            if (currentAlarmValues != null && currentAlarmValues.signalType == 2) {
                start(currentAlarmValues.radio, null, currentAlarmValues.volume, true);
            } else if (currentAlarmValues != null && currentAlarmValues.signalType == 1) {
            } else {
                start((StationValues) null, null, currentAlarmValues != null ? currentAlarmValues.volume : new AlarmValues().volume, true);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // playback is not resumed that way.
        return START_NOT_STICKY;
    }


    public boolean isPlaying() {
        // The flag alone is not enough: after stop releases the player this reports false even if
        // no state change reset the flag.
        return player != null && isPlaying;
    }

    /**
     * Tears down everything a start created: the watchdogs, the retry timer, the volume-rise
     * timer, the statistics posts, the player, the foreground state, focus (API 26+ only) and the
     * notification. A retry, a focus gain or the melody fallback sets the rise timer again from the
     * step it had reached; a new alarm from onStartCommand begins at the first step.
     */
    public void stop() {
        // Clearing rebuffering and the baseline makes the next playback's percentages and watchdog
        // start fresh.
        rebuffering = false;
        bufferSize = 0;
        if (uiHandlerForRerun != null)
            uiHandlerForRerun.removeCallbacksAndMessages(null);
        // Watchdog handlers are nulled as well as cleared, so onPlaybackStateChanged re-arms them
        // on the next buffering state.
        if (uiHandlerForLongBuffering != null) {
            uiHandlerForLongBuffering.removeCallbacksAndMessages(null);
            uiHandlerForLongBuffering = null;
        }
        if (uiBufferingHandler != null) {
            uiBufferingHandler.removeCallbacksAndMessages(null);
            uiBufferingHandler = null;
        }
        if (sendStatisticsToServerHandler != null)
            sendStatisticsToServerHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            // Released and nulled so isPlaying and the watchdogs see no player.
            player.stop();
            player.release();
            player = null;
        }
        if (timerForRerun != null)
            timerForRerun.cancel();
        cancelTimerForRiseUpVolume();
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }

    private void checkUrls(DynamicStream url, Callback callback) {
        // A null dynamic script skips the server lookup and reports null at once, which start
        // turns into the station's stored URL.
        if (url != null)
            ServerConnector.getInstance().getUrlsFromSite(getApplicationContext(), url, callback);
        else callback.callback(null);
    }

    /**
     * Always ramps the volume, even outside alarms, and loops the melody forever. open() is called
     * only to obtain a playable URI, and the source is closed again once it is read. A failure
     * there is reported silently and playback continues.
     */
    private void startMediaFromRaw(int volume) {
        // stop runs first, so a previous player and all timers are gone before the melody starts.
        stop();
        // Stored before riseVolume, which reads the field, and kept for retries and focus gains.
        this.volume = volume;
        riseVolume();
        setTimerForRiseUpVolume();
        player = new SimpleExoPlayer.Builder(this).build();
        DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.fallen));
        RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(this.getApplicationContext());
        try {
            rawResourceDataSource.open(dataSpec);
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));
        }
        MediaItem mediaItem = MediaItem.fromUri(rawResourceDataSource.getUri());
        try {
            rawResourceDataSource.close();
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));
        }
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        // Registered so its state callbacks drive isPlaying, which gates each ramp step.
        player.addListener(this);
        // Empty title; a tap opens the alarm screen during alarms and the station list otherwise.
        startForeground(NOTIFICATION_ID, NotificationUtils.createInfoNotification(this.getApplicationContext(), "", isAlarm ? AlarmActivity.class : RadioStationsActivity.class));
    }

    public void start(StationValues radio, String alarmMelodyPath, int volume, boolean isAlarm) {
        // Recorded before any asynchronous lookup, so a retry or focus gain restarts the same
        // request.
        currentPlayingRadio = radio;
        this.isAlarm = isAlarm;
        // With a station, playback begins only once checkUrls answers; the lookup result, or the
        // station's url when it is null, goes to the private start.
        if (radio != null)
            checkUrls(radio.dyncamicScript, new Callback<String>() {
                @Override
                public void callback(String url) {
                    if (url == null)
                        url = radio.url;
                    start(url, radio, volume, isAlarm);
                }
            });
        else if (alarmMelodyPath == null)
            startMediaFromRaw(volume);
    }

    /**
     * Builds the stream player for an already resolved url.
     */
    private void start(String url, StationValues radio, int volume, boolean isAlarm) {
        // Tears down any current playback, including one started while the URL lookup was pending.
        stop();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The grant result is ignored here; riseVolume requests focus again and changes the
            // volume only if granted.
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // Outside alarms the stored volume and stream level stay as they are and no ramp runs.
        if (isAlarm) {
            this.volume = volume;
            riseVolume();
            setTimerForRiseUpVolume();
        }
        // Cleared so listeners and statistics do not report the previous station's title.
        songTitle = null;
        player = new SimpleExoPlayer.Builder(this).build();
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // The station's own user agent wins; otherwise requests identify as Winamp.
        dataSourceFactory.setUserAgent(radio != null && radio.user_agent != null ? radio.user_agent : "Winamp");
        // Lets redirects switch between http and https, which the HTTP source otherwise refuses.
        dataSourceFactory.setAllowCrossProtocolRedirects(true);

        // Wrapping the HTTP factory lets the same path also open non-network URIs.
        DefaultDataSourceFactory defaultDataSourceFactory =
                new DefaultDataSourceFactory(this, /* listener= */ null, dataSourceFactory);
        DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(defaultDataSourceFactory);
        player.setMediaSource(factory.createMediaSource(MediaItem.fromUri(url)));
        player.prepare();
        // Holds wake and Wi-Fi locks while playing so the stream keeps loading with the screen
        // off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setPlayWhenReady(true);
        player.addMetadataOutput(new MetadataOutput() {
            @Override
            public void onMetadata(Metadata metadata) {
                String title = "";
                try {
                    // When several ICY entries arrive together, the last one's title wins.
                    for (int i = 0; i < metadata.length(); i++) {
                        Metadata.Entry entry = metadata.get(i);
                        if (entry instanceof IcyInfo) {
                            IcyInfo icyInfo = (IcyInfo) entry;
                            title = icyInfo.title;
                        }
                    }
                } catch (Exception e) {
                    LogWrapper.e("===", "try-catch", e);
                }

                try {
                    // Some stations send JSON as the title; {"title":"Song"} yields Song, and text
                    // that fails to parse keeps the raw title.
                    if (title.contains("{") && title.contains("title")) {
                        JSONObject json = new JSONObject(title);
                        if (json.has("title"))
                            title = json.getString("title");
                    }
                } catch (Exception e) {
                    LogWrapper.e("===", "try-catch", e);
                }
                String finalTitle = title;
                // Posted to the main thread so songTitle and the callbacks are only touched there.
                uiHandler.post(() -> {
                    songTitle = finalTitle;
                    for (WeakReference<StringCallback> songCallback : songCallbacks) {
                        if (songCallback.get() != null)
                            songCallback.get().callback(songTitle);
                    }
                });
            }
        });
        player.addListener(this);
        // Baseline for the first watchdog check.
        bufferSize = player.getTotalBufferedDuration();
        uiHandlerForLongBuffering = new Handler();
        // The watchdog interval comes from server settings; the 500 ms handler refreshes the
        // buffering percentage shown to listeners.
        uiHandlerForLongBuffering.postDelayed(longBufferingRunnable, SettingsFromServer.getInstance().checkPlayerBufferingEvery);
        uiBufferingHandler = new Handler();
        uiBufferingHandler.postDelayed(bufferingRunnable, 500);

        // Statistics start only if the server enables them, after its configured delay.
        if (SettingsFromServer.getInstance().isNeedSendRadioStatistics)
            sendStatisticsToServerHandler.postDelayed(sendStatRunnable, SettingsFromServer.getInstance().sendRadioStatisticsAfter);

        // radio is non-null here because this method's only caller is the station branch of the
        // public start.
        startForeground(NOTIFICATION_ID, NotificationUtils.createInfoNotification(this.getApplicationContext(), radio.name, isAlarm ? AlarmActivity.class : RadioStationsActivity.class));
    }

    public boolean isAlarm() {
        return isAlarm;
    }

    public void setIsAlarm(boolean isAlarm) {
        this.isAlarm = isAlarm;
    }

    public void setIsPreparing(boolean isPreparing) {
        this.isPreparing = isPreparing;
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    /**
     * Cancels only the most recent timer; the ramp reschedules itself through a new Timer each
     * step.
     */
    public void cancelTimerForRiseUpVolume() {
        if (timerForRiseUpVolume != null)
            timerForRiseUpVolume.cancel();
    }

    /**
     * Every 5 s while playing, the volume moves one ninth closer to the target. While not playing,
     * the step is handed back, so the ramp pauses instead of advancing. The ramp ends once
     * volumeParts reaches allVolumeParts.
     */
    public void setTimerForRiseUpVolume() {
        // Stops at step 9: starting from step 1, uninterrupted playback reaches the full target
        // volume after 8 steps, 40 s.
        if (volumeParts >= allVolumeParts)
            return;
        // Incremented before scheduling so the next riseVolume applies the new step; the run
        // undoes it if nothing is playing.
        volumeParts++;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer threads hand the work to the main thread, where isPlaying and the player
                // are used.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isPlaying())
                            riseVolume();
                        else volumeParts--;
                        // Reschedules in both cases, so a paused ramp keeps polling every 5 s
                        // until it reaches the last step or its timer is cancelled.
                        setTimerForRiseUpVolume();
                    }
                });
            }
        };
        timerForRiseUpVolume = new Timer();
        timerForRiseUpVolume.schedule(timerTask, 5000);
    }

    /**
     * Schedules one restart 700 ms later with the stored station, melody path, volume and alarm
     * flag; stop cancels the timer and clears any posted restart.
     */
    private void setTimerForRerun() {
        TimerTask timerTaskForRerun = new TimerTask() {
            @Override
            public void run() {
                // Posted to the main thread because start creates handlers and the player there.
                uiHandlerForRerun.post(new Runnable() {
                    @Override
                    public void run() {
                        start(currentPlayingRadio, currentMelodyFromPhonePath, volume, isAlarm);
                    }
                });
            }
        };
        timerForRerun = new Timer();
        timerForRerun.schedule(timerTaskForRerun, 700);
    }

    /**
     * Sends the current station ids, title and install id, then reposts itself at the server's
     * interval while statistics stay enabled; stop removes pending posts.
     */
    Runnable sendStatRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentPlayingRadio != null)
                ServerConnector.getInstance().sendStatisticsToServerAsync(currentPlayingRadio.id, currentPlayingRadio.urlId, songTitle, System.currentTimeMillis(), getPackageName(), Utils.getAppVersionName(getApplicationContext()), PlayService.APP_INSTALLATION_ID);
            if (SettingsFromServer.getInstance().isNeedSendRadioStatistics)
                sendStatisticsToServerHandler.postDelayed(sendStatRunnable, SettingsFromServer.getInstance().sendRadioStatisticsEvery);
        }
    };

    /**
     * Alarm parsed from the latest start command; its station and volume feed start.
     */
    AlarmValues currentAlarmValues;

    @Override
    public void onDestroy() {
        // Releases the player, timers, focus and notification when the system destroys the
        // service.
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gives bound clients in the same process direct access to the service instance.
     */
    class PlayBinder extends Binder {
        PlayService getService() {
            return PlayService.this;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Every playback error goes through the same retry and fallback path as a stalled buffer.
        LogWrapper.w("===PLAYSERVICE", error.getMessage());
        treatFail();
    }

    private void treatFail() {
        // For alarms, the first failure more than 30 s after the window opened switches to the
        // melody: a failure at 0 s opens it, retries follow 700 ms after each failure, and one at
        // 31 s falls back.
        if (isAlarm && startOfFailConnectsInMillis != 0 && Calendar.getInstance().getTimeInMillis() - startOfFailConnectsInMillis > 30000) {
            start((StationValues) null, null, volume, isAlarm);
            // Reset after the fallback so the melody starts with no open window.
            startOfFailConnectsInMillis = 0;
        } else {
            // Non-alarm playback never opens a window and so keeps retrying 700 ms after each
            // failure.
            setTimerForRerun();
            if (startOfFailConnectsInMillis == 0 && isAlarm)
                startOfFailConnectsInMillis = Calendar.getInstance().getTimeInMillis();
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Both flags are recomputed on every state, so IDLE and ENDED leave them false.
        isPlaying = false;
        isPreparing = false;
        if (state == Player.STATE_READY) {
            // A successful connection closes the failure window, so the 30 s count restarts on the
            // next failure.
            startOfFailConnectsInMillis = 0;
            isPlaying = true;
            if (uiHandlerForLongBuffering != null) {
                uiHandlerForLongBuffering.removeCallbacksAndMessages(null);
                uiHandlerForLongBuffering = null;
            }
            // The buffering indicator was showing, so listeners get the real title back in place
            // of the percentage text.
            if (uiBufferingHandler != null) {
                uiBufferingHandler.removeCallbacksAndMessages(null);
                uiBufferingHandler = null;
                for (WeakReference<StringCallback> songCallback : songCallbacks) {
                    if (songCallback.get() != null)
                        songCallback.get().callback(songTitle);
                }
            }
        } else if (state == Player.STATE_BUFFERING) {
            setIsPreparing(true);
            // From here on the percentage scale is 5000 ms.
            rebuffering = true;
            bufferSize = player.getTotalBufferedDuration();
            // Handlers are re-armed only if not already running, so repeated buffering states do
            // not stack checks.
            if (uiHandlerForLongBuffering == null) {
                uiHandlerForLongBuffering = new Handler();
                uiHandlerForLongBuffering.postDelayed(longBufferingRunnable, SettingsFromServer.getInstance().checkPlayerBufferingEvery);
            }
            if (uiBufferingHandler == null) {
                uiBufferingHandler = new Handler();
                uiBufferingHandler.postDelayed(bufferingRunnable, 500);
            }
        } else if (state == Player.STATE_ENDED)
            treatFail();
    }

    Runnable bufferingRunnable = new Runnable() {
        @Override
        public void run() {
            for (WeakReference<StringCallback> songCallback : songCallbacks) {
                if (songCallback.get() != null)
                    songCallback.get().callback("[" + getResources().getString(R.string.buffering) + " " + getPlayerBufferPercent() + "%" + "]");
            }
            // Reposts on the same handler; stop and STATE_READY remove it before nulling the
            // handler.
            uiBufferingHandler.postDelayed(bufferingRunnable, 500);
        }
    };

    private int getPlayerBufferPercent() {
        int result;
        if (player != null) {
            // Example: 1250 ms buffered shows 50% against 2500 before any rebuffering and 25%
            // against 5000 after; results above 100 are capped.
            if (rebuffering)
                result = (int) ((player.getTotalBufferedDuration()) / 5000.0 * 100);
            else
                result = (int) ((player.getTotalBufferedDuration()) / 2500.0 * 100);
        } else result = 0;
        if (result > 100)
            result = 100;
        return result;
    }

    Runnable longBufferingRunnable = new Runnable() {
        @Override
        public void run() {
            // Less than a second of new buffer since the last check counts as a failure
            long currentBufferSize = player.getTotalBufferedDuration();
            // Example: a 3000 ms baseline and 3800 ms now gives 800 ms, a failure.
            long diff = currentBufferSize - bufferSize;
            boolean weak = diff < 1000;
            if (weak)
                treatFail();
            else {
                // Otherwise the baseline moves up and the check repeats at the server-set
                // interval.
                bufferSize = player.getTotalBufferedDuration();
                uiHandlerForLongBuffering.postDelayed(longBufferingRunnable, SettingsFromServer.getInstance().checkPlayerBufferingEvery);
            }
        }
    };

}
