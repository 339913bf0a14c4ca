/*
 * Walks the app screen by screen and logs what each one shows. start prepares the device and the
 * saved state, then hands off to launch, which builds the entry activity and passes it to
 * settleAndFollow. settleAndFollow idles the main looper until the visible texts stop changing,
 * records the screen with show, and launches any screen the app started in turn, so one call
 * follows a whole chain of screens. Each tap afterwards goes through find or menuItem and then
 * through settleAndFollow again. current is replaced by every launch, while step and toasts only
 * grow.
 */
package com.obmetra.news.tech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obmetra.news.tech.stubs.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command, not a test (Surefire runs it only when named): the host's part of starting the app. It starts
 * the server stand-in, launches the manifest's MAIN/LAUNCHER activity as a launcher does (or the entry intent given
 * as -Dstart.intent, an intent URI or a link), runs the main looper until the screen settles, follows the screens the
 * app starts, taps the views named in -Dstart.taps (ids, comma separated; android:id/NAME for a framework view; an id
 * that no view has acts as that menu item of the screen; ID=TEXT types TEXT into that field) and writes each screen
 * reached: a PNG under target/start/, the visible texts and the toast a tap raised. The device has an ANDROID_ID.
 * -Dstart.keep=DIR keeps the app's preferences and the server stand-in's data there between runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private Activity current;
    /**
     * Counts the screens shown so far and starts each file name: a third screen that is a
     * HomeActivity is written as 03-HomeActivity.
     */
    private int step;
    /**
     * Holds the number of toasts already reported, so show prints a toast only when one was raised
     * since the last screen.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        NewsServer server = TestServer.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c3a9e1b7d2468");
        // Removes the pictures of an earlier run; listFiles gives null while target/start does not
        // exist, and the loop's condition covers that.
        File[] old = new File("target/start").listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        File prefsDir = app.getSharedPreferencesPath("data").getParentFile();
        String keep = System.getProperty("start.keep", "");
        File serverData = new File(keep, "news-server.json");
        if (!keep.isEmpty()) {
            // Saved preferences go in before launch so the app reads them when it starts; the
            // server loads data only if an earlier run saved some.
            copy(new File(keep), prefsDir);
            if (serverData.exists()) server.load(serverData);
        }

        String entry = System.getProperty("start.intent", "");
        // With no entry given, this is the launcher intent limited to this package. Otherwise
        // parseUri reads an intent: URI, and any other text, such as an https link, becomes an
        // ACTION_VIEW intent for that data.
        Intent intent = entry.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : Intent.parseUri(entry, Intent.URI_INTENT_SCHEME);
        launch(intent);
        // For example, -Dstart.taps=query=mars,search types mars into query and then taps search.
        // An empty property splits into one empty entry, which the isEmpty check skips.
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            int equals = tap.indexOf('=');
            String id = (equals < 0 ? tap : tap.substring(0, equals)).trim();
            String text = equals < 0 ? null : tap.substring(equals + 1);
            if (id.isEmpty()) continue;
            // getIdentifier gives 0 for an unknown name, and find and menuItem treat 0 as no
            // match. A name that carries its own package, as android:id/NAME, is looked up in that
            // package.
            int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
            View view = find(res);
            if (text != null) {
                boolean field = view instanceof TextView;
                System.out.println("== type " + id + ": " + text + (field ? "" : ": no such text field on this screen"));
                // Typing into a missing view, or into one that is not a TextView, ends all
                // remaining steps. No settle follows typed text, so its effects show only after
                // the next tap.
                if (!field) break;
                ((TextView) view).setText(text);
                continue;
            }
            boolean tapped = view != null || menuItem(res);
            System.out.println("== tap " + id + (tapped ? "" : ": no such view or menu item on this screen"));
            if (!tapped) break;
            while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view != null) view.performClick();
            settleAndFollow();
        }
        if (!keep.isEmpty()) {
            // State is written back only after all steps have run, so a run that throws keeps the
            // previously saved state.
            copy(prefsDir, new File(keep));
            server.save(serverData);
        }
    }

    /** Acts as the menu item of that id on the screen: the drawer's or an open popup menu's (action bar items are views). */
    private boolean menuItem(int id) {
        // Collects the screen's window plus every sub-window, the range popup windows use. Dialog
        // windows lie outside that range and are not searched here.
        List<View> roots = new ArrayList<>();
        roots.add(current.getWindow().getDecorView());
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
            if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                roots.add(window); // a popup
            }
        }
        for (View root : roots) {
            if (id != 0 && menuItem(root, id)) return true;
        }
        return false;
    }

    /**
     * Searches depth first. A NavigationView that holds the id performs it through its menu, and
     * an AdapterView whose entry is the MenuItem with that id gets an item click. Otherwise every
     * child is searched in order, and the first hit ends the search.
     */
    private static boolean menuItem(View view, int id) {
        if (view instanceof NavigationView && ((NavigationView) view).getMenu().findItem(id) != null) {
            ((NavigationView) view).getMenu().performIdentifierAction(id, 0);
            return true;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == id) return list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (menuItem(((ViewGroup) view).getChildAt(i), id)) return true;
        }
        return false;
    }

    private void launch(Intent intent) throws Exception {
        // An intent without a component, such as the launcher one, is made explicit through the
        // package manager so that its class can be loaded.
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, intent).setup().get();
        settleAndFollow();
    }

    /** Runs the looper, its clock moving on as time passes, until the screen stops changing, then goes on to an activity the app started. */
    private void settleAndFollow() throws Exception {
        String last = null;
        // Ends after 8 rounds in a row with the same texts, or after 150 rounds, which is at most
        // 15 s of looper time. For example, if the texts change in round 3 and then stay, same
        // reaches 8 in round 11.
        for (int same = 0, i = 0; same < 8 && i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor moves the looper clock 100 ms and runs what fell due; the real sleep gives
            // background threads time to post their results.
            Thread.sleep(100);
            String now = texts();
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        // Robolectric may report the start of the current screen again; so are starts of other packages' screens skipped
        while (next != null && (next.getComponent() == null || next.filterEquals(current.getIntent())
                || !next.getComponent().getPackageName().equals(app.getPackageName()))) {
            next = shadowOf(app).getNextStartedActivity();
        }
        // The settled screen is shown before the next one is launched, so every screen of a chain
        // gets its own numbered entry. Only the first fitting start is followed; later ones stay
        // queued for the next settle.
        if (next != null) {
            show();
            launch(next);
        } else {
            show();
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog covers the screen, so texts, pictures and find look at its window
        // first.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
    }

    private View find(int id) {
        View view = id == 0 ? null : root().findViewById(id);
        return view != null ? view : id == 0 ? null : current.findViewById(id);
    }

    private void show() throws Exception {
        String name = String.format("%02d-%s", ++step, current.getClass().getSimpleName());
        System.out.println("== screen " + name + (current.isFinishing() ? " (finishing)" : ""));
        System.out.print(texts());
        if (ShadowToast.shownToastCount() > toasts) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        View root = root();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/" + name + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png.getPath());
        }
    }

    private String texts() {
        StringBuilder out = new StringBuilder();
        collect(root(), out);
        return out.toString();
    }

    private void collect(View view, StringBuilder out) {
        // An INVISIBLE or GONE view hides its whole subtree from the listing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.append("   [").append(id).append("] ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void copy(File from, File to) throws Exception {
        // A DIR that does not exist lists as null, so nothing is copied and no target is created.
        // Only files directly inside from are copied.
        File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (File file : files) {
            if (file.getName().endsWith(".xml")) { // the preferences; the server's file stays in DIR
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
