/*
 * main hands the tap count to the test through a system property, since JUnitCore runs launch
 * under RobolectricTestRunner, which passes no arguments to a test method.
 */
package com.elranix.simplevpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches MainActivity under Robolectric through AppHost, taps the toggle
 * as many times as the first argument says, prints what the screen shows after the start and
 * after each tap, and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static final String TAPS_PROPERTY = "simplevpn.taps";

    public static void main(String[] args) {
        // No argument means one tap; a value that is not a number fails at parseInt inside the
        // test and shows as a failure trace.
        System.setProperty(TAPS_PROPERTY, args.length > 0 ? args[0] : "1");
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 when the run passed and 1 on any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        host.start();
        print("start", host);
        // The default covers a run started by a test runner instead of main.
        int taps = Integer.parseInt(System.getProperty(TAPS_PROPERTY, "1"));
        for (int tap = 1; tap <= taps; tap++) {
            host.tap();
            // settle waits out "Connecting…", so each printed line shows where the tap ended
            // rather than the transition.
            host.settle();
            print("tap " + tap, host);
        }

        View screen = host.screen();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; if target does not exist, FileOutputStream throws and
        // the test fails.
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getPath());
        host.stop();
    }

    /**
     * Prints lines such as: tap 1: status "Connected", button "Disconnect", image connected.
     */
    private static void print(String step, AppHost host) {
        System.out.println(step + ": status \"" + host.status() + "\", button \"" + host.button()
                + "\", image " + host.image());
    }
}
