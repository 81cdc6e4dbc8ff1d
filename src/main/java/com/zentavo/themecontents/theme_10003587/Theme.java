/*
 * Installs a theme, shipped as a raw resource, through a separate agent app's content provider and
 * installer activity. onCreate reads the agent's installed versionCode and shows one of three
 * managed dialogs: a store prompt when the agent is missing, an update prompt when it is too old,
 * or a storage choice. That dialog's OK button runs ThemeInstallerTask, which inserts a provider
 * row, copies the resource into it and starts the installer for a result. onActivityResult toasts
 * the outcome and finishes. changedRadioButton sets internal_flag and external_flag while the
 * storage dialog is built, and onPrepareDialog reads them before it is shown.
 */
package com.zentavo.themecontents.theme_10003587;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Theme extends Activity {
    /**
     * Action of the intent that doInBackground sends once the theme bytes are in the provider row.
     */
    private static final String THEME_INTENT_ACTION = "com.skt.sptagentgl.ThemeInstaller.INSTALL";
    private static final String THEME_AGENT_PKG = "com.skt.sptagentgl";
    /**
     * Minimum agent versionCode: an agent at 29 gets the update dialog, while one at 30 or higher
     * gets the storage dialog.
     */
    private static final int THEME_AGENT_VERSION = 30;
    /**
     * doInBackground inserts an empty row at this URI and writes the theme bytes to the row URI
     * that comes back.
     */
    private static final String THEME_PROVIDER_URI = "content://com.skt.sptagentgl.ThemeProvider/themes";

    private static final String JSTORE_URL = "http://m.qiip.jp";
    private static final String TSTORE_URL = "http://m.tstore.co.kr";
    private static final String WHOOPY_URL = "http://m.whoopy.tw";
    private static final String LENOVO_URL = "";

    private static final String THEME_ID = "10003587";
    private static final String THEME_VERSION = "1.0";

    /**
     * THEME_TYPE picks one of these and is sent to the installer as the "mcat" extra.
     */
    private static final int THEME_TYPE_PACKAGE = 1;
    private static final int THEME_TYPE_WALLPAPER = 2;
    private static final int THEME_TYPE_ICON = 3;

    /**
     * R_SUCCESS and R_FAIL are the activity result codes, so these codes serve as activity results
     * as well as task results.
     */
    private static final int R_SUCCESS = RESULT_OK;
    private static final int R_FAIL = RESULT_CANCELED;
    /**
     * These custom codes differ from RESULT_OK (-1) and RESULT_CANCELED (0), so onActivityResult
     * and onPostExecute can tell every code apart.
     */
    private static final int R_NOT_SUPPORT_DEVICE = 1;
    private static final int R_ERR_PROVIDER = 2;
    private static final int R_ERR_IO = 3;

    private static final int THEME_TYPE=THEME_TYPE_PACKAGE;

    private static final int MARKET_ANDROID = 1;
    private static final int MARKET_TELECOM = 2;
    private static final int MARKET_LOCAL = 3;

    private static final int MARKET_DETAIL_ANDROID = 1;
    private static final int MARKET_DETAIL_AU = 2;
    private static final int MARKET_DETAIL_TSTORE = 3;
    private static final int MARKET_DETAIL_JSTORE = 4;
    private static final int MARKET_DETAIL_WHOOPY = 5;
    private static final int MARKET_DETAIL_LENOVO = 6;

    /**
     * Sent as the "market" extra. MARKET_DETAIL_TYPE is what both agent dialogs pass to
     * downloadZentaVo, so only its case there runs from this activity.
     */
    private static final int MARKET=MARKET_ANDROID;
    private static final int MARKET_DETAIL_TYPE=MARKET_DETAIL_ANDROID;

    /**
     * Ids for showDialog; onCreateDialog builds each one once, and onPrepareDialog runs before
     * every showing.
     */
    private final int DIALOG_SELECT_STORAGE = 1;
    private final int DIALOG_DOWNLOAD_ZENTAVO = 2;
    private final int DIALOG_UPDATE_ZENTAVO = 3;

    /**
     * The chosen value goes to ThemeInstallerTask as params[0] and on to the installer as the
     * "themestorage" extra.
     */
    private final int THEME_STORAGE_INTERNAL = 1;
    private final int THEME_STORAGE_EXTERNAL = 2;

    /**
     * True means that storage is absent or too small for the theme. changedRadioButton only ever
     * sets these to true, and onPrepareDialog reads them.
     */
    public boolean internal_flag = false;
    public boolean external_flag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        try{
            // getPackageInfo throws when the agent package is not installed, and the catch below
            // turns that into the download prompt.
            PackageInfo pi=getPackageManager().getPackageInfo(THEME_AGENT_PKG, 0);
            // For example, versionCode 25 is below 30, so the user is asked to update before
            // anything is installed.
            if(pi.versionCode<THEME_AGENT_VERSION) {
                showDialog(DIALOG_UPDATE_ZENTAVO);
            }
            else {
                showDialog(DIALOG_SELECT_STORAGE);
            }
        }catch(Exception e) {
            // Any exception counts as a missing agent, not only a missing package name.
            showDialog(DIALOG_DOWNLOAD_ZENTAVO);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is ignored because startActivityForResult is only called with 0. resultCode
        // is whatever the installer activity returns.
        if(resultCode==R_SUCCESS) {
            Toast.makeText(this, getString(R.string.themepackage_progress_message), Toast.LENGTH_LONG).show();

            finish();
        }
        else if(resultCode==R_NOT_SUPPORT_DEVICE) {
            Toast.makeText(this, getString(R.string.toast_install_not_support_device), Toast.LENGTH_LONG).show();

            finish();
        }
        else {
            // RESULT_CANCELED (0), which is also what a back press in the installer gives, and any
            // other code all end up in this failure toast.
            Toast.makeText(this, getString(R.string.theme)+"("+getString(R.string.theme_name)+")"+getString(R.string.toast_install_fail), Toast.LENGTH_LONG).show();

            finish();
        }
    }

    @Override
         protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs after onCreateDialog, so the flags set by changedRadioButton during creation
        // are already in place here.
        switch(id) {
            case DIALOG_SELECT_STORAGE:
                // When neither storage can hold the theme, OK is disabled so that no install can
                // start, and one out-of-memory toast replaces the per-storage toasts that
                // changedRadioButton skips in this case.
                if(internal_flag && external_flag) {
                    ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    Toast.makeText(this, getString(R.string.toast_out_of_memory), Toast.LENGTH_LONG).show();
                }
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Builds each managed dialog once per id. In every dialog, the negative button and a cancel
     * both finish the activity, and the key listeners consume only MENU.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_SELECT_STORAGE:
            {
                LayoutInflater iflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = iflater.inflate(R.layout.storage_select_dialog, null);
                final RadioGroup storageGroup = layout.findViewById(R.id.theme_storage_radiogroup);
                RadioButton internal = layout.findViewById(R.id.theme_storage_internal);
                internal.setText(getString(R.string.theme_storage_internal));

                TextView tv_internal = layout.findViewById(R.id.theme_storage_internal_text);
                // The free space shown beside each option comes from Theme_Utils and is formatted
                // there.
                tv_internal.setText(getString(R.string.theme_storage_residual_memory)+"\n("+Theme_Utils.formatSize(Theme_Utils.getAvailableInternalMemorySize())+")");

                final RadioButton external = layout.findViewById(R.id.theme_storage_external);
                external.setText(getString(R.string.theme_storage_external));

                TextView tv_external = layout.findViewById(R.id.theme_storage_external_text);
                tv_external.setText(getString(R.string.theme_storage_residual_memory)+"\n("+Theme_Utils.formatSize(Theme_Utils.getAvailableExternalMemorySize())+")");

                // This must run before the dialog is created because it disables or checks the
                // radio buttons and sets the flags that onPrepareDialog reads.
                changedRadioButton(internal, external);

                // 에뮬레이티드 스토리지를 사용하는 단말에서는 외부 메모리가 안 보이도록 처리를 함.
                try {
                    // Only visibility changes here: the enabled and checked states that
                    // changedRadioButton set on the external button are left as they are. On
                    // platforms without this method the call throws NoSuchMethodError, and the
                    // catch keeps the option visible.
                    if (Environment.isExternalStorageEmulated() == true) {
                        external.setVisibility(View.GONE);
                        tv_external.setVisibility(View.GONE);
                    }
                } catch (NoSuchMethodError e) {
                    // Do nothing where the method is not available
                }

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.theme_storage_title)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The task is built with this activity as its context, so its progress
                            // dialog is attached to the activity.
                            ThemeInstallerTask installerTask = new ThemeInstallerTask(Theme.this);

                            // If no radio button is checked, the id is -1, no case matches and no
                            // task is started.
                            switch(storageGroup.getCheckedRadioButtonId()) {
                                case R.id.theme_storage_internal:
                                    installerTask.execute(THEME_STORAGE_INTERNAL);
                                    break;

                                case R.id.theme_storage_external:
                                    installerTask.execute(THEME_STORAGE_EXTERNAL);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Returning true consumes MENU. Other keys return false, so BACK still
                            // cancels the dialog and onCancel finishes the activity.
                            if(keyCode==KeyEvent.KEYCODE_MENU) {
                                return true;
                            }

                            return false;
                        }
                    })
                    .create();
            }
            break;

            // Shown when getPackageInfo failed. OK opens a store page for the agent and then
            // finishes this activity.
            case DIALOG_DOWNLOAD_ZENTAVO:
                dialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.zentavo_progress_message))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                downloadZentaVo(MARKET_DETAIL_TYPE);

                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if(keyCode==KeyEvent.KEYCODE_MENU) {
                                    return true;
                                }

                                return false;
                            }
                        })
                        .create();
                break;

            // Same as the download prompt but with the update message. It is shown when the
            // installed agent's versionCode is below THEME_AGENT_VERSION.
            case DIALOG_UPDATE_ZENTAVO:
                dialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.zentavo_update_message))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                downloadZentaVo(MARKET_DETAIL_TYPE);

                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if(keyCode==KeyEvent.KEYCODE_MENU) {
                                    return true;
                                }

                                return false;
                            }
                        })
                        .create();
                break;

            // Any other id falls back to Activity's default, so onCreateDialog returns whatever
            // that gives.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Opens a store for the agent according to market_detail. A value with no case opens nothing.
     * The store-app cases launch the store's own activity when getLaunchIntentForPackage finds it,
     * and otherwise open the store's website in a browser.
     */
    public void downloadZentaVo(int market_detail) {
        Uri uri;
        String strMsg;

        switch(market_detail) {
            case MARKET_DETAIL_ANDROID:
            {
                uri=Uri.parse("market://details?id="+THEME_AGENT_PKG);
                Intent androidMarketIntent=new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK lets the store start in its own task, because the caller finishes this
                // activity right after this method returns.
                androidMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(androidMarketIntent);
                break;
            }

            case MARKET_DETAIL_AU:
            {
                uri=Uri.parse("auonemkt://details?id=");
                Intent auoneIntent=new Intent("android.intent.action.VIEW", uri);
                auoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(auoneIntent);
                break;
            }

            case MARKET_DETAIL_TSTORE:
            {
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    // getLaunchIntentForPackage returns null when that package is not installed,
                    // which selects the web fallback below.
                    Intent I = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                    if (I != null) {
                        String strPid = "0000070500"; //Product ID
                        String strGrade = "1"; //Grade
                        strMsg = "PRODUCT_VIEW/" + strPid + "/" + strGrade;
                        I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        I.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        I.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                        I.setAction("COLLAB_ACTION");
                        // The product reference is passed as the bytes of
                        // "PRODUCT_VIEW/<id>/<grade>" in the platform's default charset. The
                        // JSTORE and WHOOPY cases below use the same form without a grade.
                        I.putExtra("com.skt.skaf.COL.URI", strMsg.getBytes());
                        I.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                        startActivity(I);

                    } else {
                        Intent intent =
                                new Intent("android.intent.action.VIEW", Uri.parse(TSTORE_URL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
            }

            case MARKET_DETAIL_JSTORE:
            {
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    Intent I = pm.getLaunchIntentForPackage("com.qiip.store");
                    if (I != null) {
                        String strPid = "JA00002081"; //Product ID
                        strMsg = "PRODUCT_VIEW/" + strPid + "/";
                        I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        I.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        I.setClassName("com.qiip.store", "com.qiip.store.StoreApp");
                        I.setAction("COLLAB_ACTION");
                        I.putExtra("com.qiip.store.COL.URI", strMsg.getBytes());
                        I.putExtra("com.qiip.store.COL.REQUESTER", "StoreApp");
                        startActivity(I);

                    } else {
                        Intent intent =
                                new Intent("android.intent.action.VIEW", Uri.parse(JSTORE_URL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
            }

            case MARKET_DETAIL_WHOOPY:
            {
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    Intent I = pm.getLaunchIntentForPackage("com.ep.store");
                    if (I != null) {
                        String strPid = "TA00001699"; //Product ID
                        strMsg = "PRODUCT_VIEW/" + strPid + "/";
                        I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        I.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        I.setClassName("com.ep.store", "com.ep.store.StoreApp");
                        I.setAction("COLLAB_ACTION");
                        I.putExtra("com.ep.store.COL.URI", strMsg.getBytes());
                        I.putExtra("com.ep.store.COL.REQUESTER", "StoreApp");
                        startActivity(I);

                    } else {
                        Intent intent =
                                new Intent("android.intent.action.VIEW", Uri.parse(WHOOPY_URL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
            }

            case MARKET_DETAIL_LENOVO:
            {
                PackageManager pm = getPackageManager();
                if (pm != null)
                {
                    Intent I = pm.getLaunchIntentForPackage("com.lenovo.leos.appstore");
                    if (I != null)
                    {
                        // Unlike the other store cases, this one starts a new VIEW intent with a
                        // leapp URI built from the agent package name, not the store's launch
                        // intent.
                        String strPid = THEME_AGENT_PKG; //Product ID
                        uri =Uri.parse("leapp://ptn/appinfo.do?service=ptn&packagename="+strPid);
                        Intent lenovoIntent =
                                new Intent("android.intent.action.VIEW", uri);
                        lenovoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(lenovoIntent);

                    } else {
                        Intent intent =
                                new Intent("android.intent.action.VIEW", Uri.parse(LENOVO_URL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets the two flags and the radio-button states from the theme's size before the storage
     * dialog is shown. Each storage option is disabled when its free space is smaller than the
     * required size.
     */
    public void changedRadioButton(RadioButton internal, RadioButton external) {
        // check file size
        long fileSize = 0;
        InputStream inStream=getResources().openRawResource(R.raw.theme);

        try {
            // The required size is three times the byte count that available() reports, for
            // example 2,000,000 bytes becomes 6,000,000. If available() throws, fileSize stays 0
            // and every space check passes.
            fileSize = inStream.available()*3;
        } catch(Exception e) {}

        try {
            inStream.close();
        } catch(Exception e) {}

        // 외부 저장 장치가 존재하는 경우
        if (Theme_Utils.externalMemoryAvailable() == true && Theme_Utils.getAvailableExternalMemorySize() > 0) {
            // This branch runs when external storage reports itself available with more than 0
            // bytes free. Each storage is then checked on its own. Example: 6,000,000 needed,
            // 4,000,000 free inside and 100,000,000 free outside disables only internal.
            if (fileSize > Theme_Utils.getAvailableInternalMemorySize()) {
                // 내부 저장 장치에 설치를 할 수 없는 경우
                internal_flag = true;
                internal.setEnabled(false);
            }

            if (fileSize > Theme_Utils.getAvailableExternalMemorySize()) {
                // 외부 저장 장치에 설치를 할 수 없는 경우
                external_flag = true;
                external.setEnabled(false);
            }
        }
        // 외부 저장 장치가 존재하지 않는 경우
        else {
            // Without usable external storage, that option is always marked unavailable, and only
            // internal space decides whether internal is allowed.
            external_flag = true;

            external.setEnabled(false);

            if (fileSize > Theme_Utils.getAvailableInternalMemorySize()) {
                // 내부 저장 장치에 설치를 할 수 없는 경우
                internal_flag = true;
                internal.setEnabled(false);
            }
        }

        // 외부 저장 장치에만 설치를 할 수 있는 경우(즉, 내부 저장 장치의 용량이 모자란 경우)
        if (internal_flag == true && external_flag == false) {
            // In the example above, this preselects external, the only storage that fits, so OK
            // installs there without the user having to choose.
            external.setChecked(true);
        }

        // When external storage is reported absent, only this toast is shown, even if internal is
        // also too small.
        if (Theme_Utils.externalMemoryAvailable() == false) {
            Toast.makeText(Theme.this, getString(R.string.toast_error_external_memory), Toast.LENGTH_LONG).show();
        }
        else if(internal_flag == false || external_flag == false) {
            // This is reached only when at least one storage fits, and it explains why the other
            // option is disabled. When both storages fail, onPrepareDialog shows the out-of-memory
            // toast instead.
            if (internal_flag == true) {
                Toast.makeText(Theme.this, getString(R.string.toast_error_internal), Toast.LENGTH_LONG).show();
            }


            if (external_flag == true) {
                Toast.makeText(Theme.this, getString(R.string.toast_error_external), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Takes one Integer, the THEME_STORAGE_* choice, and returns one of the R_* codes.
     * onPostExecute shows a toast for that code and then finishes the activity, except on
     * R_SUCCESS.
     */
    public class ThemeInstallerTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Created in onPreExecute and dismissed when the task ends. It stays null if creating the
         * dialog threw, which is why every dismiss checks for null first.
         */
        private ProgressDialog mProgress;
        private Context mContext;

        public ThemeInstallerTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Failures while building or showing the spinner are swallowed, so the install goes on
            // without a progress dialog.
            try {
                mProgress = new ProgressDialog(mContext);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.setMessage(getString(R.string.install_progress_message));
                mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(keyCode==KeyEvent.KEYCODE_MENU) {
                            return true;
                        }

                        return false;
                    }
                });
                mProgress.show();
            } catch(Exception e) {}
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // doInBackground runs off the UI thread and works in three steps: it reserves a
            // provider row, copies the raw theme into that row, and hands the row URI to the
            // agent's installer.
            Uri CONTENT_URI=Uri.parse(THEME_PROVIDER_URI);
            Uri uri;

            try {
                ContentValues ct = new ContentValues();
                // The row starts empty; its contents come only from the stream written below.
                uri = getContentResolver().insert(CONTENT_URI, ct);
                // insert returns null when the provider refuses the row or dies, a provider failure
                // too.
                if(uri==null) {
                    throw new IllegalStateException("no row");
                }
            }catch(Exception e) {
                if(mProgress!=null) {
                    mProgress.dismiss();
                }
                return R_ERR_PROVIDER;
            }

            InputStream inStream=null;
            OutputStream outStream=null;
            try {
                // The same raw resource whose size changedRadioButton checked is streamed here in
                // full.
                inStream=getResources().openRawResource(R.raw.theme);
                outStream=getContentResolver().openOutputStream(uri);

                BufferedInputStream bin=new BufferedInputStream(inStream);
                BufferedOutputStream bout=new BufferedOutputStream(outStream);
                int available;
                // Each read returns at most 10,240 bytes, so a 25,000-byte resource needs at least
                // three writes, for example 10,240, 10,240 and 4,520. The loop ends when read
                // returns -1.
                int bufsize = 1024*10;
                byte buf[]=new byte[bufsize];
                while((available=bin.read(buf, 0, bufsize))!=-1) {
                    bout.write(buf, 0, available);
                }

                // bout is closed first so that its buffered bytes are flushed into the provider
                // stream before that stream is closed.
                bout.close();
                bin.close();
                outStream.close();
                inStream.close();

                // The installer identifies the theme from the row URI string and the id, name,
                // type, market, version and storage extras.
                Intent intent=new Intent();
                intent.setAction(THEME_INTENT_ACTION);
                intent.putExtra("uri", uri.toString());
                intent.putExtra("themeid", THEME_ID);
                intent.putExtra("themename", mContext.getString(R.string.theme_name));
                intent.putExtra("mcat",THEME_TYPE);
                intent.putExtra("market", MARKET);
                intent.putExtra("version",THEME_VERSION);
                intent.putExtra("themestorage",params[0]);
                // Request code 0 sends the installer's answer back to onActivityResult, which
                // shows the final toast and finishes.
                Theme.this.startActivityForResult(intent,0);
            }catch(IOException e) {
                // Only IOException maps to R_ERR_IO. Other exceptions from the copy are not caught
                // here. A failed read or write skips the closes above, so the streams close here.
                try {
                    if(outStream!=null) {
                        outStream.close();
                    }
                    inStream.close();
                } catch(IOException ce) {}
                return R_ERR_IO;
            }

            return R_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // onPostExecute runs on the UI thread, so the spinner is dismissed and toasts are
            // shown from there.
            if(mProgress!=null) {
                mProgress.dismiss();
            }

            // Only these three codes produce a toast. doInBackground returns nothing other than
            // these three, so the switch covers every result it can get.
            switch(integer) {
                case R_ERR_PROVIDER:
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_error_provider), Toast.LENGTH_LONG).show();

                    break;

                case R_SUCCESS:
                    Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.toast_install_success), Toast.LENGTH_LONG).show();

                    break;

                case R_ERR_IO:
                    Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.toast_error_io), Toast.LENGTH_LONG).show();

                    break;
            }

            // On R_SUCCESS the activity stays for the installer's answer, and onActivityResult
            // finishes it.
            if(integer!=R_SUCCESS) {
                finish();
            }
        }
    }
}
