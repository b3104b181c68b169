package com.bellabex.gamedns.utility;

import org.json.JSONObject;

public class Listener {

    public interface ServersAdapterListener {
        void updateButton();

        void onListChanged(int lastVisibilityCount);

        void reload();
    }

    /**
     * Called on the UI thread with the who-is answer.
     */
    public interface WhoIsListener {
        void onFinished(JSONObject json, boolean success);
    }

    public interface DayModeChanged {
        void onChange();
    }
}
