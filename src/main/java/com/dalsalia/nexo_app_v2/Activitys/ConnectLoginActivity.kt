/*
 * Supplies the shared native login screen with this app's id, title, image, color and its Google
 * and Facebook sign-in clients, then acts on the token that login produces. The base activity
 * calls these overrides. When it reports a token through onTokenSaved, the token is stored under
 * the key that MainActivity.checkToken reads, and control moves to HomeActivity.
 */
package com.dalsalia.nexo_app_v2.Activitys

import android.content.Intent
import android.graphics.drawable.Drawable
import com.dalsalia.nexo_app_v2.R
import com.dalsalia.tangomobilecommon.Activitys.NativeLoginActivity
import com.dalsalia.tangomobilecommon.Utils.AxDefaults
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class ConnectLoginActivity : NativeLoginActivity() {
    private var axDefaults: AxDefaults? = null

    override fun getAppId(): Int {
        return 7
    }

    override fun getAppTitle(): String {
        return "Connect"
    }

    override fun getAppImage(): Drawable {
        // The non-null assertion throws if the drawable resource cannot be loaded.
        return getDrawable(R.drawable.login_image)!!
    }

    override fun getGoogleSignInClient(): GoogleSignInClient {
        return GoogleSignIn.getClient(this, getGoogleOptions())
    }

    override fun getFacebookLoginManager(): LoginManager {
        // Logging out first clears any earlier Facebook session, so each login through the
        // returned singleton starts fresh.
        LoginManager.getInstance().logOut()
        return LoginManager.getInstance()
    }

    override fun getAppColor(): Int {
        return getColor(R.color.colorPrimary)
    }

    override fun onTokenSaved(token: String) {
        super.onTokenSaved(token)
        axDefaults = AxDefaults(this)
        // Double quotes are stripped before storing, so a token received as "abc" with its quotes
        // is saved as abc.
        axDefaults!!.saveString("token", token.replace("\"",""))

        val intent = Intent(applicationContext, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)

        // Finishing removes the login screen from the back stack, so back cannot return to it.
        finish()
    }

    private fun getGoogleOptions(): GoogleSignInOptions {
        return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
    }
}
