/*
 * Static helpers for showing a menu item as an action-bar action.
 */
package com.valterix.util.version;

import android.view.MenuItem;

final class FunctionCaller {

    /**
     * With IF_ROOM, an item that does not fit goes to the overflow menu.
     */
    static void menuItemShowAsAction(MenuItem item) {
        // setShowAsAction needs API level 11 or higher.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    static void showAsActionUnsupported() {
        System.out.println("FOO");
    }
    
}
