// Stand-in for the Android Support Library's FragmentActivity (no reachable registry serves it):
// its fragment manager is the framework's.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    /**
     * Returns the framework's FragmentManager here, while the library returns its own support
     * FragmentManager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
