/*
 * Keeps a static list of live activities in which the last entry counts as the top; finishAll
 * empties the list before finishing each one.
 */
package com.soltera.marshmallow.util;

import android.app.Activity;

import com.soltera.marshmallow.ui.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activities in the order they were created (BaseActivity pushes in onCreate and removes in
 * onDestroy). The last one is the top.
 */
public class ActivityStack {
    private static final List<Activity> activities = new ArrayList<>();

    public static void push(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        // Removes the first matching entry; removing an activity that is not in the list does
        // nothing.
        activities.remove(activity);
    }

    /**
     * The most recently created activity that is not yet destroyed, or null.
     */
    public static Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * Finishes every activity on the stack. An activity started just before (not yet created)
     * is not on it and stays.
     */
    public static void finishAll() {
        // Iterates over a copy and clears the list first, so the list is already empty when this
        // returns and later onDestroy calls to remove find nothing.
        List<Activity> copy = new ArrayList<>(activities);
        activities.clear();
        for (Activity activity : copy) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public static boolean isSplashOnTop() {
        // False when the list is empty, because null is never an instance of any class.
        return top() instanceof SplashActivity;
    }
}
