package com.jalreza.android.schedule;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the program under Robolectric, after the stand-in server that replaces the web servers
 * it calls: java ... Launcher <png path> [phone|tablet].
 */
public class Launcher {
    public static void main(String[] args) {
        // Robolectric loads Screen anew in its sandbox, so the options go through system properties.
        if (args.length > 0) {
            System.setProperty("screen.png", args[0]);
        }
        if (args.length > 1) {
            System.setProperty("screen.size", args[1]);
        }
        standin.StandInServer.start();
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
