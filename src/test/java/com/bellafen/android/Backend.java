package com.bellafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.ApiServer;

/** Starts the backend replacement in-process and points the app's URLs at it, as README says; waits for the app. */
class Backend {
    static ApiServer start(int minimumVersion) throws IOException {
        ApiServer api = new ApiServer(0, minimumVersion);
        api.start();
        // Plain-HTTP URL connections in this JVM go through this proxy, so the app's host names
        // never need resolving.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // This is set on every start, so a restarted server gets the traffic.
        System.setProperty("http.proxyPort", String.valueOf(api.port()));
        return api;
    }

    /** One call to the backend, as the app makes it. */
    static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // trim drops trailing whitespace so callers can compare or search the answer.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** A registered and verified account, as register and verify leave it; answers its login's account XML. */
    static String verifiedAccount(ApiServer api, String email, String password) throws IOException {
        String base = "http://api.service.example/apiV1.0/";
        get(base + "createWebUser.php?user_key=-1&email=" + email + "&password=" + password);
        get(base + "verifyWebUser.php?email=" + email + "&code=" + api.codeMailedTo(email));
        return get(base + "LoginWebUser.php?email=" + email + "&password=" + password);
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The long literal keeps seconds * 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
            // Runs posted main-thread work such as toasts and post-execute callbacks. The sleep
            // then lets background requests progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Holds the app's AsyncTasks until runNext, so that a test can fail the backend between two requests. */
    static List<Runnable> holdTasks() {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are queued instead of run. The list keeps them in submission order.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        return tasks;
    }

    /** Runs the oldest held task, then the main looper. */
    static void runNext(List<Runnable> tasks) {
        // Throws if nothing is held. The looper then delivers the task's result to the UI.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
