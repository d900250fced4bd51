/*
 * Fills a scrolling list with app cards: a loading card first, then an optional card for a fixed
 * offer from MainActivity.offers, then up to 20 native ads from an ad network. onCreateView finds
 * the LinearLayout that holds the cards and calls loadRecommendedApps, which builds the loading
 * card and starts the ad request. adListener receives the result and passes each ad to addAppView.
 * addAppView keeps the loading card as the last child by removing it and adding it back around
 * each new card, and the listener removes it once the ads are placed. Without a network the
 * loading card just shows the no-more-apps text.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;

public class RecommendedAppsFragment extends Fragment {
	
	/**
	 * Holds the cards; the onCreateView parameter of the same name shadows it, hence
	 * this.container there.
	 */
	private LinearLayout container;
	private TextView loadingText;
	private ScrollView rootView;
	private StartAppNativeAd nativeAds;
	/**
	 * The loading card; it is moved below each newly added card and removed once the ad result has
	 * been handled.
	 */
	private RelativeLayout loadingLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
	    if (container == null){			
	        return null;
	    }
	    rootView = (ScrollView) inflater.inflate(
			      R.layout.fragment_recommended_apps, container, false);

	    this.container = (LinearLayout) rootView
	    .findViewById(R.id.linear_recommended_apps1);

	    loadRecommendedApps();
	    return rootView;
	}
	
	/**
	 * Only checks that an active network is reported, not whether it is connected.
	 */
	private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
	
	private void loadRecommendedApps(){
		// Margins are given in dp and converted with the display density; at density 2.0, a margin
		// of 10 becomes 20 pixels.
		float scale = getResources().getDisplayMetrics().density;
		loadingLayout = new RelativeLayout(getActivity());
		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int)(scale*10), (int)(scale*10), (int)(scale*10), (int)(scale*10));
		loadingLayout.setLayoutParams(layoutParams);
		loadingLayout.setBackgroundColor(getResources().getColor(R.color.navy_blue));
		container.addView(loadingLayout);
		
		loadingText = new TextView(getActivity());
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textParams.setMargins(0, (int)(scale*20), 0, (int)(scale*20));
		loadingText.setLayoutParams(textParams);
		loadingText.setText(getString(R.string.loading));
		loadingText.setTextColor(getResources().getColor(R.color.white));
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		loadingLayout.addView(loadingText);

		if (!isNetworkAvailable()) {
			loadingText.setText(getResources().getString(R.string.no_more_apps));
		}else{
			// Add Credit Card Alarm
			if (MainActivity.offers != null && !MainActivity.offers.isEmpty() && !MainActivity.offers.get("com.thesmartprojects.com.creditcardalarm").installed){
									
					// This card is added only when the offers map is filled and reports the app as
					// not installed. Its store URL makes the card's button open that URL rather
					// than report an ad click.
					String url = "market://details?id=com.thesmartprojects.com.creditcardalarm";
					Bitmap icon = null;
					// If reading the icon fails, icon stays null and addAppView falls back to the
					// default drawable.
					try {
						icon = MainActivity.offers.get("com.thesmartprojects.com.creditcardalarm").icon;
					} catch (Exception e) {
						e.printStackTrace();
					}
					String title = getString(R.string.credit_card_alarm);
					String msg = getString(R.string.credit_card_alarm_msg);
					
					addAppView(null, icon, url, title, msg);
			}
								
			// Load native ads
			nativeAds = new StartAppNativeAd(getActivity());
			// Asks for up to 20 ads with 72x72 images downloaded by the library, so getImageBitmap
			// has a bitmap in adListener; the result arrives later through adListener.
			nativeAds.loadAd(new NativeAdPreferences().setAdsNumber(20).setAutoBitmapDownload(true).setImageSize(
					NativeAdPreferences.NativeAdBitmapSize.SIZE72X72), adListener);
		}
	}
	
	/**
	 * Builds one card for either a native ad (nativeAd set, url null) or a store link (url set).
	 * The impression is reported as the card is built. The loading card is taken out first and
	 * appended again at the end, so it always sits below the newest card.
	 */
	private void addAppView(final NativeAdDetails nativeAd, Bitmap icon, final String url, String title, String msg) {
		float scale = getResources().getDisplayMetrics().density;
		
		if (nativeAd != null){
			nativeAd.sendImpression(getActivity());
		}
		
	    container.removeView(loadingLayout);
	    	    
	    RelativeLayout layout = new RelativeLayout(getActivity());
		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int)(scale*10), (int)(scale*10), (int)(scale*10), (int)(scale*10));
		layout.setLayoutParams(layoutParams);
		layout.setBackgroundColor(getResources().getColor(R.color.navy_blue));
		container.addView(layout);
		
		ImageView iconImageView = new ImageView(getActivity());
		// Each id is generated only after the previous view has joined the tree, so generateViewId
		// skips it. The icon, button and title therefore get distinct ids for the RIGHT_OF,
		// LEFT_OF and BELOW rules.
		iconImageView.setId(generateViewId(1));
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.setMargins((int)(scale*10), 0, 0, 0);
		iconImageView.setLayoutParams(iconParams);
		if (icon == null){
			iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.app_default));
		}else{			
			iconImageView.setImageBitmap(icon);
		}
		layout.addView(iconImageView);
		
		Button downloadButton = new Button(getActivity());
		downloadButton.setId(generateViewId(1));
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.setMargins(0, (int)(scale*20), (int)(scale*10), (int)(scale*20));
		downloadButton.setLayoutParams(buttonParams);
		downloadButton.setText(getString(R.string.download));
		downloadButton.setTextColor(getResources().getColor(R.color.white));
		downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		downloadButton.setBackgroundResource(R.drawable.button_light_blue);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null url marks a native ad, whose click is reported through the ad object; any
				// other card opens its url with ACTION_VIEW.
				if (url == null){
					nativeAd.sendClick(getActivity());
				}else{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		}); 
		layout.addView(downloadButton);
		
		TextView titleText = new TextView(getActivity());
		titleText.setId(generateViewId(1));
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
		titleParams.addRule(RelativeLayout.LEFT_OF, downloadButton.getId());
		titleParams.setMargins((int)(scale*10), (int)(scale*5), (int)(scale*10), 0);
		titleText.setLayoutParams(titleParams);
		titleText.setSingleLine(true);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setText(title);
		titleText.setTextColor(getResources().getColor(R.color.white));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		layout.addView(titleText);
		
		TextView body = new TextView(getActivity());
		RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		bodyParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
		bodyParams.addRule(RelativeLayout.LEFT_OF, downloadButton.getId());
		// The body sits under the title between icon and button and is cut to two lines with an
		// ellipsis.
		bodyParams.addRule(RelativeLayout.BELOW, titleText.getId());
		bodyParams.setMargins((int)(scale*10), (int)(scale*10), (int)(scale*10), (int)(scale*10));
    	body.setLayoutParams(bodyParams);
    	body.setMaxLines(2);
    	body.setEllipsize(TextUtils.TruncateAt.END);
		body.setText(msg);
		body.setTextColor(getResources().getColor(R.color.light_blue));
		body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
	    layout.addView(body);
			    
	    container.addView(loadingLayout);
	}
		
	// Returns the first id, starting at the given one, that no view in the root uses
	private int generateViewId(int id) {
        // Searches the whole fragment view, so an id taken anywhere in it, not just in the current
        // card, is skipped.
        View v = rootView.findViewById(id);
        while (v != null) {
        	v = rootView.findViewById(++id);
        }
        // The first free id is returned. For example, if 1 and 2 are in use, 3 is returned.
        return id;
    }
	
	// Native Ad listener
	private AdEventListener adListener = new AdEventListener(){
	    @Override
	    public void onReceiveAd(Ad ad) {
	    	// Any exception while building the cards is printed and swallowed here.
	    	try{
	        ArrayList<NativeAdDetails> ads = nativeAds.getNativeAds(); // get NativeAds list
	        if(ads.size() > 0){
	        	// Builds no views if the fragment was detached before the ads arrived, since
	        	// addAppView needs the activity and its resources.
	        	if (isAdded() && getActivity() != null){
		        	for(int i=0; i<ads.size(); i++){
		        		NativeAdDetails nativeAd = ads.get(i);
		        		if (nativeAd != null){
			        		addAppView(nativeAd, nativeAd.getImageBitmap(), null, nativeAd.getTitle(), nativeAd.getDescription());
		        		}
		        	}
	        	}
	        }
	        // Also runs when the ad list is empty, leaving the list with only the cards added
	        // earlier.
	        container.removeView(loadingLayout);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	 	@Override
	 	public void onFailedToReceiveAd(Ad ad) {    
	 		// Updates the loading text only while the fragment is still attached.
	 		if (isAdded() && getActivity() != null){
	 			loadingText.setText(getResources().getString(R.string.no_more_apps));
	 		}
	 	}
	};
}
