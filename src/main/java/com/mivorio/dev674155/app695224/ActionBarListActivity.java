/*
 * Abstract base activity that adds list item-click handling to MivorioActivity.
 */
package com.mivorio.dev674155.app695224;

import android.widget.AdapterView;

public abstract class ActionBarListActivity
		extends MivorioActivity
		implements AdapterView.OnItemClickListener {
}
