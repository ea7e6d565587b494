/*
 * A callback that receives a token string once a login produces one.
 */
package com.dalsalia.tangomobilecommon.Fragments.LoginFragment;

public interface LoginInterface {
     void onTokenSaved(String token);
}
