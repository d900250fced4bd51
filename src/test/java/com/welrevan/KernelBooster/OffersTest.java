/*
 * Tests the offer flow against a local HTTP server that OffersServer starts on a folder of files,
 * with the offers.url property pointing the app at it. StartActivity downloads the offer list and
 * passes it to MainActivity, which shows at most one offer dialog, chosen by offer type,
 * new_offer, installed packages and premium. openMainWithOffers skips the download by setting the
 * static offers map and the intent extra from a JSON string built by entry and offer. Other tests
 * cover the recommended apps page, the fixed list used without network, and a reply that doesn't
 * parse.
 */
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
    /**
     * Package name of the app that every list built by offer() ends with.
     */
    private static final String CREDIT_CARD_ALARM = "com.thesmartprojects.com.creditcardalarm";

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        // Phone.reset has just pointed offers.url at a port where nothing listens; serve replaces
        // it with this server's address.
        serve(Paths.get("stubs/offers"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the property so the next test's setup sets it again.
        System.clearProperty("offers.url");
    }

    private void serve(Path folder) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server address
        // for the URL.
        server = OffersServer.start(0, folder);
        System.setProperty("offers.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static Activity startApp() throws Exception {
        // Runs StartActivity with an empty list and returns the activity it moves on to; the
        // recommended apps test casts that to MainActivity.
        return Start.next(Start.launch(new ArrayList<String>()));
    }

    /**
     * MainActivity as StartActivity starts it with this offer list.
     */
    private static MainActivity openMainWithOffers(String json) throws Exception {
        // Both the static map and the intent extra come from the same JSON, so MainActivity sees
        // what StartActivity would have passed it.
        MainActivity.offers = new OffersManager(RuntimeEnvironment.getApplication()).loadApps(json, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("offers", json);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Start.settle(200);
        return activity;
    }

    /**
     * Builds one JSON entry: type goes to "offer" and newOffer to "new_offer", while the app name,
     * image and discount stay fixed.
     */
    private static String entry(String type, String packageName, String newOffer) {
        return "{\"package_name\": \"" + packageName + "\", \"image\": \"credit_card_alarm\", \"offer\": \""
                + type + "\", \"app_name\": \"Credit Card Alarm\", \"discount\": \"20%\", \"new_offer\": \""
                + newOffer + "\"}";
    }

    /**
     * An offer list with these entries and, as the server's, Credit Card Alarm without an offer.
     */
    private static String offer(String... entries) {
        // The trailing entry has type "0" and new_offer "0", so it never shows a dialog itself and
        // only lists Credit Card Alarm.
        return "{\"result_data\": [" + String.join(", ", entries) + ", " + entry("0", CREDIT_CARD_ALARM, "0") + "]}";
    }

    private static String offer(String type, String packageName, String newOffer) {
        return offer(entry(type, packageName, newOffer));
    }

    private static String message(AlertDialog dialog) {
        // The offer text sits in a view inside the dialog's custom layout, not in the dialog's own
        // message.
        return ((TextView) dialog.findViewById(R.id.text_dialog_offer_fields1)).getText().toString();
    }

    @Test
    public void theServersLimitedOfferShowsOverTheDashboardOnceAndDownloadOpensTheStore() throws Exception {
        Activity activity = startApp();
        // A non-null icon shows that the image named in the server's reply was loaded.
        assertNotNull(MainActivity.offers.get("com.welrevan.RootCleaner").icon);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Limited offer", shadowOf(dialog).getTitle());
        assertEquals("Get Root Cleaner now with a 50% discount!", message(dialog));
        assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals("market://details?id=com.welrevan.RootCleaner",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Clearing the shadow's latest dialog lets the second start prove that the same limited
        // offer is not shown again.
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
        // With the box unchecked, the negative button stores show_offers as false, so the next
        // list, with new_offer "2", shows nothing.
        Phone.click(dialog, AlertDialog.BUTTON_NEGATIVE);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(dialog.getContext()).getBoolean("show_offers", true));
        ShadowAlertDialog.reset();
        openMainWithOffers(offer("2", CREDIT_CARD_ALARM, "2"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Installs the package with a launcher activity; returns that activity.
     */
    private static ComponentName install(String packageName) {
        // Registers the package together with a MAIN/LAUNCHER activity, so the app can find a
        // launch intent for it and offers "Open" instead of "Download".
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = packageName;
        installed.applicationInfo.processName = packageName;
        shadowOf(context.getPackageManager()).installPackage(installed);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    @Test
    public void openStartsAnInstalledApp() throws Exception {
        ComponentName launcher = install(CREDIT_CARD_ALARM);

        MainActivity activity = openMainWithOffers(offer("1", CREDIT_CARD_ALARM, "1"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void offersAreShownOnlyByTheirRules() throws Exception {
        // An offer of type 2 is never shown for an installed app.
        install(CREDIT_CARD_ALARM);
        // Type 2 with Credit Card Alarm installed: no dialog.
        openMainWithOffers(offer("2", CREDIT_CARD_ALARM, "1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An installed copy of the maker's other apps suppresses a limited offer, and so does this
        // app, installed as itself, without premium.
        install("com.welrevan.RootCleaner");
        openMainWithOffers(offer("1", "com.welrevan.RootCleaner", "1"));
        // The app's own package counts as installed, so without premium the offer is suppressed.
        openMainWithOffers(offer("1", "com.welrevan.KernelBooster", "1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity.premiumActivated = true;
        openMainWithOffers(offer("1", "com.welrevan.KernelBooster", "1"));
        // With premium set, the same offer is shown, and because the package is installed its
        // button reads "Open".
        assertEquals("Open", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Cleared so the checks below see only dialogs they cause themselves.
        ShadowAlertDialog.reset();

        // A new_offer of "0" is never shown; other types are passed over.
        openMainWithOffers(offer("1", "com.example.other", "0"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The type 3 entry is passed over, and the type 2 entry after it is shown; every entry()
        // names Credit Card Alarm.
        openMainWithOffers(offer(entry("3", "com.example.other", "1"), entry("2", "com.example.next", "1")));
        assertEquals("Try Credit Card Alarm, free on the store.", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void recommendedAppsListCreditCardAlarmWhileItIsNotInstalled() throws Exception {
        MainActivity activity = (MainActivity) startApp();
        // The offer dialog from the server's list is closed before paging.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Gives the page change and its list time to settle before the title and rows are read.
        Start.settle(500);

        assertEquals("Recommended Apps", activity.getSupportActionBar().getTitle());
        // The app name is the third child of the first row in the recommended apps list.
        TextView title = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity
                .findViewById(R.id.linear_recommended_apps1)).getChildAt(0)).getChildAt(2);
        assertEquals("Credit Card Alarm", title.getText());
    }

    @Test
    public void withoutNetworkNothingIsDownloadedAndTheFixedListIsUsed() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network nothing is downloaded: no offers extra, a fixed list of 7 apps,
        // and no icons.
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
        // The setUp server is stopped and replaced by one whose offers.json is HTML; tearDown
        // stops the new one.
        server.stop(0);
        Path folder = Files.createTempDirectory("offers");
        Files.write(folder.resolve("offers.json"), "<html>Server error</html>".getBytes());
        serve(folder);

        StartActivity start = Start.launch(new ArrayList<String>());

        assertFalse(shadowOf(start).getNextStartedActivity().hasExtra("offers"));
        // A reply that doesn't parse leaves an empty map rather than null; the comparison is by
        // contents.
        assertEquals(new HashMap<String, AppEntry>(), MainActivity.offers);
    }
}
