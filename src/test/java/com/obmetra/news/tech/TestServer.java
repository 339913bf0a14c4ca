/*
 * start is called first in each test or setUp. until is the tests' only wait: each poll checks the
 * condition, fails once the deadline has passed, then idles the looper and sleeps 10 ms.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.obmetra.news.tech.stubs.NewsServer;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * Test support: the server stand-in of stubs/ for this JVM, the host's start of the manifest's Facebook init
 * provider (Robolectric creates no providers), and a wait that idles the main looper meanwhile.
 */
public final class TestServer {

    private static NewsServer server;

    private TestServer() {
    }

    public static synchronized NewsServer start() {
        try {
            // Creates the server once per JVM and keeps it in the static field; later calls only
            // repeat the provider setup.
            if (server == null) server = NewsServer.start(0).configureJvm();
            // Runs on every call, since each test gets a fresh application that lacks the
            // provider.
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.obmetra.news.tech.FacebookInitProvider");
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (background HTTP answers arrive meanwhile), at most 20 s. */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("condition not reached in time", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A final idle runs whatever the last, successful check posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
