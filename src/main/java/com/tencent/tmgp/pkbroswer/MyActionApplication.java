/*
 * Application subclass that only calls the base startup and exposes a flag fixed at false.
 */
package com.tencent.tmgp.pkbroswer;

import android.app.Application;

public class MyActionApplication extends Application {

    // gdt sdk 集成开关
    public static final Boolean NEED_GDT = false;

    public void onCreate() {
        super.onCreate();
    }
}
