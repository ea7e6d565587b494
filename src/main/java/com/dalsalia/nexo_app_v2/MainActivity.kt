/*
 * Acts as the launch entry point: it logs a hash of each signing certificate of the app, then
 * routes to login or home. It registers the app name with AxDefaults and checks whether a token is
 * stored. It starts ConnectLoginActivity when no token is found and HomeActivity when one exists,
 * and finishes itself in both cases.
 */
package com.dalsalia.nexo_app_v2

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.dalsalia.nexo_app_v2.Activitys.ConnectLoginActivity
import com.dalsalia.nexo_app_v2.Activitys.HomeActivity
import com.dalsalia.tangomobilecommon.Utils.AxDefaults
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class MainActivity : AppCompatActivity() {
    private var axDefaults: AxDefaults? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AxDefaults.setAppName(getString(R.string.app_name))
        axDefaults = AxDefaults(this)

        // Log the SHA hash of each signing certificate
        try {
            val info = this.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md: MessageDigest = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                // The digest of each signature is Base64-encoded into text for the log line.
                val hashKey = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.i(TAG, "printHashKey() Hash Key: $hashKey")
            }
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "printHashKey()", e)
        } catch (e: Exception) {
            Log.e(TAG, "printHashKey()", e)
        }

        // With no stored token, isNew is true and the login screen opens. With a stored token, the
        // app goes straight to HomeActivity.
        gotoLogin(!checkToken())

    }

    private fun gotoLogin(isNew: Boolean) {
        val intent: Intent
        if (isNew) {
            intent = Intent(this, ConnectLoginActivity::class.java)
        } else {
            intent = Intent(this, HomeActivity::class.java)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun checkToken(): Boolean {
        // Only presence matters: any non-null value stored under "token" counts as logged in.
        return axDefaults!!.getString("token") != null
    }

    /**
     * Without a super call, this activity stays open until gotoLogin finishes it.
     */
    override fun onBackPressed() {
        // Back press is ignored
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
