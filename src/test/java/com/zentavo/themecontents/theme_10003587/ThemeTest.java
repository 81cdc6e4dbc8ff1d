/*
 * Robolectric tests drive the Theme activity through Launcher, which sets the agent's version and
 * each storage's free bytes before every launch; the tests then read the latest AlertDialog, the
 * started intents and the shown toasts. No agent, version 29 and version 30 lead to the download,
 * update and storage dialogs. Storage tests check which radio buttons are enabled, checked or
 * hidden. Install tests press OK, let press wait for the background task, and then feed an
 * installer result back through receiveResult. Toasts pile up across launches within one test, so
 * later checks read the last one or use contains.
 */
package com.zentavo.themecontents.theme_10003587;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.skt.sptagentgl.ThemeInstaller;
import com.skt.sptagentgl.ThemeProvider;

import device.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /**
     * 50,000,000 bytes is enough for both storage buttons to stay enabled, as the storage tests
     * expect.
     */
    private static final long PLENTY = 50000000L;

    /**
     * Without the agent, the first dialog offers to download it, and OK must both open the agent's
     * market page and finish Theme.
     */
    @Test
    public void withoutAgentOkOpensTheMarketAndFinishes() throws Exception {
        Theme theme = launch(null, PLENTY, PLENTY);
        assertEquals(text(R.string.zentavo_progress_message), shadowOf(dialog()).getMessage());

        press(AlertDialog.BUTTON_POSITIVE);

        Intent market = shadowOf(theme).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.skt.sptagentgl", market.getDataString());
        assertTrue(theme.isFinishing());
    }

    /**
     * Version 29 gets the update dialog and 30 gets the storage dialog; each launch installs the
     * agent again at its own version.
     */
    @Test
    public void agentVersionChoosesUpdateOrStorageDialog() throws Exception {
        launch(29, PLENTY, PLENTY);
        assertEquals(text(R.string.zentavo_update_message), shadowOf(dialog()).getMessage());

        launch(30, PLENTY, PLENTY);
        assertEquals(text(R.string.theme_storage_title), shadowOf(dialog()).getTitle());
        // 50,000,000 bytes are 12,207 whole blocks of 4,096: 49,999,872 bytes, 47 MB
        assertEquals(text(R.string.theme_storage_residual_memory) + "\n(47MB)", shown(R.id.theme_storage_internal_text).getText().toString());
        assertEquals(text(R.string.theme_storage_residual_memory) + "\n(47MB)", shown(R.id.theme_storage_external_text).getText().toString());
        assertTrue(okButton().isEnabled());
    }

    @Test
    public void storageWithLessThanThreeThemesFreeIsDisabled() throws Exception {
        long needed = 3L * rawTheme().length;
        // Three copies of the raw theme is the bound: needed - 1 rounds down to whole 4,096-byte
        // blocks below it, while needed + 4095 rounds down to blocks that still hold needed.
        launch(30, needed - 1, needed + 4095);

        assertFalse(button(R.id.theme_storage_internal).isEnabled());
        assertTrue(button(R.id.theme_storage_external).isEnabled());
        assertTrue(button(R.id.theme_storage_external).isChecked());
        assertEquals(Arrays.asList(text(R.string.toast_error_internal)), Launcher.toasts());

        // In the mirror case internal is left unchecked, unlike external above; the first launch's
        // toasts are still in the list, so only contains is checked.
        launch(30, needed + 4095, needed - 1);
        assertTrue(button(R.id.theme_storage_internal).isEnabled());
        assertFalse(button(R.id.theme_storage_internal).isChecked());
        assertFalse(button(R.id.theme_storage_external).isEnabled());
        assertTrue(Launcher.toasts().contains(text(R.string.toast_error_external)));
    }

    @Test
    public void unmountedExternalIsDisabledWithItsWarning() throws Exception {
        // A null external size leaves external storage unmounted, so
        // getAvailableExternalMemorySize gives 0 and formatSize shows 0B; OK stays enabled because
        // internal still fits.
        launch(30, PLENTY, null);

        assertTrue(button(R.id.theme_storage_internal).isEnabled());
        assertFalse(button(R.id.theme_storage_external).isEnabled());
        assertEquals(text(R.string.theme_storage_residual_memory) + "\n(0B)", shown(R.id.theme_storage_external_text).getText().toString());
        assertEquals(Arrays.asList(text(R.string.toast_error_external_memory)), Launcher.toasts());
        assertTrue(okButton().isEnabled());
    }

    @Test
    public void bothStoragesRuledOutDisableOk() throws Exception {
        // 0 bytes internal and a single 4,096-byte block external are both below three themes, so
        // OK is disabled and the out-of-memory toast is the only one, with no per-storage
        // warnings.
        launch(30, 0, 4096L);

        assertFalse(okButton().isEnabled());
        assertEquals(Arrays.asList(text(R.string.toast_out_of_memory)), Launcher.toasts());
    }

    @Test
    public void emulatedExternalStorageIsHidden() throws Exception {
        // External storage marked as emulated must hide its button and text, even though it is
        // mounted with plenty of room.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        launch(30, PLENTY, PLENTY);

        assertEquals(View.GONE, button(R.id.theme_storage_external).getVisibility());
        assertEquals(View.GONE, shown(R.id.theme_storage_external_text).getVisibility());
        assertEquals(View.VISIBLE, button(R.id.theme_storage_internal).getVisibility());
    }

    @Test
    public void formatSizeUnits() {
        // Integer division truncates at each step: 1,048,575 bytes give 1,023 KB rather than 1 MB,
        // and 2,048 MB keeps its separator because MB is the last unit.
        assertEquals("0B", Theme_Utils.formatSize(0));
        assertEquals("1,023B", Theme_Utils.formatSize(1023));
        assertEquals("1KB", Theme_Utils.formatSize(1024));
        assertEquals("1,023KB", Theme_Utils.formatSize(1024 * 1024 - 1));
        assertEquals("1MB", Theme_Utils.formatSize(1024 * 1024));
        assertEquals("2,048MB", Theme_Utils.formatSize(2048L * 1024 * 1024));
    }

    @Test
    public void installCopiesTheThemeIntoTheProviderAndStartsTheInstaller() throws Exception {
        // Each pair is a storage button and the themestorage extra it must give: 1 for internal, 2
        // for external.
        int[][] choices = {{R.id.theme_storage_internal, 1}, {R.id.theme_storage_external, 2}};
        for (int[] choice : choices) {
            Theme theme = launch(30, PLENTY, PLENTY);
            Intent installer = install(theme, choice[0]);

            assertEquals(Launcher.INSTALL, installer.getAction());
            assertArrayEquals(rawTheme(), Launcher.rowBytes(installer));
            assertEquals("10003587", installer.getStringExtra("themeid"));
            assertEquals(text(R.string.theme_name), installer.getStringExtra("themename"));
            assertEquals(1, installer.getIntExtra("mcat", 0));
            assertEquals(1, installer.getIntExtra("market", 0));
            assertEquals("1.0", installer.getStringExtra("version"));
            assertEquals(choice[1], installer.getIntExtra("themestorage", 0));
            // The success toast comes once the copy is done, before the installer answers, and
            // Theme must stay open to receive that answer.
            assertEquals(text(R.string.toast_install_success), last(Launcher.toasts()));
            assertFalse(theme.isFinishing());

            Activity agent = Robolectric.buildActivity(ThemeInstaller.class, new Intent(installer)).setup().get();
            shadowOf(theme).receiveResult(installer, shadowOf(agent).getResultCode(), null);
            assertEquals(text(R.string.themepackage_progress_message), last(Launcher.toasts()));
            assertTrue(theme.isFinishing());
        }
    }

    @Test
    public void installerResultsBecomeToasts() throws Exception {
        // 1 is Activity.RESULT_FIRST_USER, which Theme is expected to report as an unsupported
        // device; RESULT_CANCELED builds the failure toast from the theme label and the theme
        // name.
        Object[][] results = {
                {Activity.RESULT_OK, text(R.string.themepackage_progress_message)},
                {1, text(R.string.toast_install_not_support_device)},
                {Activity.RESULT_CANCELED, text(R.string.theme) + "(" + text(R.string.theme_name) + ")" + text(R.string.toast_install_fail)}};
        for (Object[] result : results) {
            Theme theme = launch(30, PLENTY, PLENTY);
            Intent installer = install(theme, R.id.theme_storage_internal);

            shadowOf(theme).receiveResult(installer, (Integer) result[0], null);

            assertEquals(result[1], last(Launcher.toasts()));
            assertTrue(theme.isFinishing());
        }
    }

    @Test
    public void providerFailuresShowTheirToasts() throws Exception {
        for (Class<? extends ThemeProvider> refusing : Arrays.asList(RefusingInsert.class, NoRow.class)) {
            Theme theme = launch(30, PLENTY, PLENTY);
            // This comes after launch because device registers the normal ThemeProvider under the
            // same authority on each launch; the refusing subclass then serves this one install.
            Robolectric.setupContentProvider(refusing, ThemeProvider.AUTHORITY);
            // A failed insert, whether it throws or returns no row, starts no installer and ends
            // Theme with the provider toast.
            assertNull(install(theme, R.id.theme_storage_internal));
            assertEquals(text(R.string.toast_error_provider), last(Launcher.toasts()));
            assertTrue(theme.isFinishing());
        }

        Theme theme = launch(30, PLENTY, PLENTY);
        Robolectric.setupContentProvider(RefusingFile.class, ThemeProvider.AUTHORITY);
        // A row whose file can't be opened gives the I/O toast instead.
        assertNull(install(theme, R.id.theme_storage_internal));
        assertEquals(text(R.string.toast_error_io), last(Launcher.toasts()));
        assertTrue(theme.isFinishing());
    }

    @Test
    public void okWithNothingCheckedStartsNoTask() throws Exception {
        // Both storages fit, so neither button starts checked, and OK then does nothing: no task,
        // no toast, and Theme stays open.
        Theme theme = launch(30, PLENTY, PLENTY);

        press(AlertDialog.BUTTON_POSITIVE);

        assertNull(shadowOf(theme).getNextStartedActivity());
        assertTrue(Launcher.toasts().isEmpty());
        assertFalse(theme.isFinishing());
    }

    @Test
    public void downloadAndUpdateCancelFinishWithoutStartingAnything() throws Exception {
        // Order matters: device installs nothing for null, so null must come before 29, or the
        // agent from the earlier launch would still be installed.
        for (Integer agent : new Integer[] {null, 29}) {
            Theme theme = launch(agent, PLENTY, PLENTY);

            press(AlertDialog.BUTTON_NEGATIVE);

            assertNull(shadowOf(theme).getNextStartedActivity());
            assertTrue(theme.isFinishing());
        }
    }

    @Test
    public void storeBranchesOpenTheStoreAppOrItsWebAddress() throws Exception {
        // downloadZentaVo is called directly on this download-dialog Theme, without pressing any
        // dialog button.
        Theme theme = launch(null, PLENTY, PLENTY);
        // market, store app, its extras' prefix, the product path, the store's web address
        String[][] stores = {
                {"3", "com.skt.skaf.A000Z00040", "com.skt.skaf.COL.", "PRODUCT_VIEW/0000070500/1", "http://m.tstore.co.kr"},
                {"4", "com.qiip.store", "com.qiip.store.COL.", "PRODUCT_VIEW/JA00002081/", "http://m.qiip.jp"},
                {"5", "com.ep.store", "com.ep.store.COL.", "PRODUCT_VIEW/TA00001699/", "http://m.whoopy.tw"}};
        for (String[] store : stores) {
            // Before the store app is installed, each market number opens the store's web address;
            // after installStoreApp, the same call sends COLLAB_ACTION to the app, with the
            // product path as bytes in the extra named by the prefix plus URI.
            theme.downloadZentaVo(Integer.parseInt(store[0]));
            Intent web = shadowOf(theme).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(store[4], web.getDataString());

            installStoreApp(store[1]);
            theme.downloadZentaVo(Integer.parseInt(store[0]));
            Intent app = shadowOf(theme).getNextStartedActivity();
            assertEquals("COLLAB_ACTION", app.getAction());
            assertEquals(store[1], app.getComponent().getPackageName());
            assertEquals(store[3], new String(app.getByteArrayExtra(store[2] + "URI")));
        }

        // Market 6 is checked only with the store app present, where it opens the leapp address
        // for the agent.
        installStoreApp("com.lenovo.leos.appstore");
        theme.downloadZentaVo(6);
        assertEquals("leapp://ptn/appinfo.do?service=ptn&packagename=com.skt.sptagentgl", shadowOf(theme).getNextStartedActivity().getDataString());
    }

    /**
     * Each subclass breaks one step of the provider so a test can see which toast that failure
     * gives: insert throwing, insert returning null, or openFile failing.
     */
    public static class RefusingInsert extends ThemeProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new IllegalStateException("database full");
        }
    }

    public static class NoRow extends ThemeProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    public static class RefusingFile extends ThemeProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException("no space");
        }
    }

    /**
     * Sets up the device, then starts the app's launcher activity, which these tests expect to be
     * Theme.
     */
    private static Theme launch(Integer agent, long internal, Long external) throws Exception {
        Launcher.device(agent, internal, external);
        return (Theme) Launcher.launch();
    }

    /** Checks a storage, presses OK and waits for the task; the installer intent, if one started. */
    private static Intent install(Theme theme, int storage) throws Exception {
        button(storage).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        return shadowOf(theme).getNextStartedActivity();
    }

    /**
     * Waits for the background task after the click, so toasts and started intents are in place
     * when the caller reads them.
     */
    private static void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        Launcher.awaitTask();
    }

    /**
     * Registers a launcher entry for the package so that a MAIN/LAUNCHER lookup on it finds an
     * activity, which is how these tests make a store app count as installed.
     */
    private static void installStoreApp(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, info);
    }

    /**
     * These are the bytes Theme is expected to copy into the provider row; three times their
     * length is the free space a storage needs.
     */
    private static byte[] rawTheme() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.theme)) {
            return in.readAllBytes();
        }
    }

    /**
     * Each launch shows a new dialog, so the latest one belongs to the most recent launch.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View okButton() {
        return dialog().getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static RadioButton button(int id) {
        return dialog().findViewById(id);
    }

    private static TextView shown(int id) {
        return dialog().findViewById(id);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so callers use it only after a toast is
     * expected.
     */
    private static String last(List<String> texts) {
        return texts.get(texts.size() - 1);
    }
}
