/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat, not served here).
 * The app only uses what every Activity has, so this is a plain framework Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
