/*
 * Host callbacks for the login screen; the login fragment calls onNexoLoginButtonClick when its
 * login button is tapped.
 */
package com.dalsalia.tangomobilecommon.Fragments.IdentityProvidersLoginFragment;

public interface IdentityProvidersInterface {
    void onNexoLoginButtonClick();
    void onSocialLoginButtonClick();
}
