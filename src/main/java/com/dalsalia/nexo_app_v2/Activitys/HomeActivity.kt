/*
 * Hosts the main screen: a bottom navigation bar above a fragment container that holds a single
 * MainFragment. The fragment is also kept as the HomeInterface, and bottom-bar selections and back
 * presses are forwarded to it, so the fragment decides navigation. The bar is hidden in landscape,
 * and callers can show or hide it through navigationBarState. On tablets the action bar is hidden
 * as well. Permission results for writing storage and for phone calls are routed to the shared web
 * view helpers.
 */
package com.dalsalia.nexo_app_v2.Activitys

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.dalsalia.nexo_app_v2.Fragments.MainFragment.MainFragment
import com.dalsalia.nexo_app_v2.R
import com.dalsalia.tangomobilecommon.Utils.AxScreenHandler
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxFileInterface
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebViewClient
import com.dalsalia.tangomobilecommon.Utils.BottomNavigationBarInterface
import com.dalsalia.tangomobilecommon.Utils.HomeInterface
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.IOException

class HomeActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationBarInterface {
    private lateinit var actionBar: ActionBar
    private lateinit var bottomNavigationView: BottomNavigationView
    private var homeInterface: HomeInterface? = null
    private val fragmentManager: FragmentManager = supportFragmentManager
    /**
     * This transaction is begun when the activity is constructed and committed by showFragment. A
     * transaction can be committed only once, so showFragment supports a single call per activity
     * instance.
     */
    private val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

    companion object {
        private const val TAG = "HomeActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        theme.applyStyle(R.style.ConnectStyle, true)

        setContentView(R.layout.activity_home)

        bottomNavigationView = findViewById(R.id.homeBottonNavigation2)
        // Raised to the top of its parent's drawing order, so an overlapping sibling such as the
        // fragment container does not cover it.
        bottomNavigationView.bringToFront()
        bottomNavigationView.setOnNavigationItemSelectedListener(this)

        AxScreenHandler.setInstance(this)

        actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)

        if (AxScreenHandler().checkIsTablet())
            actionBar.hide()

        val mainFragment = MainFragment.newInstance()
        homeInterface = mainFragment

        showFragment(mainFragment, "MainFragment")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Each request code is compared with an integer resource and triggers its follow-up
        // action. An IOException while creating the file is only printed.
        if(requestCode == resources.getInteger(R.integer.writeInternalStorage)){
            try {
                AxFileInterface.createNewFile(this)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        if(requestCode == resources.getInteger(R.integer.phonePermissions)){
            AxWebViewClient.makeCall(this)
        }
    }

    private fun showFragment(mainFragment: Fragment, mainFragmentTag: String) {
        fragmentTransaction.add(R.id.mainFragmentContainer2, mainFragment, mainFragmentTag)
        fragmentTransaction.commit()
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Always reports the item as handled. The non-null assertion relies on onCreate having set
        // homeInterface first.
        homeInterface!!.onNavigationItemSelected(menuItem)
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than landscape shows the bar again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomNavigationView.visibility = View.GONE

        } else {
            bottomNavigationView.visibility = View.VISIBLE

        }
    }

    override fun navigationBarState(state: Boolean) {
        bottomNavigationView.visibility = if (state) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false leaves every menu item unconsumed at activity level, including the
        // home-as-up indicator set in onCreate.
        return false
    }

    override fun onBackPressed() {
        // super is not called, so back never closes this activity on its own. MainFragment decides
        // what back does, and nothing happens while homeInterface is null.
        if (homeInterface != null) {
            homeInterface!!.onBackClick()
        }
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}
}
