package com.midera.smartpen.view;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * The offline-data popup; DotTestActivity closes it before a transfer starts.
 */
public class PopupOffline extends PopupWindow {

    /**
     * Only passes the context on to PopupWindow; no content view is set here.
     */
    public PopupOffline(Context context) {
        super(context);
    }
}
