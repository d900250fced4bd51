/*
 * Fetches a JSON list of app offers from a remote server, works out each offered app's icon and
 * installed state, and shows at most one offer dialog. Callers get the JSON from
 * downloadOffersJson and pass it to loadApps, which builds a map from package name to AppEntry.
 * They then pass the same JSON and that map to showOffers, which looks up each offered package in
 * the map. The default SharedPreferences record, for each package, which offer was last seen, and
 * whether offers stay enabled. Choosing an offer opens the app if it is installed, or its store
 * page otherwise.
 */
package com.welrevan.KernelBooster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersManager {
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Read once per instance from the system property offers.url, with a built-in default. Both
	 * the offers JSON and the icon images are fetched relative to this base.
	 */
	private String baseUrl = System.getProperty("offers.url", "https://offers.example/android/");
	
	public OffersManager(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Posts a one-field form to get-offers.php and returns the response body. On any exception it
	 * returns "", as with no network. The parsers below then fail, so loadApps returns an empty map
	 * and showOffers shows nothing.
	 */
	public String downloadOffersJson() {
        try {
        	String url = baseUrl + "get-offers.php";
            // The body is a single URL-encoded form field. setDoOutput makes the connection send
            // it as a POST.
            String data = URLEncoder.encode("test", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
            URLConnection conn = new URL(url).openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
 
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = null;
            StringBuilder sb = new StringBuilder();

            while((line = reader.readLine()) != null) {
                // Every line in the result, including the last, ends with a newline.
                sb.append(line + "\n");
            }
            reader.close();

            return sb.toString();
        } catch(Exception e) {
        	return "";
        }
    }
	
	public HashMap<String, AppEntry> loadApps(String offersJson, boolean showOffers) {
		// Keyed by package name, so a package listed twice in the JSON keeps only its later entry.
		HashMap<String, AppEntry> offersToShow = new HashMap<String, AppEntry>();
		
		final PackageManager pm = context.getPackageManager();
		// Flag 0 asks for basic info on every installed application, and only packageName is used
		// below.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		
		// The showOffers flag chooses between offers from the downloaded JSON, with icons, and a
		// fixed list of seven packages with no icons.
		if (showOffers) {
			try {
				JSONObject offersJsonObj = new JSONObject(offersJson);
				JSONArray appsJson = offersJsonObj.getJSONArray("result_data");

				for (int i = 0; i < appsJson.length(); i++) {
					JSONObject appJsonObj = appsJson.getJSONObject(i);

					String packageName = appJsonObj.getString("package_name");
					String image = appJsonObj.getString("image");
					
					Bitmap icon = null;
					
					try {
						// The image field names a PNG under images/ on the same base URL.
						URL imageUrl = new URL(baseUrl + "images/" + image + ".png");
				    	URLConnection conn = imageUrl.openConnection();
				    	InputStream stream = conn.getInputStream();
				      	Bitmap iconImg = BitmapFactory.decodeStream(stream);
				      	stream.close();
				      	
				      	// decodeStream returns null for data it cannot decode, and that case gets
				      	// the same default icon as a failed download.
				      	if (iconImg == null) {
				      		Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_default);
							// extractThumbnail scales and center-crops to 96 by 96 pixels, so
							// every icon made here has that size.
							icon = ThumbnailUtils.extractThumbnail(img, 96, 96);
				      	}
				      	else {
				      		icon = ThumbnailUtils.extractThumbnail(iconImg, 96, 96);
				      	}
					}
					catch (IOException e) {
						Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_default);
						icon = ThumbnailUtils.extractThumbnail(img, 96, 96);
						
						e.printStackTrace();
					}

					offersToShow.put(packageName, new AppEntry(false, icon));

				}
			} catch (Exception e) {
				// A JSON error ends the loop but keeps the entries already added, so a partly
				// valid response still yields some offers.
				e.printStackTrace();
			}
			
			// Each installed package is compared with every offered key, and a match marks that
			// entry installed.
			for (ApplicationInfo packageInfo:packages) {
				for (Map.Entry<String, AppEntry> entry : offersToShow.entrySet()) {
					if (entry.getKey().equals(packageInfo.packageName)) {
						entry.getValue().setInstalled(true);
					}
				}
			}			
		}
		else {
			// All seven entries start as not installed and without an icon. The loop below sets
			// the flag for those present on the device.
			offersToShow.put("com.welrevan.RootCleaner", new AppEntry(false, null));
			offersToShow.put("com.welrevan.KernelBooster", new AppEntry(false, null));
			offersToShow.put("com.welrevan.MemoryLocker", new AppEntry(false, null));
			offersToShow.put("com.welrevan.automemorycleaner", new AppEntry(false, null));
			offersToShow.put("com.thesmartprojects.com.creditcardalarm", new AppEntry(false, null));
			offersToShow.put("com.welrevan.CPUControl", new AppEntry(false, null));
			offersToShow.put("com.welrevan.SystemControlPro", new AppEntry(false, null));
			
			for (ApplicationInfo packageInfo:packages) {
				if (packageInfo.packageName.equals("com.welrevan.RootCleaner")) {
					// get cannot return null here, because all seven keys were just added.
					offersToShow.get("com.welrevan.RootCleaner").setInstalled(true);
				}

				if (packageInfo.packageName.equals("com.welrevan.KernelBooster")) {
					offersToShow.get("com.welrevan.KernelBooster").setInstalled(true);
				}

				if (packageInfo.packageName.equals("com.welrevan.MemoryLocker")) {
					offersToShow.get("com.welrevan.MemoryLocker").setInstalled(true);
				}

				if (packageInfo.packageName.equals("com.welrevan.automemorycleaner")) {
					offersToShow.get("com.welrevan.automemorycleaner").setInstalled(true);
				}

				if (packageInfo.packageName.equals("com.thesmartprojects.com.creditcardalarm")) {
					offersToShow.get("com.thesmartprojects.com.creditcardalarm").setInstalled(true);
				}

				if (packageInfo.packageName.equals("com.welrevan.CPUControl")) {
					offersToShow.get("com.welrevan.CPUControl").setInstalled(true);
				}

				if (packageInfo.packageName.equals("com.welrevan.SystemControlPro")) {
					offersToShow.get("com.welrevan.SystemControlPro").setInstalled(true);
				}
			}
		}
		
		return offersToShow;

	}
	
	/**
	 * appsList must hold every package named by an offer of type 1 or 2, as loadApps builds it
	 * from the same JSON. A missing package makes the get calls below throw NullPointerException,
	 * which is not caught here.
	 */
	public void showOffers(String offersJson, HashMap<String, AppEntry> appsList) {
		try {
			JSONObject offersJsonObj = new JSONObject(offersJson);
			JSONArray appsJson = offersJsonObj.getJSONArray("result_data");

			// Entries are scanned in order. The first entry with offer 1 or 2 ends the method,
			// whether or not its dialog appears.
			for (int i = 0; i < appsJson.length(); i++) {
				JSONObject appJsonObj = appsJson.getJSONObject(i);
				
				final String offer = appJsonObj.getString("offer");				
				String appName = appJsonObj.getString("app_name");
				final String packageName = appJsonObj.getString("package_name");
				final String discount = appJsonObj.getString("discount");
				final String newOffer = appJsonObj.getString("new_offer");

				// Entries with any other offer value are skipped.
				if (offer.equals("1") || offer.equals("2")) {
					View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_offer_fields, null);

					TextView text = (TextView) dialogView.findViewById(R.id.text_dialog_offer_fields1);
					final CheckBox check = (CheckBox) dialogView.findViewById(R.id.check_dialog_offer_fields1);
					ImageView image = (ImageView) dialogView.findViewById(R.id.image_dialog_offer_fields1);

					check.setChecked(true);
					
					image.setImageBitmap(appsList.get(packageName).icon);
					
					boolean installed = appsList.get(packageName).installed;
					String positiveButtonText = context.getString(R.string.download);
	
					// Offer 1 is a limited-time discount. The title becomes the limited-offer
					// string, and the message includes the app name and the discount.
					if (offer.equals("1")) {
						appName = context.getString(R.string.limited_offer);
						text.setText(context.getString(R.string.limited_offer_msg, appJsonObj.getString("app_name"), discount));
	
						// Installed copies of these packages get no dialog. This app's own package
						// is skipped only when neither the premium nor the free flag is set.
						if (installed && ((packageName.equals("com.welrevan.RAMOptimization")) || packageName.equals("com.welrevan.RootCleaner")
								|| packageName.equals("com.welrevan.CPUControl")
								|| packageName.equals("com.welrevan.SystemControlPro")
								|| (packageName.equals("com.welrevan.KernelBooster") && !MainActivity.premiumActivated && !MainActivity.freeVersion))) {
							return;
						}
	
						// Any other installed package gets an Open button instead of Download.
						if (installed) {
							positiveButtonText = context.getString(R.string.open);
						}
					}
					else if (offer.equals("2")) {
						// Offer 2 is shown only for apps that are not installed.
						text.setText(context.getString(R.string.offer_msg, appName));
	
						if (installed) {
							return;
						}
					}
					
					// A dialog appears only when the stored marker for this package differs from
					// newOffer. A missing marker reads as "0", so an offer whose new_offer is "0"
					// is never shown.
					if (!prefs.getString(packageName + "_new_offer", "0").equals(newOffer)) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setTitle(appName);
						alertDialogBuilder.setView(dialogView);
	
						// set positive button "Download/Open" message
						alertDialogBuilder.setPositiveButton(positiveButtonText,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								// Both buttons store the checkbox as show_offers and record
								// newOffer, so this offer is not shown again until its new_offer
								// value changes.
								prefs.edit().putBoolean("show_offers", check.isChecked()).apply();
								prefs.edit().putString(packageName + "_new_offer", newOffer).apply();
								
								openOrInstallApp(packageName);
							}
						});
	
						// set negative button "No Thanks"
						alertDialogBuilder.setNegativeButton(context.getString(R.string.no_thanks),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								prefs.edit().putBoolean("show_offers", check.isChecked()).apply();
								prefs.edit().putString(packageName + "_new_offer", newOffer).apply();
							}
						});
	
						alertDialogBuilder.show();
					}
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the store page when the package has no launch intent.
	 */
	private void openOrInstallApp(String packageName) {
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packageName);

		// App is already installed, so open it
		if (intent != null) {
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		// App is not installed, hence open it on Google Play Store
		else {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			marketIntent.setData(Uri.parse("market://details?id=" + packageName));
			context.startActivity(marketIntent);
		}
	}

}
