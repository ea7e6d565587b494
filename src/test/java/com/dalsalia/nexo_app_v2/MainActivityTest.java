/*
 * Two launch tests, with and without a saved token. Each passes the activity class it expects to
 * TestApp.launch and has no assertions of its own.
 */
package com.dalsalia.nexo_app_v2;

import com.dalsalia.nexo_app_v2.Activitys.ConnectLoginActivity;
import com.dalsalia.nexo_app_v2.Activitys.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutTokenOpensLoginAndFinishes() {
        TestApp.launch(ConnectLoginActivity.class);
    }

    @Test
    public void withSavedTokenOpensHome() {
        TestApp.defaults().saveString("token", "abc");
        TestApp.launch(HomeActivity.class);
    }
}
