/*
 * Robolectric tests of StartActivity's start-up checks and dialogs. With no working root shell, it
 * requests three permissions and then shows a root-missing dialog: its positive button opens a web
 * page and finishes, and its negative button only finishes. With no busybox file, its dialog leads
 * to the store and MainActivity, or to MainActivity alone. Destroying the activity while a
 * permission request is open still lets startupTask reach FINISHED. Start.launch collects the
 * requested permissions into the list it is given.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @After
    public void restoreRootShell() {
        // RootTools reads this property for the su command, defaulting to "su"; clearing it keeps
        // the broken path set by one test from reaching the next.
        System.clearProperty("roottools.su");
    }

    /**
     * Launches the app to its dialog and presses that button; returns what StartActivity started.
     */
    private static StartActivity launchAndAnswer(int button) throws Exception {
        // The permission list is thrown away here; callers look only at the dialog and the
        // returned activity.
        StartActivity activity = Start.launch(new ArrayList<String>());
        Phone.click(ShadowAlertDialog.getLatestAlertDialog(), button);
        return activity;
    }

    @Test
    public void withoutRootTheRootMissingDialogFollowsThePermissionRequests() throws Exception {
        // With this path, ProcessBuilder.start throws IOException, so RootTools.isAccessGiven
        // returns false and the app takes its no-root path.
        System.setProperty("roottools.su", "/nonexistent/su");
        List<String> requested = new ArrayList<String>();

        StartActivity activity = Start.launch(requested);

        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS), requested);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.root_missing), shadowOf(dialog).getTitle());

        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://affiliate.example/oneclickroot/homepage/",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        activity = launchAndAnswer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutBusyboxItsDialogLeadsToTheStoreAndMainActivity() throws Exception {
        Files.delete(Paths.get("/system/xbin/busybox"));

        StartActivity activity = launchAndAnswer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("BusyBox missing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The most recent first: MainActivity after the store page.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("market://details?id=stericson.busybox", shadowOf(activity).getNextStartedActivity().getDataString());

        activity = launchAndAnswer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheStartScreenWhileAPermissionIsAskedEndsTheStartUpTask() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // Polls for up to ten seconds, idling the main looper every 20 ms, until the activity has
        // asked for a permission, so the task is mid-run when the activity is torn down.
        for (long end = System.currentTimeMillis() + 10000;
                shadowOf(controller.get()).getLastRequestedPermission() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // startupTask is private, so it is read by reflection before destroy; the 10 s cap on the
        // next loop keeps a hung task from stalling the test, and the final assert then fails
        // instead.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(controller.get(), "startupTask");

        controller.pause().stop().destroy();
        for (long end = System.currentTimeMillis() + 10000;
                task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
