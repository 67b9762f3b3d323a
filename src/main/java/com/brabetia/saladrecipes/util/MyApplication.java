/*
 * Initializes the Database with the base context before any activity or service can use its
 * default instance.
 */
package com.brabetia.saladrecipes.util;

import android.app.Application;
import android.content.Context;

import unnamed.Database;

public class MyApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Database.init(base);
    }
}
