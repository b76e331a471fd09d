/*
 * Holds registered activities in a static list; register skips an activity already present and
 * unregister removes it, so each is listed at most once.
 */
package tracking;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities.
 */
public class ActivityTracker {

    private static final List<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }
}
