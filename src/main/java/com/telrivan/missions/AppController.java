/*
 * Sets up process-wide state when the app starts: vector drawables from resources, an empty VM
 * StrictMode policy, the Places client and a default handler for uncaught exceptions. The handler
 * sends every crash to handleUncaughtException, which saves the stack trace to a private file,
 * starts SendLogActivity in a new task and ends the process. get() returns the instance stored
 * during onCreate, so it returns null until onCreate has run.
 */
package com.telrivan.missions;

import android.app.Application;
import android.content.Intent;
import android.os.StrictMode;
import android.support.v7.app.AppCompatDelegate;

import com.google.android.libraries.places.api.Places;
import com.telrivan.missions.utils.SendLogActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class AppController extends Application {
    private static AppController instance;

    public static AppController get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate
                .setCompatVectorFromResourcesEnabled(true);

        // A policy built with no detect or penalty options replaces the VM policy, so no VM-level
        // violations are reported.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                handleUncaughtException(thread, ex);
            }
        });

        instance = this;

        Places.initialize(getApplicationContext(), getString(R.string.map_key));
        Places.createClient(this);


    }

    public void handleUncaughtException(Thread thread, Throwable e) {
        // write the stack trace to a private file, then open SendLogActivity and exit

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(byteArrayOutputStream);
        e.printStackTrace(printStream);

        printStream.flush();

        try {

            // MODE_PRIVATE overwrites any earlier stack.trace, so only the latest crash is kept
            // for SendLogActivity.
            FileOutputStream fileOutputStream  = openFileOutput("stack.trace", MODE_PRIVATE);
            fileOutputStream.write(new String(byteArrayOutputStream.toByteArray()).getBytes());
            fileOutputStream.close();

            Intent intent = new Intent(getApplicationContext(), SendLogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            System.exit(1);
        } catch (IOException ioe) {
            // No trace to send, but the process still ends rather than stay frozen.
            System.exit(1);
        }
    }
}
