package com.welrevan.KernelBooster;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code under Robolectric (robolectric.properties names it). Robolectric's
 * default shadow keeps the tabs in a list and builds no tab views, so FragmentTabHost, which
 * SchedulerParentFragment uses, would find no TabWidget.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * The same for the tab specs, whose indicators the default shadow only keeps.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
