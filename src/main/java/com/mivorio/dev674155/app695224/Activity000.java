/*
 * Builds the home list from a string-array resource of class names, titling each row from a string
 * resource found by name, and on a click loads the chosen class from the app's package by
 * reflection. Activity subclasses are started with an Intent; any other class is created with its
 * no-argument constructor and has its runIntent(Context) method invoked with this screen as the
 * argument.
 */
package com.mivorio.dev674155.app695224;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the entries of R.array.activity_000_classes by their titles. A click
 * starts that screen, or runs a store link's runIntent.
 */
public class Activity000 extends ActionBarListDashboardActivity {
    private static final String TAG = "Activity000";
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        List<String> titles = new ArrayList<>();
        for (String className : classNames) {
            // getIdentifier returns 0 when no string named, for example, Foo_activity_title
            // exists, so that row shows Foo itself; titles keeps the same order as classNames,
            // which lets a click position index both.
            int titleRes = getResources().getIdentifier(className + "_activity_title", "string", getPackageName());
            titles.add(titleRes != 0 ? getString(titleRes) : className);
        }
        getListView().setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> entry = Class.forName(getPackageName() + "." + classNames[position]);
            if (android.app.Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                entry.getMethod("runIntent", android.content.Context.class)
                        .invoke(entry.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Catches a missing class, constructor or method, and also an exception thrown inside
            // runIntent (wrapped in InvocationTargetException); each is only logged, and the user
            // sees nothing.
            Log.e(TAG, "Cannot open " + classNames[position], e);
        }
    }
}
