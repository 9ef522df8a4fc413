/*
 * Holds five shared Roboto typefaces, each loaded from an app asset font file through
 * LifeCycleHelper's application context.
 */
package net.cysadex.android.util;

import android.graphics.Typeface;

import net.cysadex.android.helpers.LifeCycleHelper;

/**
 * Interface fields are static finals, so all five load on first access to any one of them;
 * LifeCycleHelper must already supply its context by then.
 */
public interface RBBConstants {
    // Fonts
    Typeface TYPEFACE_ROBOTO_MEDIUM = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Medium.ttf");
    Typeface TYPEFACE_ROBOTO_REGULAR = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Regular.ttf");
    Typeface TYPEFACE_ROBOTO_LIGHT = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Light.ttf");
    Typeface TYPEFACE_ROBOTO_BOLD = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Bold.ttf");
    Typeface TYPEFACE_ROBOTO_MEDIUM_ITALIC = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-MediumItalic.ttf");
}
