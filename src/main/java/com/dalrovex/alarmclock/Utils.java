/*
 * Static helpers with no state of their own beyond one public array of string resource ids. They
 * check screen width, validate two-character hour and minute fields, probe the network (Wi-Fi
 * state, whether a stream URL keeps sending data, page text, HTTP status, reachability), run a
 * JavaScript function through Rhino, send analytics events and do small conversions. The URL
 * helpers block the calling thread; only isInternetAvailable moves its probes to an AsyncTask and
 * answers through a callback. Many helpers log failures and return a default such as null, false,
 * -1 or "-1", while getText and executeJS let exceptions reach the caller.
 */
package com.dalrovex.alarmclock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;

import com.faendir.rhino_android.RhinoAndroidHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class Utils {
	
	/**
	 * String resource ids gathered into one array, in the order callers see when they iterate it.
	 */
	public static int[] improveTranslateResourcesIds = new int[] { R.string.today, R.string.add_week,
		R.string.del_week,  R.string.repeat_weekly,  R.string.alarm_clock_time,  R.string.save,  R.string.cancel, R.string.snooze,
		R.string.ring_type,  R.string.choose_station,  R.string.repeat_playing,  R.string.switch_on_wifi_if_switched_off,
		R.string.program_radio_alarm_clock,  R.string.email,  R.string.evaluate_program,  R.string.station_name, R.string.station_url,
		R.string.choose,  R.string.delete,  R.string.add_station,  R.string.exit,  R.string.enter_name,  R.string.find,
		R.string.week_name,  R.string.default_ring,  R.string.melody_from_phone,  R.string.radio,  R.string.mo, R.string.tu, R.string.we,
		R.string.th, R.string.fr, R.string.sa, R.string.su,  R.string.can_t_play,  R.string.choose_melody,  R.string.can_t_open,
		R.string.del_settings,  R.string.about_program,  R.string.enter_url, R.string.new_week_name,
		R.string.default_melody_timer, R.string.sort, R.string.edit, R.string.theme, R.string.errorOpenFile, R.string.errorGetName,
		R.string.noFilemanager, R.string.rise_volume, R.string.next_alarm, R.string.suggest_renaming };
	
	/**
	 * Converts the default display's pixel width to dp by dividing by density; 1200 px at density
	 * 2.0 gives 600 dp, which counts as big because the threshold is inclusive.
	 */
	public static boolean isBigScreen(Activity activity) {
		float density = activity.getResources().getDisplayMetrics().density;
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		float dpWidth = width / density;
		
		boolean bigScreen = dpWidth >= 600;
		
		return bigScreen;
		
	}

	/**
	 * Accepts partial input: null, empty and any length other than two pass unchecked, so "7"
	 * returns true. Two characters must both parse as digits and form at most 23: "23" passes,
	 * "24" and "30" fail, and "2x" fails through the caught parse error.
	 */
	public static boolean isValidHours(String text) {
		// if empty
		if (text == null || text.length() == 0)
			return true;
		
		int firstDigit;
		int secondDigit;
		if (text.length() == 2) {
			try {
				firstDigit = Integer.parseInt(text.substring(0, 1));
				secondDigit = Integer.parseInt(text.substring(1, 2));
			} catch (Exception e) {
				LogWrapper.e("===", "try-catch", e);
				return false;
			}
			
			if (firstDigit > 2)
				return false;
			else if (firstDigit == 2 && secondDigit > 3)
				return false;			
		}
		return true;
	}

	public static boolean isValidMinutes(String text) {
		// if empty
		if (text == null || text.length() == 0)
			return true;
		
		int firstDigit;
		// Both characters must be digits, and only the first is compared, so "59" passes and "60"
		// and "5a" fail.
		if (text.length() == 2) {
			try {
				firstDigit = Integer.parseInt(text.substring(0, 1));
				Integer.parseInt(text.substring(1, 2));
			} catch (Exception e) {
				LogWrapper.e("===", "try-catch", e);
				return false;
			}
			
			if (firstDigit > 5)
				return false;
		}
		return true;
	}
	
	/**
	 * Reports only whether the Wi-Fi network is connected; no traffic is sent, so it says nothing
	 * of internet reachability.
	 */
	public static boolean checkWIFIInternetConn(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);	
		if (connManager != null) {
			NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			if (netInfo != null && netInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the stream byte by byte and returns the response headers as a string only once more
	 * than 30 seconds have passed and over 10000 bytes have arrived. An early end of stream, any
	 * error, or a wait of over 2 seconds for data gives null. A successful call therefore holds
	 * the calling thread for at least 30 seconds.
	 */
	public static String checkUrl(String urlString) {

		InputStream in = null;
		String result = null;
		
		try {
			URL url = new URL(urlString);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(2000);
			in = urlConnection.getInputStream();
			Map<String, List<String>> headers = urlConnection.getHeaderFields();
			
			long startTime = System.currentTimeMillis();
			int count = 0;
			while (in.read() != -1) {
				count++;
				
				long elapsedTime = System.currentTimeMillis() - startTime;
				// Both conditions are tested after every byte, so the loop stops at the first byte
				// after the 30-second mark once the count is past 10000; 40000 bytes over 31
				// seconds returns headers.
				if (elapsedTime > 1000L * 30 // if more than 30 sec have elapsed
						&& count > 10000) { // and if read more than 10000 bytes
					// then consider it as the working radio station
					if (headers != null)
						result = headers.toString();
					break;
				}
			}
			
		} catch (Throwable e) {
			// any failure means the url is not usable
			result = null;
		} finally {
			
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					LogWrapper.e("===", "try-catch", e);
				}
			}
		}

		return result;
	}

	/**
	 * Lines are joined with no separator because readLine strips line endings, so "a\nb" comes
	 * back as "ab". Bad URLs, 4-second connect or read timeouts and read errors propagate as
	 * IOException; the reader is closed either way.
	 */
	public static String getText(String url) throws IOException {
		// Create a URL for the desired page
		URL pageUrl = new URL(url);
		BufferedReader in = null;
		
		try {
			URLConnection con = pageUrl.openConnection();
			con.setConnectTimeout(4000);
			con.setReadTimeout(4000);
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			String s = null;
			StringBuilder sb = new StringBuilder();
		    while ((s = in.readLine()) != null) {
		        sb.append(s);
		    }
		    return sb.toString();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					LogWrapper.e("===", "try-catch", e);
				}
			}
		}
	}
	
	/**
	 * Gives -1 when anything fails, including a non-HTTP URL, since the cast throws inside the
	 * try. The connection is disconnected whenever it was opened.
	 */
	public static int getResponseCode(String url) { 
		HttpURLConnection con = null;
		int responseCode = -1;
			
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			con.connect();				
			responseCode = con.getResponseCode();
		} catch (Exception e) {
			LogWrapper.e("===", "try-catch", e);
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					LogWrapper.e("===", "try-catch", e);
				}
			}
		}
				
		return responseCode;
	}

	/**
	 * With no active network connected or connecting, the callback gets false at once on the
	 * calling thread. Otherwise the background task tries a TCP connect to port 53 of a fixed host
	 * with a 3-second timeout, then an HTTPS request that must answer 200; onPostExecute delivers
	 * the result on the main thread.
	 */
	public static void isInternetAvailable(Context context, final BooleanCallback cb) {

		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

		    @Override
		    protected Boolean doInBackground(Void... params) {
		        Socket sock = null;
		        try {
		        	sock = new Socket();
		            int timeoutMs = 3000;
		            sock.connect(new InetSocketAddress("8.8.8.8", 53), timeoutMs);
		            sock.close();
		            return true;
		        } catch (Throwable e) {
		            LogWrapper.e("===", "try-catch", e);		            
		        } finally {
		            try {
			            if (sock != null && !sock.isClosed()) {
			            	sock.close();
			            }
		            } catch (Throwable e) {
		            	LogWrapper.e("===", "try-catch", e);	
		            }
		        }
		        
		        // fall back to an http request when the dns socket is unreachable
		        if (getResponseCode("https://ya.ru") == HttpURLConnection.HTTP_OK) {
		        	return true;
		        } else {
		        	return false;
		        }
		    }

		    @Override
		    protected void onPostExecute(Boolean value) {
		    	super.onPostExecute(value);
		    	cb.callback(value);
		    }
		};

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isOnline = (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());

		if (isOnline) {
			asyncTask.execute();
		} else {
			cb.callback(false);
		}
	}

	/**
	 * The script must define a top-level function named ff; it is called with arg as its only
	 * argument and the result converted by Rhino's string rules, so a returned 3 gives "3". Level
	 * -1 makes Rhino interpret rather than compile. Script errors or a missing ff propagate as
	 * exceptions.
	 */
	public static String executeJS(Context context, String js, String arg) {
        org.mozilla.javascript.Context ctx = new RhinoAndroidHelper(context).enterContext();
        ctx.setOptimizationLevel(-1);
        Scriptable scope = ctx.initStandardObjects();
        ctx.evaluateString(scope, js, "JavaScript", 1, null);
        final Function function = (Function) scope.get("ff", scope);
     
        final Object result = function.call(ctx, scope, scope, new Object[] {
            arg
        });
     
        return org.mozilla.javascript.Context.toString(result);
    }
	
	/**
	 * Values are cut to their first 55 characters, so a 60-character value loses its last 5; null
	 * passes through. Every call also sets the "market" user property, and all errors are
	 * swallowed after logging.
	 */
	public static void sendActivityEventToAnalytics(FirebaseAnalytics firebaseAnalytics, String type, String event, String value) {
		try {

			String truncatedValue;
			if (value != null && value.length() > 55) {
				truncatedValue = value.substring(0, 55);
			} else {
				truncatedValue = value;
			}

			Bundle bundle = new Bundle();
			bundle.putLong(FirebaseAnalytics.Param.EXTEND_SESSION, 1);
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, truncatedValue);
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);

			firebaseAnalytics.setUserProperty("market", "googleplay");

			firebaseAnalytics.logEvent(event, bundle);
		} catch (Throwable e) {
			LogWrapper.e("===", "try-catch", e);
		}
	}

	/**
	 * Only the SUCCESS code gives true; an exception gives false and is also reported silently
	 * through ACRA.
	 */
	public static boolean isGooglePlayServicesAvailable(final Context context) {

		//---------------------------------------------------------
		// check if google play services available
		//---------------------------------------------------------
		try {
			int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

			return code == ConnectionResult.SUCCESS;

		} catch (Exception e) {
			LogWrapper.e("===", "try-catch", e);
			ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));

			return false;
		}
	}

	static int[] toIntArray(List<Integer> list){
		int[] ret = new int[list.size()];
		int i = 0;
		for(Integer e : list)
			ret[i++] = e;
		return ret;
	}

	/**
	 * Form-encodes as UTF-8, so "a b&c" becomes "a+b%26c". Null returns null; on failure the
	 * original text comes back unencoded, reported to ACRA only when SettingsFromServer's
	 * logToACRACaughtErrors flag is set.
	 */
	static String encodeUtf8Silent(String value) {
		if (value == null)
			return value;

		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			LogWrapper.e("===", "try-catch", e);
			if (SettingsFromServer.getInstance().logToACRACaughtErrors) {
				ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));
			}
		}

		return value;
	}

	/**
	 * Joins signed decimal byte values with "-", so {1, -2, 3} gives "1--2-3". The array must hold
	 * at least one byte, as bytes[0] is read first.
	 */
	public static String bytesToString(byte[] bytes) {

		StringBuilder sb = new StringBuilder("" + bytes[0]);
		for (int k = 1; k < bytes.length; k++) {
			sb.append("-").append(bytes[k]);
		}

		return sb.toString();
	}

	/**
	 * Falls back to "-1" when the package lookup throws.
	 */
	public static String getAppVersionName(Context context) {

		String versionName = "-1";

		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {

			LogWrapper.e("===", "try-catch", e);

			if (SettingsFromServer.getInstance().logToACRACaughtErrors) {
				ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));
			}
		}

		return versionName;
	}
}
