package com.dalrovex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalrovex.alarmclock.LogWrapper;
import com.dalrovex.alarmclock.RadioStationsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Image view that loads its picture from the radio service. List rows are recycled, so a
 * downloaded image is shown only if the view still wants the same path; otherwise, and on any
 * failure, the default image stays.
 */
public class UrlImageView extends AppCompatImageView {
    private static final Executor executor = Executors.newFixedThreadPool(2);
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last path asked for, or null while the default image is wanted.
     */
    private String path;

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the image resource and forgets the requested path, so a pending download won't
     * replace it.
     */
    public void setDefImage(int resId) {
        path = null;
        setImageResource(resId);
    }

    /**
     * Loads serviceUrl + imagePath in the background and shows it on the main thread. Must be called
     * on the main thread.
     */
    public void setImage(final String imagePath) {
        path = imagePath;
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = download(RadioStationsActivity.serviceUrl + imagePath);
            } catch (Exception e) {
                LogWrapper.e("===", "try-catch", e);
            }

            final Bitmap result = bitmap;
            handler.post(() -> {
                if (result != null && imagePath.equals(path))
                    setImageBitmap(result);
            });
        });
    }

    /**
     * Returns null if the response can't be decoded as an image.
     */
    private static Bitmap download(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            int code = con.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " for " + url);
            InputStream in = con.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            con.disconnect();
        }
    }
}
