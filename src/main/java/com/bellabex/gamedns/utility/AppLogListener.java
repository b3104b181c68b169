/*
 * Callbacks through which the log screen asks its host to close search, refresh filters, open
 * details or premium, and show loading.
 */
package com.bellabex.gamedns.utility;

import androidx.annotation.NonNull;

import com.bellabex.gamedns.database.applog.AppConnection;

public interface AppLogListener {
    void allowBackPress();

    void closeSearch();

    void updateFilterItems();

    void openInfo(@NonNull AppConnection appConnection, String appName);

    void openPremium();

    void startActionMode();

    void showLoading(boolean visible);
}
