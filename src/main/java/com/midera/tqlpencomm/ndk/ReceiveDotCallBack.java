package com.midera.tqlpencomm.ndk;

import com.sun.jna.Callback;

/**
 * JNA callback for the dots decoded by the native parser; dotType 3 is the raw dot, other types
 * the filtered one.
 */
public interface ReceiveDotCallBack extends Callback {
    /**
     * JNA maps the parameters by position, so their order and types must match the native
     * callback.
     */
    void onReceiveDotCallBack(int sectionId, int ownerId, int noteIdOrpageId, int pageId, int x, int y, int fx, int fy, int counter, int force, long timelong, int angle, float ab_x, float ab_y, int penModel, int dotType);
}
