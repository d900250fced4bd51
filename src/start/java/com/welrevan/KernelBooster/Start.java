package com.welrevan.KernelBooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import offers.OffersServer;

/**
 * The start command (see README): Robolectric is the host. It launches StartActivity as Android's
 * launcher would, with the offers server stand-in as its offers server, grants each permission
 * when it is asked for, runs the start-up task to its end, starts each activity the app starts and
 * saves a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1320dp-xhdpi") // tall enough to show the whole dashboard at once
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer offers = OffersServer.start(0, Paths.get("stubs/offers"));
        System.setProperty("offers.url", "http://127.0.0.1:" + offers.getAddress().getPort() + "/");
        Activity activity = launch(new ArrayList<String>());
        for (int i = 1; activity != null; i++) {
            save(i + "-" + activity.getClass().getSimpleName(), activity);
            activity = next(activity);
        }
    }

    /**
     * Builds the activity of the app that the activity started last, printing the outside pages
     * it opened after it; null when it started none.
     */
    static Activity next(Activity activity) throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() == null) {
            System.out.println("The app opens " + next.getData());
        }
        if (next == null) {
            return null;
        }
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /**
     * Launches StartActivity and runs it until it finishes or shows a new dialog, granting each
     * permission it asks for; the permissions go to requested in the order asked.
     */
    static StartActivity launch(List<String> requested) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.welrevan.KernelBooster", StartActivity.class.getName());
        Dialog shown = ShadowDialog.getLatestDialog();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest answered = null;
        long end = System.currentTimeMillis() + 60000;
        while (!activity.isFinishing() && ShadowDialog.getLatestDialog() == shown
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Answered only once the request is in flight, as Android's answer comes after it.
            if (request != null && request != answered
                    && ReflectionHelpers.<Boolean>getField(activity, "mHasCurrentPermissionsRequest")) {
                answered = request;
                grant(activity, request);
                requested.add(request.requestedPermissions[0]);
            }
            Thread.sleep(20);
        }
        return activity;
    }

    /**
     * Answers a permission request as Android does when the user allows it: through the result of
     * the request's activity, which also ends the activity's request in flight.
     */
    static void grant(Activity activity, ShadowActivity.PermissionsRequest request) {
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, result));
    }

    /**
     * Runs the main looper for about that many milliseconds of real and of Android time, so that
     * background work posts its results and animations end.
     */
    static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves what the activity shows, with its dialog on top if one is showing, as
     * target/screens/NAME.png.
     */
    static void save(String name, Activity activity) throws Exception {
        settle(3000);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
                    (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
