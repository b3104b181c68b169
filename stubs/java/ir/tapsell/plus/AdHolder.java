/*
 * Stand-in for the Tapsell Plus ad SDK: only the members the app calls. See TapsellPlus.
 */
package ir.tapsell.plus;

import android.view.View;

/**
 * The native ad template inflated into its container, hidden until an ad is shown in it.
 */
public class AdHolder {
    final View view;

    AdHolder(View view) {
        this.view = view;
    }
}
