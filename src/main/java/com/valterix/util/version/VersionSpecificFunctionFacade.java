package com.valterix.util.version;

import android.os.Build;
import android.view.MenuItem;

/**
 * Static method class for calling to mostly or
 * exactly functions that work with greater than or less than
 * 2 step differences of Android VERSIONS (like Donut, Eclair)
 *
 * Note that VERSIONS < 2.0 is NOT supported!
 */
@SuppressWarnings({"UnusedDeclaration", "SameReturnValue"})
public final class VersionSpecificFunctionFacade
{
  //-----------------------
  // P R I V A T E
  //------------------------

  //** Checks at runtime whether Build.VERSION.SDK_INT is available
  private final static boolean USE_SDK_INT;

  static
  {
    boolean sdkIntSupported;
    try
    {
      // Reflection probes for the field without reading it, so any exception, not just a missing
      // field, marks SDK_INT as unavailable.
      Build.VERSION.class.getField("SDK_INT");
      sdkIntSupported = true;
    }
    catch (Exception e)
    {
      sdkIntSupported = false;
    }
    USE_SDK_INT = sdkIntSupported;
  }



  //-----------------------
  // P U B L I C
  //------------------------


  // === styling ===

  // values stored as integers for saving space:
  // 0
  // 1
  // -1
  private static int isGINGERBREAD_AKA_2_3 = -1;

  public static boolean isGINGERBREAD_AKA_2_3()
  {
    boolean result;
    // Cache: -1 means not yet computed, 1 true, 0 false; the version check runs only on the first
    // call.
    if (isGINGERBREAD_AKA_2_3 != -1)
      result = isGINGERBREAD_AKA_2_3 > 0; // turn value to boolean when needed

    else
    {
      // Without SDK_INT the result is always false.
      if (USE_SDK_INT)
        result = SDK_Int_VersionSpecificFunctionCallerFacade.isGINGERBREAD_AKA_2_3();
      else
        result = false;
      isGINGERBREAD_AKA_2_3 = result ? 1 : 0; // save to integer
    }
    return result;
  }



  // === MenuItem ===


  /**
   * Sets show-as-action on the menu item where the platform supports it.
   * @param menuItem Menu item on which ShowAsAction is set
   */
  public static void menuItemShowAsAction(final MenuItem menuItem)
  {
    if (USE_SDK_INT)
      SDK_Int_VersionSpecificFunctionCallerFacade.menuItemShowAsAction(menuItem);
    else
      FunctionCaller.showAsActionUnsupported();
  }


}
