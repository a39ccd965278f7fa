/*
 * Shows a multi-choice dialog of installed packages listed by label and reports the chosen package
 * names as one comma-separated string. The constructor loads and sorts the packages, fills the
 * adapter with their labels in the same order, and pre-checks each row whose package name appears
 * in the initial selection. Row positions index lstProcessInfo, so that list and the label list
 * must stay in step. On OK the checked positions are mapped back to package names and passed to
 * OnAppSetListener.onAppSet; Cancel cancels the dialog.
 */
package com.zendanex.chu.smartscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendanex.chu.smartscreen.utils.ProcessInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogAppPicker extends AlertDialog implements DialogInterface.OnClickListener {

    private final OnAppSetListener mAppSetListener;
    private String mInitialSel;
    Context context;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private boolean getSysPackages;
    int count;
    private List<ProcessInfo> lstProcessInfo;
    /**
     * Labels in the same order as lstProcessInfo, so list position i is package i.
     */
    private ArrayList<String> list = new ArrayList<String>();

    public DialogAppPicker(Context context, OnAppSetListener appsetListener, String initsel, boolean getSysPackage) {
        this(context, 0, appsetListener, initsel, getSysPackage);
    }

    /**
     * A theme id of 0 resolves the current theme's time-picker dialog theme; any other id is used
     * as given.
     */
    static int resolveDialogTheme(Context context, int resid) {
        if (resid == 0) {
            final TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, outValue, true);
            return outValue.resourceId;
        } else {
            return resid;
        }
    }

    public DialogAppPicker(Context context, int themeResId, OnAppSetListener appsetListener, String initsel, boolean getSysPackage) {
        super(context, resolveDialogTheme(context, themeResId));
        this.context = context;
        mAppSetListener = appsetListener;
        mInitialSel = initsel;
        getSysPackages = getSysPackage;

        View view = LayoutInflater.from(context).inflate(R.layout.form_apppicker, null);
        setView(view);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
        listView = view.findViewById(R.id.day_select);
        lstProcessInfo = getInstalledApps(getSysPackages);
        for (ProcessInfo item : lstProcessInfo) {
            list.add(item.appname);
        }
        adapter = new ArrayAdapter<String>(context, R.layout.list_item_multiple_choice, list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.clearChoices();
        // Splits on braces and commas, so "{com.a,com.b}" yields "", "com.a" and "com.b". The
        // empty piece is skipped, and names not installed are ignored.
        String[] vals = mInitialSel.split("[\\}\\{,]");
        for (String s : vals) {
            if (!TextUtils.isEmpty(s)) {
                int idx = indexOf(s);
                if (idx > -1) {
                    listView.setItemChecked(idx, true);
                }
            }
        }
    }

    /**
     * Linear search by package name, not label; returns the first match, or -1 for an empty or
     * unknown name.
     */
    int indexOf(String initName) {
        int pos = 0;
        if (TextUtils.isEmpty(initName)) return -1;
        for (ProcessInfo info : lstProcessInfo) {
            if (info.pname.equals(initName)) return pos;
            pos++;
        }
        return -1;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if (mAppSetListener != null) {

                    // The array can hold positions whose value is false, such as rows checked and
                    // then unchecked, so each value is tested before use.
                    SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
                    String futureSel = "";
                    int arrayUpperBound = sparseBooleanArray.size();
                    for (int i = 0; i < arrayUpperBound; i++) {
                        if (sparseBooleanArray.valueAt(i)) {
                            int key = sparseBooleanArray.keyAt(i);
                            ProcessInfo pinfo = lstProcessInfo.get(key);
                            // Joins package names with commas and no braces: rows 0 and 3 checked
                            // give "com.a,com.d". With nothing checked the listener gets "".
                            if (futureSel.equals("")) {
                                futureSel = pinfo.pname;
                            } else {
                                futureSel = futureSel + "," + pinfo.pname;
                            }

                        }
                    }
                    mAppSetListener.onAppSet(
                            futureSel
                    );
                }

                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    public interface OnAppSetListener {
        void onAppSet(String selection);
    }


    private ArrayList<ProcessInfo> getPackages() {
        ArrayList<ProcessInfo> apps = getInstalledApps(false);
        final int max = apps.size();
        for (int i = 0; i < max; i++) {
            apps.get(i).prettyPrint();
        }
        return apps;
    }

    /**
     * Every installed package is added. If loading the label or icon fails, appname and icon keep
     * their ProcessInfo defaults, and pname and version fields are still filled.
     */
    private ArrayList<ProcessInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<ProcessInfo> res = new ArrayList<ProcessInfo>();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            ProcessInfo newInfo = new ProcessInfo();
            try {
                newInfo.appname = p.applicationInfo.loadLabel(packageManager).toString();
                newInfo.icon = p.applicationInfo.loadIcon(packageManager);
            } catch (Exception e) {
            }
            newInfo.pname = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            res.add(newInfo);
        }
        // String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
        Collections.sort(res, new Comparator<ProcessInfo>() {
            public int compare(ProcessInfo obj1, ProcessInfo obj2) {
                return obj1.appname.compareTo(obj2.appname);
            }
        });

        return res;
    }

}
