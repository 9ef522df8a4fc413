package org.bluecabin.textoo;

import android.view.View;

/**
 * Stand-in for Textoo's LinksHandler (org.bluecabin.textoo:textoo, not served here): told when a
 * link of a TextView set up by Textoo is tapped. Returning true means handled: the link is then
 * not opened.
 */
public interface LinksHandler {

    boolean onClick(View view, String url);
}
