/*
 * Abstract dashboard activity that also receives list item clicks and declares no members of its
 * own.
 */
package com.mivorio.dev627090.app652671;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
