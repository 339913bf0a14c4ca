package com.obmetra.news.tech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command, not a test (Surefire runs it only when named): the host's part of starting the app. It starts
 * the server stand-in, launches the manifest's MAIN/LAUNCHER activity as a launcher does (or the entry intent given
 * as -Dstart.intent, an intent URI or a link), runs the main looper until the screen settles, follows the screens the
 * app starts, taps the views named in -Dstart.taps (ids, comma separated) and writes each screen reached: a PNG under
 * target/start/ and the visible texts. -Dstart.keep=DIR keeps the app's data there between runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private Activity current;
    private int step;

    @Test
    public void start() throws Exception {
        TestServer.start();
        File[] old = new File("target/start").listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        File prefsDir = app.getSharedPreferencesPath("data").getParentFile();
        String keep = System.getProperty("start.keep", "");
        if (!keep.isEmpty()) copy(new File(keep), prefsDir);

        String entry = System.getProperty("start.intent", "");
        Intent intent = entry.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : Intent.parseUri(entry, Intent.URI_INTENT_SCHEME);
        launch(intent);
        for (String id : System.getProperty("start.taps", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            View view = find(app.getResources().getIdentifier(id.trim(), "id", app.getPackageName()));
            System.out.println("== tap " + id + (view == null ? ": no such view on this screen" : ""));
            if (view == null) break;
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
            settleAndFollow();
        }
        if (!keep.isEmpty()) copy(prefsDir, new File(keep));
    }

    private void launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, intent).setup().get();
        settleAndFollow();
    }

    /** Runs the looper until the screen stops changing, then goes on to an activity the app started. */
    private void settleAndFollow() throws Exception {
        String last = null;
        for (int same = 0, i = 0; same < 8 && i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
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
        if (next != null) {
            show();
            launch(next);
        } else {
            show();
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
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
        File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (File file : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
