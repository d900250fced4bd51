package com.startapp.android.publish;

/**
 * Stand-in for the StartApp ad service's ad: only what the app passes around.
 */
public class Ad {
}
