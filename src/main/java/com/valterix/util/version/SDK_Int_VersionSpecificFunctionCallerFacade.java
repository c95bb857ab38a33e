package com.valterix.util.version;

import android.os.Build;
import android.view.MenuItem;

/**
 * Calls for version specific functions for
 * VERSIONS
 * Note that VERSIONS < 2.0 is NOT supported!
 *
 */
@SuppressWarnings({"deprecation", "UnusedDeclaration"})
final class SDK_Int_VersionSpecificFunctionCallerFacade
{
  //-----------------------
  // P R I V A T E
  //------------------------

  //-----------------------
  // P U B L I C
  //------------------------



  static boolean isGINGERBREAD_AKA_2_3()
  {
    // Exact match: true on API level 9 only.
    return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD;
  }


  static void menuItemShowAsAction(final MenuItem menuItem)
  {
    // FunctionCaller is reached only on API level 11 or higher; below that this method does
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      FunctionCaller.menuItemShowAsAction(menuItem);
  }

}
