/*
 * Calls the two fetch managers against the app's endpoints and checks what lands in their stores:
 * per-host title and URL scripts, and the important message as a four-item list.
 */
package com.quarovel.murakumo;

import static org.junit.Assert.assertEquals;

import com.quarovel.murakumo.entity.DownloadApiManager;
import com.quarovel.murakumo.entity.ImportantMessageApiManager;
import com.quarovel.murakumo.entity.ImportantMessageManager;
import com.quarovel.murakumo.entity.ScriptManager;

import org.junit.Test;

import java.util.Arrays;

/**
 * The fetches from the app's endpoints (the stand-in server), stored by their managers.
 */
public class FetchTest extends AppTest {

    @Test
    public void theEndpointsFillTheirStores() {
        // The stores are read right after each call, and both scripts are found under the same
        // page host key.
        DownloadApiManager.getDownloadScripts(app);
        assertEquals("document.querySelector('h1').textContent + '.mp4';",
                ScriptManager.getTitleScript(app, "www.video-site.example"));
        assertEquals("document.querySelector('a.download').href;",
                ScriptManager.getUrlScript(app, "www.video-site.example"));
        ImportantMessageApiManager.getImportantMessage(app);
        assertEquals(Arrays.asList("1", "Scheduled maintenance", "Downloads may be slow on Sunday.",
                "https://www.app-developer.example/android/murakumo/news.html"),
                ImportantMessageManager.getImportantMessageScript(app));
    }
}
