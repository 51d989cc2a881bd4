/*
 * Acts as a launch screen: each time it is created it records the previous and current app version
 * names in shared preferences. It copies the bundled framework assets into internal storage when
 * the version changed or the copied folder is missing. After two seconds it hands over to
 * WebviewActivity in a fresh task. The "LAST_SAVED_VERSION_NAME" entry in the "RW_FILE_NAME"
 * preferences decides whether the copy runs. Notification channel setup happens later, in
 * onPostCreate.
 */
package co.belnolia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {

    private String TAG = "MainActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        setContentView(R.layout.activity_main);

        // Must run before checkIfIsFirstRunAfterInstallOrUpdate, which overwrites the saved
        // version name; in the other order both entries of the stored diff would be the current
        // version.
        setVersionDiff();

        // The version check always runs first and saves the new version as a side effect. The
        // folder check runs only when the version is unchanged, so a deleted framework folder is
        // still restored on the next launch.
        if (checkIfIsFirstRunAfterInstallOrUpdate() || !frameworkFolderExists()) {
            Log.v(TAG, "Copying the framework assets to app storage...");
            // Copies assets/framework into files/framework recursively. Existing files are
            // overwritten. A copy that fails forgets the saved version, so the next launch copies again.
            if (!copyAssetFolder(getApplicationContext(), "framework", getFilesDir() + File.separator + "framework")) {
                getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE).edit().remove("LAST_SAVED_VERSION_NAME").commit();
            }
            Log.v(TAG, "Copying the framework assets to app storage done.");
        }

        continueToCourseLaunchingFlow();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        createNotificationChannels();
    }

    private void continueToCourseLaunchingFlow() {

        // A Handler built without a Looper argument posts to the calling thread's looper, here the
        // main thread, so the Runnable runs on the UI thread after 2000 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // switch to Webview as first Activity
                Intent intent = new Intent(MainActivity.this, WebviewActivity.class);

                // empty the activity stack and start the webview in a fresh task
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

                // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK;
                // with both, this activity is removed, so Back from the webview does not return to
                // this screen.
                startActivity(intent);
            }
        }, 2000);
    }

    /**
     * Looks up versionName in the package manager for the package of the application context's
     * class; returns null if that package cannot be found.
     */
    private String getVersionName() {
        try {
            Context context = getApplicationContext();
            ComponentName comp = new ComponentName(context, context.getClass());
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns null when nothing was saved yet, as on a first install or after a failed asset copy
     * removed the entry.
     */
    private String getLastSavedVersionName() {
        SharedPreferences sharedPreferences = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);
        return sharedPreferences.getString("LAST_SAVED_VERSION_NAME", null);
    }

    /**
     * commit writes synchronously; any exception is printed and otherwise ignored, leaving the old
     * value in place.
     */
    private void setLastSavedVersionName() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("LAST_SAVED_VERSION_NAME", getVersionName());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setVersionDiff() {
        String currentVersionName = getVersionName();
        String previousPersistedVersionName = getLastSavedVersionName();

        try {
            SharedPreferences sharedPreferences = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stores a two-element, JSON-style array of previous and current version. String
            // concatenation turns a null previous version into the text null, e.g. a first install
            // with current version 4.2 stores ["null", "4.2"].
            editor.putString("liglo::versionDiff", "[\"" + previousPersistedVersionName + "\", \"" + currentVersionName + "\"]");
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkIfIsFirstRunAfterInstallOrUpdate() {
        String currentVersionName = getVersionName();
        String previousPersistedVersionName = getLastSavedVersionName();

        // compare the two values (from AndroidManifest.xml vs. from Shared Prefs)
        if (!currentVersionName.equals(previousPersistedVersionName)) {
            // Saving here means a second call in the same launch returns false.
            setLastSavedVersionName();
            return true;
        }
        return false;
    }

    private boolean frameworkFolderExists() {
        return new File(getFilesDir() + File.separator + "framework").exists();
    }

    /**
     * Copy an asset directory (or file) recursively to the given destination path
     */
    private static boolean copyAssetFolder(Context context, String srcName, String dstName) {
        try {
            boolean result = true;
            // AssetManager.list gives the children of an asset directory; a name with no listed
            // children is handled as a single file.
            String fileList[] = context.getAssets().list(srcName);
            if (fileList == null) return false;
            if (fileList.length == 0) {
                result = copyAssetFile(context, srcName, dstName);
            } else {
                File file = new File(dstName);
                // mkdirs returns false when the folder already exists, so isDirectory lets an
                // existing folder pass instead of failing.
                result = file.mkdirs() || file.isDirectory();
                for (String filename : fileList) {
                    // The &= keeps copying the remaining entries after a failure, while making the
                    // overall result false.
                    result &= copyAssetFolder(context, srcName + File.separator + filename, dstName + File.separator + filename);
                }
            }
            return result;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copy the asset file given to the destination path
     *
     */
    private static boolean copyAssetFile(Context context, String srcName, String dstName) {
        File outFile = new File(dstName);
        // try-with-resources closes both streams, also when a read or write throws.
        try (InputStream in = context.getAssets().open(srcName);
             OutputStream out = new FileOutputStream(outFile)) {
            // Copies in 1024-byte chunks; read returns -1 at end of stream and may fill fewer
            // bytes, so only the bytes read are written.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void createNotificationChannels() {

        CharSequence name = getString(R.string.notification_default_channel_name);
        String description = getString(R.string.notification_default_channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Notifications join this channel by the id "DEFAULT". Creating a channel whose id already
        // exists adds no second channel, so repeating this on each launch does not multiply
        // channels.
        NotificationChannel channel = new NotificationChannel("DEFAULT", name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

}
