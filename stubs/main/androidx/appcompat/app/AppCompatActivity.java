/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity, which Cordova's CordovaInterface.getActivity()
 * returns. The served appcompat AAR needs the R classes that an app's build generates and does not run
 * under Robolectric; this plain Activity lets Cordova's host classes run with the plug-in.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
