package com.bellabex.gamedns.bas;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bellabex.gamedns.MyApp;
import com.bellabex.gamedns.db.TinyDB;

/**
 * Base of the app's screens: the preference store and the application.
 */
public class BaseActivity extends AppCompatActivity {

    protected TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tinyDB = new TinyDB(this);
    }

    public MyApp getApp() {
        return MyApp.getInstance();
    }
}
