// Stand-in for the ray engine (not rebuilt here): follows RayService's broadcasts and the kept server list.
package v2ray.ang.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.xd.vpn.MainActivity;

import v2ray.ang.util.AngConfigManager;

public class MainViewModel extends AndroidViewModel {
    private static MainViewModel listening; // the one whose receiver is registered
    private final MutableLiveData<Boolean> running = new MutableLiveData<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int key = intent.getIntExtra("key", 0);
            if (key == 11) {
                running.setValue(true);
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.onVpnConnected();
                }
            } else if (key == 41) {
                running.setValue(false);
            }
        }
    };

    public MainViewModel(Application application) {
        super(application);
        running.setValue(false);
    }

    /**
     * Only registers the receiver here, while v2rayNG's view model also messages the running
     * service to register this client.
     */
    public void startListenBroadcast() {
        if (listening != null) {
            try {
                listening.<Application>getApplication().unregisterReceiver(listening.receiver);
            } catch (RuntimeException ignored) {
            }
        }
        listening = this;
        IntentFilter filter = new IntentFilter("v2ray.ang.action.activity");
        Application application = getApplication();
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }

    public MutableLiveData<Boolean> isRunning() {
        return running;
    }

    public void remove_all_server() {
        AngConfigManager.INSTANCE.servers.clear();
    }

    /**
     * Always empty in this stub, while v2rayNG's view model returns the subscription id it keeps.
     */
    public String getSubscriptionId() {
        return "";
    }

    public void reloadServerList() {
        // no list view to refresh here
    }
}
