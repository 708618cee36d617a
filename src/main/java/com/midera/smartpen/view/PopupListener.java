package com.midera.smartpen.view;

/**
 * Tells the owner of a popup which of its controls was tapped.
 */
public interface PopupListener {
    /**
     * viewId is the id of the tapped control, for example R.id.tv_pause_continue.
     */
    void click(int viewId);
}
