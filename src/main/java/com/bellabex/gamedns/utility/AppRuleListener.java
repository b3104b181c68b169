/*
 * Host callbacks: open premium or a uid's logs, update the VPN service, react to list changes.
 */
package com.bellabex.gamedns.utility;

public interface AppRuleListener {
    void openPremium();

    void openLogs(String uid);

    void updateVPNService();

    void onListChanged();
}
