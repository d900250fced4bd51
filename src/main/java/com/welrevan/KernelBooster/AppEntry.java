/*
 * Holds an offered app's icon and an installed flag, which OffersManager sets after scanning
 * installed packages.
 */
package com.welrevan.KernelBooster;

import android.graphics.Bitmap;

public class AppEntry {
	boolean installed;
	Bitmap icon;

	public AppEntry(boolean installed, Bitmap icon) {
		this.installed = installed;
		this.icon = icon;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}
}
