/*
 * Gives list screens the shared dashboard layout and access to its list.
 */
package com.mivorio.dev674155.app695224;

import android.widget.ListView;

/**
 * A screen whose content is one list of entries.
 */
public abstract class DashboardActivity extends MivorioActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    protected ListView getListView() {
        // Gives null when the layout has no view with android.R.id.list.
        return (ListView) findViewById(android.R.id.list);
    }
}
