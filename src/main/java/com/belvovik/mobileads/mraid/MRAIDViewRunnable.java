/*
 * Runnable that, when run, passes its stored MRAIDView to two static MRAIDView helpers in fixed
 * order.
 */
package com.belvovik.mobileads.mraid;

final class MRAIDViewRunnable implements Runnable
{
    /**
     * Set once by the constructor and never reassigned.
     */
    final MRAIDView view;

    MRAIDViewRunnable(MRAIDView mraidview)
    {
        view = mraidview;
    }

    @Override
    public final void run()
    {
        MRAIDView.access$8900(view);
        MRAIDView.access$9000(view);
    }
}
