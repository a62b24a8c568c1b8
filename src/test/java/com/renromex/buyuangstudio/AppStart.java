/*
 * Launches the app under Robolectric with native graphics and reports what it shows on standard
 * output, with no assertions. open builds on AndroidPart.launch and settles until the list has
 * more than three rows and the playlist manager is not saving. start then prints the action bar
 * title, the options menu, each laid-out row and the title line, draws the window into
 * target/screen.png, and clicks one menu item to print the toast it raises.
 */
package com.renromex.buyuangstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (README: the start command): opens the launcher screen, lets
 * the playlist load and expand, prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Opens the screen as the start does and waits until the expanded list shows. */
    static Audio275916 open(AndroidPart android) throws Exception {
        Audio275916 screen = (Audio275916) android.launch();
        // The boolean from settle is ignored, so after ten seconds the screen is returned in
        // whatever state it reached.
        android.settle(() -> rows(screen) > 3 && !Audio275916_PlaylistManager.isSaving(screen), 10000);
        return screen;
    }

    /**
     * Zero while the recycler has no adapter, so settle conditions can poll it before the list is
     * set up; AudioCacheTest polls it too.
     */
    static int rows(Activity screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Test
    public void start() throws Exception {
        AndroidPart android = new AndroidPart();
        Audio275916 screen = open(android);
        System.out.println("Title bar: " + screen.getActionBar().getTitle());
        Menu menu = shadowOf(screen).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle()
                    + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only laid-out rows are children, so rows outside the visible area are not printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " " + ((TextView) row.findViewById(R.id.row_state)).getText());
        }
        System.out.println("Title line: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        View window = screen.getWindow().getDecorView();
        // A window not yet laid out has zero size, and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        System.out.println("Go to current track: " + ShadowToast.getTextOfLatestToast());
    }
}
