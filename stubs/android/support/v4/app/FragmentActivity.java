// Stand-in for the support library's FragmentActivity: empty, on the framework Activity. It only
// lets javac and the verifier resolve Glide 3's Glide.with overloads.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
