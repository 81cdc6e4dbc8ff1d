package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.skt.sptagentgl.ThemeInstaller;
import com.skt.sptagentgl.ThemeProvider;
import com.zentavo.themecontents.theme_10003587.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the device, run under Robolectric: it sets up the storages and the agent from the
 * system properties agent, internal and external, launches the app as the home screen would,
 * prints what the screen shows, presses what the property press names (internal, external, none,
 * ok or cancel) and plays the agent's installer with the ThemeInstaller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static final String AGENT = "com.skt.sptagentgl";
    public static final String INSTALL = "com.skt.sptagentgl.ThemeInstaller.INSTALL";

    private int toastsPrinted;

    @Test
    public void run() throws Exception {
        device(Integer.getInteger("agent"), Long.getLong("internal", 0), Long.getLong("external"));
        Activity theme = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        printScreen(dialog);
        printToasts();

        String press = System.getProperty("press", "ok");
        System.out.println("press: " + press);
        if (press.equals("internal") || press.equals("external")) {
            View button = dialog.findViewById(press.equals("internal") ? R.id.theme_storage_internal : R.id.theme_storage_external);
            if (button.isEnabled() && button.isShown()) {
                button.performClick();
            } else {
                System.out.println(press + " can't be checked");
            }
        }
        View pressed = dialog.getButton(press.equals("cancel") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
        if (pressed.isEnabled()) {
            pressed.performClick();
        } else {
            System.out.println("the button is disabled");
        }
        awaitTask();

        Intent installer = null;
        for (Intent started; (started = shadowOf(theme).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + started.getDataString() + " extras " + started.getExtras());
            if (INSTALL.equals(started.getAction())) {
                installer = started;
                System.out.println("provider row " + started.getStringExtra("uri") + " holds " + rowBytes(started).length + " bytes");
            }
        }
        printToasts();

        if (installer != null && theme.isFinishing()) {
            System.out.println("Theme finished before the installer answered, so the answer can't reach it");
        } else if (installer != null) {
            Activity agent = Robolectric.buildActivity(ThemeInstaller.class, new Intent(installer)).setup().get();
            int result = shadowOf(agent).getResultCode();
            System.out.println("installer answered " + result);
            shadowOf(theme).receiveResult(installer, result, shadowOf(agent).getResultIntent());
            printToasts();
        }
        System.out.println("Theme finished: " + theme.isFinishing());
    }

    /**
     * Sets the bytes free on each storage (external null: not mounted) and installs the agent at
     * the given versionCode with its provider (null: no agent).
     */
    public static void device(Integer agent, long internal, Long external) {
        registerStats(Environment.getDataDirectory(), internal);
        // Only two states are set here: null gives MEDIA_REMOVED and any size gives MEDIA_MOUNTED,
        // whereas Android can also report states such as MEDIA_UNMOUNTED or MEDIA_SHARED.
        ShadowEnvironment.setExternalStorageState(external == null ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED);
        if (external != null) {
            registerStats(Environment.getExternalStorageDirectory(), external);
        }
        if (agent != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = AGENT;
            info.setLongVersionCode(agent);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            Robolectric.setupContentProvider(ThemeProvider.class, ThemeProvider.AUTHORITY);
        }
    }

    private static void registerStats(File path, long bytes) {
        // Total, free and available blocks all get the same count, whereas a real storage's total
        // normally exceeds its free space; bytes under one ShadowStatFs.BLOCK_SIZE are dropped, so
        // 4,095 gives 0 blocks.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(path, blocks, blocks, blocks);
    }

    /** Starts the app's launcher activity from the intent the home screen would use. */
    public static Activity launch() throws ClassNotFoundException {
        Intent home = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, home).setup().get();
    }

    /** Runs what a click posted, waits for any install task, then runs its onPostExecute. */
    public static void awaitTask() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // Only work already queued on AsyncTask.SERIAL_EXECUTOR is awaited, since the latch opens
        // when the serial queue reaches this runnable; a task run on another executor is not
        // waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every toast shown so far. */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    /** The bytes of the provider row that an installer intent names. */
    public static byte[] rowBytes(Intent installer) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse(installer.getStringExtra("uri")))) {
            return in.readAllBytes();
        }
    }

    private static void printScreen(AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("no dialog");
            return;
        }
        CharSequence title = shadowOf(dialog).getTitle();
        CharSequence message = shadowOf(dialog).getMessage();
        System.out.println(title != null && title.length() > 0 ? "dialog: " + title : "dialog: " + message);
        printButton(dialog, R.id.theme_storage_internal, R.id.theme_storage_internal_text);
        printButton(dialog, R.id.theme_storage_external, R.id.theme_storage_external_text);
        System.out.println("  OK enabled=" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    private static void printButton(AlertDialog dialog, int buttonId, int textId) {
        RadioButton button = dialog.findViewById(buttonId);
        if (button != null) {
            TextView text = dialog.findViewById(textId);
            System.out.println("  " + button.getText() + ": enabled=" + button.isEnabled() + " checked=" + button.isChecked()
                    + " visible=" + (button.getVisibility() == View.VISIBLE)
                    + ", " + text.getText().toString().replace('\n', ' ')
                    + " (visible=" + (text.getVisibility() == View.VISIBLE) + ")");
        }
    }

    private void printToasts() {
        List<String> texts = toasts();
        for (; toastsPrinted < texts.size(); toastsPrinted++) {
            System.out.println("toast: " + texts.get(toastsPrinted));
        }
    }
}
