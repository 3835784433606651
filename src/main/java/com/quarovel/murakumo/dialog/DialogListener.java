/*
 * Callback through which the dialog fragments report a user action, keyed by the fragment's tag.
 */
package com.quarovel.murakumo.dialog;

import java.util.EventListener;

public interface DialogListener extends EventListener {

    void onDialogAction(String tag, Object object);

}
