package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @After
    public void restoreRootShell() {
        System.clearProperty("roottools.su");
    }

    @Test
    public void withoutRootTheRootMissingDialogFollowsThePermissionRequests() throws Exception {
        System.setProperty("roottools.su", "/nonexistent/su");
        List<String> requested = new ArrayList<String>();

        StartActivity activity = Start.launch(requested);

        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS), requested);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.root_missing), shadowOf(dialog).getTitle());
    }
}
