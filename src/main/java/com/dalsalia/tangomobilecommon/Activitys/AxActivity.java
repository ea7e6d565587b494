/*
 * Base activity that sets up a shared action bar and bottom navigation. onCreate registers the
 * activity with AxScreenHandler before configuring the action bar, which is hidden on tablets.
 * Subclasses call setBottomNavigationConfigurations after onCreate, because the style handler is
 * built from the actionBar field that onCreate fills.
 */
package com.dalsalia.tangomobilecommon.Activitys;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.AxBottomNavigationController;
import com.dalsalia.tangomobilecommon.Utils.AxScreenHandler;
import com.dalsalia.tangomobilecommon.Utils.AxStyleHandler;
import com.dalsalia.tangomobilecommon.Utils.BottomNavigationBarInterface;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class AxActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationBarInterface {
    protected BottomNavigationView bottomNavigationView = null;
    protected ActionBar actionBar = null;
    protected AxStyleHandler styleHandler = null;
    protected SearchView searchView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AxScreenHandler.setInstance(this);
        configureActionBar();
    }

    private void configureActionBar() {
        // Configuramos el ActionBar
        actionBar = getSupportActionBar();
        // The home-as-up button is enabled but drawn with the ic_menu drawable.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        // si es tablet entonces escondemos el actionBar
        AxScreenHandler screenHandler = new AxScreenHandler();
        if (screenHandler.checkIsTablet()) {
            actionBar.hide();
        }
    }

    protected void setBottomNavigationConfigurations(BottomNavigationView bottomNavigationView) {
        this.bottomNavigationView = bottomNavigationView;
        // The bar is raised above its sibling views so it stays on top. The same view is also
        // registered with AxBottomNavigationController as a shared instance.
        this.bottomNavigationView.bringToFront();

        // Configuramos el ONCLICK para la barra de navegacion inferior
        this.bottomNavigationView.setOnNavigationItemSelectedListener(this);

        AxBottomNavigationController.setInstance(this.bottomNavigationView);

        // Inicializamos el Style Handler con todos los elementos a estilizar
        this.styleHandler = new AxStyleHandler(this, this.actionBar, this.bottomNavigationView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_action_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back only hides the action bar while the search view is expanded. super is never called,
        // so a back press does not close the activity here.
        if (searchView != null && !searchView.isIconified()) {
            actionBar.hide();
        }
    }

    @Override
    public void navigationBarState(boolean setVisible) {
    }

    /**
     * Returning false tells BottomNavigationView not to mark the tapped item as selected;
     * subclasses override this and navigationBarState to react.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
