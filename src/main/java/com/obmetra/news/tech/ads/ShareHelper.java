/*
 * Two overloads build ACTION_SEND intents: the text one joins message and link, and the image one
 * renders the view's drawable to a PNG under cache/images, turns the file into a content URI and
 * attaches it to that same text intent. Any failure on the image path is reported and falls back
 * to the text share, so callers always get an intent; recordShare separately logs the share to
 * analytics.
 */
package com.obmetra.news.tech.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.widgets.RemoteImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Builds the share intents: plain text with a link, or the same text with the row's image, handed
 * out through the FileProvider declared as "<package>.provider".
 */
public class ShareHelper {

    public static Intent buildShareIntent(String message, String url, Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The text is the message, a newline, then the link.
        share.putExtra(Intent.EXTRA_TEXT, message + "\n" + url);
        return share;
    }

    /**
     * Shares the image the view shows. When it has none yet (or writing it fails) the text share
     * is returned instead.
     */
    public static Intent buildShareIntent(String message, String id, RemoteImageView image, Context context) {
        // The link is built before the try so the fallback paths can use it too.
        String url = "http://www.sharelink.example/NewsWorld?id=".concat(id);
        try {
            Drawable drawable = image.getDrawable();
            // A drawable with no intrinsic size, such as a plain colour, cannot give a bitmap
            // size, so the text share is returned.
            if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                return buildShareIntent(message, url, context);
            }
            Bitmap bitmap;
            // A BitmapDrawable's own bitmap is used as it is; any other drawable is drawn onto a
            // new ARGB_8888 bitmap of its intrinsic size.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            File dir = new File(context.getCacheDir(), "images");
            dir.mkdirs();
            // One file per id, so sharing the same article again overwrites its earlier image
            // instead of adding another.
            File file = new File(dir, "share_" + id + ".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            // The authority must match the FileProvider in the manifest, and the file must lie in
            // a path it exposes; otherwise getUriForFile throws and the text share is returned.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

            Intent share = buildShareIntent(message, url, context);
            // The type becomes image/png while EXTRA_TEXT stays, so the receiver gets the picture
            // together with the caption.
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app open the content URI without any storage permission of its
            // own.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return share;
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
            return buildShareIntent(message, url, context);
        }
    }

    public static void recordShare(String id, Context context) {
        // The application context is cast to the app's Application, which the analytics call takes
        // as its first argument.
        new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "ShareEvent", "Article:" + id);
    }
}
