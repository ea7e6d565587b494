package com.dalsalia.tangomobilecommon.Utils.NexoApp;

import android.net.Uri;

/**
 * NexoApp class
 * Defines a Nexo Application
 *
 * Parameters:
 * - URL to Nexo Application
 * - Title of Nexo Application
 * - Icon
 * - Removal Icon
 * - Style
 */

public class NexoApp {

    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final Uri url;
    private final String title;
    private final int style;
    private final int icon;
    private final int removeIcon;

    /**
     * The argument order is icon, then removeIcon, then style, unlike the field order. All three
     * are ints, so swapping them still compiles.
     */
    public NexoApp (String url, String title, int icon, int removeIcon, int style) {
        // Uri.parse does not validate, so a malformed string still yields a Uri and errors only
        // show when it is used; a null string throws here.
        this.url = Uri.parse(url);
        this.title = title;
        this.style = style;
        this.icon = icon;
        this.removeIcon = removeIcon;
    }

    /**
     * Returns the URI of this Nexo App
     * @return URI
     */
    public Uri getUrl() {
        return url;
    }

    /**
     * Returns the Title of this Nexo App
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the int representing the style this Nexo App is using
     * @return int
     */
    public int getStyle() {
        return style;
    }

    /**
     * Returns the int representing the Icon
     * @return int
     */
    public int getIcon() {
        return icon;
    }

    /**
     * Returns the int representing the Removal Icon
     * @return int
     */
    public int getRemoveIcon() {
        return removeIcon;
    }

}
