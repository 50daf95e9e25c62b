// Stand-in for the Android Support Library's Fragment (no reachable registry serves it): the
// framework's android.app.Fragment does the work.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
