// Stand-in for the support library's Fragment: the framework android.app.Fragment does the work
// (getContext, getUserVisibleHint and the lifecycle).
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
