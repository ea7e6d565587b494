/*
 * Callback that receives a token string once a login produces one.
 */
package com.dalsalia.tangomobilecommon.Interfaces;

public interface LoginInterface {
     void onTokenSaved(String token);
}
