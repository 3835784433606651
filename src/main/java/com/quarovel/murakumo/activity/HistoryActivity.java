/*
 * Loads the history once, shows it in a list and, on a tap, ends with RESULT_OK and the tapped
 * entry's URL. The list handed to the adapter is kept in a field, so a tapped position indexes the
 * same entry.
 */
package com.quarovel.murakumo.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quarovel.murakumo.adapter.HistoryAdapter;
import com.quarovel.murakumo.entity.HistoryData;
import com.quarovel.murakumo.entity.HistoryDataManager;
import com.quarovel.murakumo.util.Constants;

import java.util.List;

/**
 * Lists the history, newest first. A tap returns the URL under "key_selected_history".
 */
public class HistoryActivity extends ListActivity implements Constants {
    private List<HistoryData> mDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataList = HistoryDataManager.getHistoryData(this);
        setListAdapter(new HistoryAdapter(this, mDataList));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // position indexes mDataList, the same list the adapter shows, and nothing here reloads it
        // while the screen is open.
        intent.putExtra("key_selected_history", mDataList.get(position).url);
        setResult(RESULT_OK, intent);
        finish();
    }
}
