/*
 * Stand-in for the XXPermissions library's callback (com.hjq.permissions), which no registry
 * here serves: only what the app calls.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * @param all whether every requested permission was granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param never whether the user denied for good ("don't ask again")
     */
    void onDenied(List<String> permissions, boolean never);
}
