/*
 * Runs the app's start once under Robolectric for a person to look at: it launches MainActivity,
 * reports the page finish by hand, runs the main looper, prints the title, the loaded URL and
 * every menu and submenu title, then draws the window into a PNG.
 */
package com.quarovel.murakumo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;
import com.quarovel.murakumo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, under Robolectric, its host here: it launches MainActivity (with -Durl=... as
 * its ACTION_VIEW data), prints what the screen shows and writes target/start.png. It asserts
 * nothing, and the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Points the app's native library folder at target/native; it is set before the activity
        // is built and started.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("target/native").getAbsolutePath();
        String url = System.getProperty("url");
        // Without -Durl the app starts as from the launcher; with it, as if asked to view that
        // URL.
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setup() takes the activity through create, start and resume, so it is on screen before
        // anything is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = main.findViewById(R.id.web_view);
        // The page's side: the web view here runs no page, so its finish is reported by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        // Advances the main looper's clock by three seconds, running the tasks posted to run
        // within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Action bar title: " + main.getTitle());
        System.out.println("Web view loads: " + shadowOf(webView).getLastLoadedUrl());
        // An internal menu implementation lets the options menu be built and read without a
        // toolbar.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("Menu: " + item.getTitle());
            if (item.hasSubMenu()) {
                SubMenu tools = item.getSubMenu();
                // A submenu backed by an action provider is filled only when prepared, so this
                // call must come before its items are counted.
                item.getActionProvider().onPrepareSubMenu(tools);
                for (int j = 0; j < tools.size(); j++) {
                    System.out.println("Menu: " + item.getTitle() + " > " + tools.getItem(j).getTitle());
                }
            }
        }
        View window = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing into it renders the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}
