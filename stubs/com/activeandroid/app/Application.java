package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/** Part of the ActiveAndroid stand-in: an Application that opens the database when the app starts. */
public class Application extends android.app.Application {
    /**
     * ActiveAndroid's own Application also disposes the database in onTerminate; this one does
     * not.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
