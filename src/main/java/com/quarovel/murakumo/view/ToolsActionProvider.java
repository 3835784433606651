/*
 * Gives a menu item a tools submenu instead of a custom view; each time the submenu is prepared it
 * is cleared, reinflated from the tools menu resource, and every item reports clicks here, where
 * they are only logged.
 */
package com.quarovel.murakumo.view;

import android.content.Context;
import android.view.ActionProvider;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.util.Logger;

public class ToolsActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

	private Context mContext;

	public ToolsActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// Clearing first stops repeated preparations from stacking duplicate items.
		subMenu.clear();

		MenuInflater inflater = new MenuInflater(mContext);

		inflater.inflate(R.menu.tools, subMenu);

		for (int i =0; i < subMenu.size(); i++) {
			subMenu.getItem(i).setOnMenuItemClickListener(this);
		}
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Logger.d("menuItem: " + item.getTitle());

		// Returning false leaves the click unconsumed, so normal menu item handling still runs.
		return false;
	}
}
