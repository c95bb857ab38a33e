package com.valterix.util.version;

/**
 * Calls for versions specific functions
 * for versions less than 2.0
 *
 */
final class SDK_String_VersionSpecificFunctionCallerFacade
{
}
