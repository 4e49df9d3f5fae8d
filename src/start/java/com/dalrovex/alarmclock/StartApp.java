/*
 * Builds the chosen screen through its whole lifecycle and then lets ServiceHost run the main
 * looper and the app's services for a fixed three seconds, so content loaded in the background can
 * appear. printTexts then walks the window's decor view for visible text, and screenshot renders
 * the same view tree into a PNG. Both helpers read the decor view, so the toolbar, dialogs drawn
 * in the window and list rows are all included.
 */
package com.dalrovex.alarmclock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as the launcher would (mvn test -Dtest=StartApp): creates
 * AlarmListActivity from the manifest, prints the texts on the screen and writes a screenshot to
 * target/screens/. -Dscreen=radio opens the station browser instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Any other value of the screen property, or none at all, falls back to the alarm list.
        Class<? extends android.app.Activity> screen = "radio".equals(System.getProperty("screen")) ?
                RadioStationsActivity.class : AlarmListActivity.class;
        android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The condition never holds, so this always waits the full 3000 ms before the screen is
        // read.
        ServiceHost.idleUntil(() -> false, 3000);
        printTexts(activity.getWindow().getDecorView(), "");
        System.out.println("screenshot: " + screenshot(activity, screen.getSimpleName()));
    }

    static void printTexts(View view, String indent) {
        // A hidden or gone view stops the walk for its whole subtree, so texts inside an invisible
        // container are never printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        // Each level adds two spaces: a child of the decor view prints with two, its grandchild
        // with four.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    static File screenshot(android.app.Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, which setup() did; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the process's working directory.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
