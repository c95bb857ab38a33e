package com.valterix.util.version;

import android.view.MenuItem;

final class FunctionCaller {

    static void menuItemShowAsAction(MenuItem item) {
        // 1 is SHOW_AS_ACTION_IF_ROOM; setShowAsAction needs API level 11 or higher.
        item.setShowAsAction(1);
    }

    static void foo() {
        System.out.println("FOO");
    }
    
}
