/*
 * Applies a NexoApp's title and colour array to the action bar, the status bar and the bottom
 * navigation icons. The activity and views sit in static fields, so each three-argument
 * constructor call replaces them for every instance. That includes instances made with the
 * no-argument constructor.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.dalsalia.tangomobilecommon.Utils.NexoApp.NexoApp;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class AxStyleHandler {

    private static final String TAG = "AxStyleHandler";
    private static ActionBar actionBar;
    private static BottomNavigationView bottomNavigationView;
    private static Activity activity;
    private static ProgressBar progressBar;

    public AxStyleHandler(){}



    public AxStyleHandler(Activity activity, ActionBar actionBar, BottomNavigationView bottomNavigationView) {
        this.activity = activity;
        this.actionBar = actionBar;
        this.bottomNavigationView = bottomNavigationView;
    }
    public static void setProgress(ProgressBar progressBarView){
        progressBar = progressBarView;
    }


    public void setTheme(NexoApp nexoApp) {
        actionBar.setTitle(nexoApp.getTitle());
        // The array must hold at least three colour strings that Color.parseColor accepts. Entry 0
        // colours the action bar and the selected icons; entry 2 colours the status bar.
        String[] colors = activity.getResources().getStringArray(nexoApp.getStyle());
        activity.getWindow().setStatusBarColor(Color.parseColor(colors[2]));
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(colors[0])));
        bottomNavigationView.setItemIconTintList(createColorState(colors[0]));

    }

    private ColorStateList createColorState(String color) {
        // Order matters, because the first state set that matches wins. The empty set matches
        // every state, so the checked entry must come first; unchecked icons get a fixed hex
        // colour.
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},  /* checked */
                new int[]{},  /* unchecked */
        }, new int[]{
                Color.parseColor(color),
                Color.parseColor("#9E9E9E"),
        });
    }

}
