// Stand-in for the support library's android.support.annotation.Nullable (Google's repository can't be reached).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
