/*
 * Application subclass whose only added behaviour is in onTrimMemory. At the UI-hidden and
 * complete trim levels it scans the app's tasks and sets AppState.inBackground when one of them
 * belongs to this package. Exceptions during the scan are printed and otherwise ignored.
 */
package com.briberel.win4pos;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.Iterator;

import util.AppState;

public class WIN4POSApplication extends Application {
    public WIN4POSApplication() {
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        getApplicationContext();
    }

    @Override
    public final void onTerminate() {
        super.onTerminate();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 20 and 80 are the ComponentCallbacks2 levels TRIM_MEMORY_UI_HIDDEN and
        // TRIM_MEMORY_COMPLETE; every other level leaves AppState untouched.
        if (level == 20 || level == 80) {
            try {
                ActivityManager activityManager = (ActivityManager)this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                Iterator iterator = activityManager.getAppTasks().iterator();

                ActivityManager.AppTask task;
                boolean loop = false;
                // Marks the app as sent to the background when one of its own tasks is still present
                while(true) {
                    // The loop breaks after the first task whose base component is in this
                    // package, or when the iterator runs out; the flag is only ever set to true
                    // here, never reset.
                    if (iterator.hasNext()) {
                        task = (ActivityManager.AppTask)iterator.next();
                        if (task == null || !task.getTaskInfo().baseIntent.getComponent().getPackageName().equals(this.getApplicationContext().getPackageName())) {
                            continue;
                        }
                        loop = true;
                        task.getTaskInfo().baseIntent.getComponent().getClassName();
                    }

                    if (loop) {
                        AppState.inBackground = true;
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
