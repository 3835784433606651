/*
 * Checks the browsing history store and its screen: entries come back newest first by id, the
 * store keeps at most a hundred with one per URL, and a tapped entry goes back to MainActivity as
 * a result that it loads.
 */
package com.quarovel.murakumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.murakumo.activity.HistoryActivity;
import com.quarovel.murakumo.activity.MainActivity;
import com.quarovel.murakumo.entity.HistoryData;
import com.quarovel.murakumo.entity.HistoryDataManager;

import org.junit.Test;

import java.util.List;

public class HistoryTest extends AppTest {

    /**
     * The title is built from the URL so each row can be matched to its entry.
     */
    private void putHistory(String id, String url) {
        HistoryData data = new HistoryData();
        data.id = id;
        data.title = "Title of " + url;
        data.url = url;
        HistoryDataManager.putHistoryData(app, data);
    }

    @Test
    public void aTappedEntryOpensInTheBrowserNewestFirst() {
        putHistory("history_id_20260101090000", "https://old.example/");
        putHistory("history_id_20260102090000", "https://new.example/");
        MainActivity main = startBrowser();
        shadowOf(main).clickMenuItem(R.id.action_history);
        // The history menu starts HistoryActivity for a result; the same intent launches the
        // screen and later pairs the result with this request.
        Intent request = shadowOf(main).getNextStartedActivity();
        HistoryActivity screen = launch(HistoryActivity.class, request);
        ListView list = screen.getListView();
        // Row 0 is the entry with the larger id, the one put second.
        TextView first = list.getChildAt(0).findViewById(R.id.history_title);
        assertEquals("Title of https://new.example/", first.getText().toString());
        // Tapping row 1, the older entry, finishes the screen with its URL under
        // key_selected_history.
        shadowOf(list).performItemClick(1);
        assertTrue(screen.isFinishing());
        assertEquals("https://old.example/", shadowOf(screen).getResultIntent().getStringExtra("key_selected_history"));
        // Hands the screen's result to MainActivity as the system would; idling lets it load the
        // chosen URL.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals("https://old.example/", lastLoaded(main));
    }

    @Test
    public void historyKeepsOneEntryAUrlAndAtMostAHundred() {
        for (int i = 0; i < 105; i++) {
            putHistory("history_id_" + (1000 + i), "https://site.example/" + i);
        }
        List<HistoryData> history = HistoryDataManager.getHistoryData(app);
        // Ids 1000 to 1104 sort newest first and only a hundred stay, so entries 0 to 4 are
        // dropped and index 99 is entry 5.
        assertEquals(100, history.size());
        assertEquals("https://site.example/104", history.get(0).url);
        assertEquals("https://site.example/5", history.get(99).url);
        // A new id with a URL already stored adds no entry: the count stays 100 and the head is
        // still history_id_1104, not history_id_2000.
        putHistory("history_id_2000", "https://site.example/50");
        history = HistoryDataManager.getHistoryData(app);
        assertEquals(100, history.size());
        assertEquals("history_id_1104", history.get(0).id);
    }
}
