package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test helpers for the phone stand-in that stubs/device/run binds over the kernel's files.
 */
class Phone {

    /**
     * Puts the stand-in's files back as stubs/device/phone holds them, and the app as newly
     * installed: flags off, no permission given, and the offers server pointed at a port of this
     * machine where nothing listens.
     */
    static void reset() throws Exception {
        Process copy = new ProcessBuilder("cp", "-a", "stubs/device/phone/.", System.getenv("DEVICE_ROOT"))
                .inheritIO().start();
        assertEquals(0, copy.waitFor());
        MainActivity.premiumActivated = false;
        MainActivity.freeVersion = false;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        System.setProperty("offers.url", "http://127.0.0.1:9/");
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path))).trim();
    }

    static void write(String path, String text) throws IOException {
        Files.write(Paths.get(path), (text + "\n").getBytes());
    }

    static void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        Start.settle(0);
    }

    static MainActivity openMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle(500);
        return activity;
    }

    /**
     * Taps the drawer's item at that position and returns the screen it shows.
     */
    static Fragment openScreen(MainActivity activity, int position) throws Exception {
        ListView drawerList = (ListView) activity.findViewById(R.id.list_drawer);
        shadowOf(drawerList).performItemClick(position);
        Start.settle(500);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
