/*
 * Names the four sign-in providers a provider button can report.
 */
package com.dalsalia.tangomobilecommon.Enums;

public enum IdentityProvidersIds {
    GOOGLE,
    FACEBOOK,
    MICROSOFT,
    YAHOO
}
