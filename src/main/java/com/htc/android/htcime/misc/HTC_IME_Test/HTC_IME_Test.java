/*
 * Queries the package manager for activities inside this app's own package that match ACTION_MAIN
 * plus the test category, and shows their labels as list rows. A tap rebuilds an intent with the
 * same action and category, aimed at the tapped entry's class. The ResolveInfo list kept from
 * onCreate is shared state: rows are built from it in order, so a row position indexes it
 * directly.
 */
package com.htc.android.htcime.misc.HTC_IME_Test;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists this package's activities that declare the IME test category and starts the chosen one
 * with that category, so that Clicker starts as the recorder.
 */
public class HTC_IME_Test extends ListActivity {
    private static final String CATEGORY_HTC_IME_TEST = "htc.intent.category.HTC_IME_Test";

    /**
     * Filled once in onCreate. Its order is the row order, which onListItemClick relies on.
     */
    private List<ResolveInfo> mTests;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        PackageManager pm = getPackageManager();
        // setPackage limits matches to this app. Flags of 0 add no extra filtering, and an empty
        // result just gives an empty list.
        mTests = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(CATEGORY_HTC_IME_TEST).setPackage(getPackageName()), 0);
        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (ResolveInfo info : mTests) {
            labels.add(info.loadLabel(pm));
        }
        setListAdapter(new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ActivityInfo info = mTests.get(position).activityInfo;
        // The category is added again because setClassName alone would make an explicit intent
        // without it. The started activity can then see that it was launched this way.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(CATEGORY_HTC_IME_TEST);
        intent.setClassName(info.packageName, info.name);
        startActivity(intent);
    }
}
