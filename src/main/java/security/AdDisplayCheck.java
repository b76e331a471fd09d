package security;

import com.xd.vpn.MainActivity;

/**
 * Run shortly after a full ad is shown: an activity that lost its window focus is covered by the ad.
 */
public class AdDisplayCheck {

    public void start(MainActivity activity) {
        if (!activity.hasWindowFocus()) {
            activity.adShowing = true;
        }
    }
}
