package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import offers.OffersServer;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    private static final String CREDIT_CARD_ALARM = "com.thesmartprojects.com.creditcardalarm";

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        serve(Paths.get("stubs/offers"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("offers.url");
    }

    private void serve(Path folder) throws Exception {
        server = OffersServer.start(0, folder);
        System.setProperty("offers.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static Activity startApp() throws Exception {
        return Start.next(Start.launch(new ArrayList<String>()));
    }

    /**
     * MainActivity as StartActivity starts it with this offer list.
     */
    private static MainActivity openMainWithOffers(String json) throws Exception {
        MainActivity.offers = new OffersManager(RuntimeEnvironment.getApplication()).loadApps(json, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("offers", json);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Start.settle(200);
        return activity;
    }

    private static String offer(String type, String packageName, String newOffer) {
        return "{\"result_data\": [{\"package_name\": \"" + packageName + "\", \"image\": \"credit_card_alarm\", "
                + "\"offer\": \"" + type + "\", \"app_name\": \"Credit Card Alarm\", \"discount\": \"20%\", "
                + "\"new_offer\": \"" + newOffer + "\"}]}";
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text_dialog_offer_fields1)).getText().toString();
    }

    @Test
    public void theServersLimitedOfferShowsOverTheDashboardOnceAndDownloadOpensTheStore() throws Exception {
        Activity activity = startApp();
        assertNotNull(MainActivity.offers.get("com.welrevan.RootCleaner").icon);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Limited offer", shadowOf(dialog).getTitle());
        assertEquals("Get Root Cleaner now with a 50% discount!", message(dialog));
        assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals("market://details?id=com.welrevan.RootCleaner",
                shadowOf(activity).getNextStartedActivity().getDataString());
        ShadowAlertDialog.reset();
        startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anOfferOfType2NamesTheAppAndTheUncheckedBoxStopsOffers() throws Exception {
        openMainWithOffers(offer("2", CREDIT_CARD_ALARM, "1"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Credit Card Alarm", shadowOf(dialog).getTitle());
        assertEquals("Try Credit Card Alarm, free on the store.", message(dialog));

        ((CheckBox) dialog.findViewById(R.id.check_dialog_offer_fields1)).setChecked(false);
        Phone.click(dialog, AlertDialog.BUTTON_NEGATIVE);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(dialog.getContext()).getBoolean("show_offers", true));
        ShadowAlertDialog.reset();
        openMainWithOffers(offer("2", CREDIT_CARD_ALARM, "2"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openStartsAnInstalledApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = CREDIT_CARD_ALARM;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = CREDIT_CARD_ALARM;
        installed.applicationInfo.processName = CREDIT_CARD_ALARM;
        shadowOf(context.getPackageManager()).installPackage(installed);
        ComponentName launcher = new ComponentName(CREDIT_CARD_ALARM, CREDIT_CARD_ALARM + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        MainActivity activity = openMainWithOffers(offer("1", CREDIT_CARD_ALARM, "1"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void recommendedAppsListCreditCardAlarmWhileItIsNotInstalled() throws Exception {
        MainActivity activity = (MainActivity) startApp();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Start.settle(500);

        assertEquals("Recommended Apps", activity.getSupportActionBar().getTitle());
        TextView title = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity
                .findViewById(R.id.linear_recommended_apps1)).getChildAt(0)).getChildAt(2);
        assertEquals("Credit Card Alarm", title.getText());
    }

    @Test
    public void withoutNetworkNothingIsDownloadedAndTheFixedListIsUsed() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        StartActivity start = Start.launch(new ArrayList<String>());
        Intent main = shadowOf(start).getNextStartedActivity();

        assertFalse(main.hasExtra("offers"));
        assertEquals(7, MainActivity.offers.size());
        assertTrue(MainActivity.offers.containsKey("com.welrevan.CPUControl"));
        assertNull(MainActivity.offers.get(CREDIT_CARD_ALARM).icon);
    }

    @Test
    public void aReplyThatDoesNotParseGivesNoOffers() throws Exception {
        server.stop(0);
        Path folder = Files.createTempDirectory("offers");
        Files.write(folder.resolve("offers.json"), "<html>Server error</html>".getBytes());
        serve(folder);

        StartActivity start = Start.launch(new ArrayList<String>());

        assertFalse(shadowOf(start).getNextStartedActivity().hasExtra("offers"));
        assertEquals(new HashMap<String, AppEntry>(), MainActivity.offers);
    }
}
