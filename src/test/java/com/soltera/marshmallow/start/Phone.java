/*
 * Static, read-only helpers for the start tests: they inspect view trees, dialogs and StubServer's
 * device records without changing app state. texts walks a view tree and underlies most of the
 * tests' waits.
 */
package com.soltera.marshmallow.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;

import java.util.Map;

import stubserver.StubServer;

/** What the start tests read: the current package, whether the phone is online, what the screen shows. */
final class Phone {
    /**
     * Holds static helpers only, so no instances are made.
     */
    private Phone() {
    }

    /** Waits until the private screen shows its current package (set from the stand-in's answer). */
    static void waitForCurrentPackage(AppHost host, Activity main, String merchant) {
        // textOf returns null before the view exists, and merchant.equals(null) is false, so the
        // wait keeps polling instead of throwing.
        host.until("current package", () -> merchant.equals(textOf(main, R.id.tv_main_private_current_merchant_name)));
    }

    /** Whether the stand-in has this phone online (at any merchant). */
    static boolean phoneOnline() {
        // A device counts when its identify equals StubServer.phoneMac() and its online field is
        // 1. Other devices are ignored, and no records gives false.
        for (Object o : StubServer.list("devices")) {
            Map<?, ?> d = (Map<?, ?>) o;
            if (StubServer.phoneMac().equals(d.get("identify")) && ((Number) d.get("online")).intValue() == 1) {
                return true;
            }
        }
        return false;
    }

    static String textOf(Dialog dialog, int id) {
        // Unlike the Activity version, this one casts with no null check, so a missing view
        // throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String textOf(Activity activity, int id) {
        View v = activity.findViewById(id);
        // null lets until conditions poll before the view has been inflated.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The cycle pager's ViewPager. */
    static ViewPager pagerIn(Activity activity, int id) {
        // The id names the cycle-pager container; its first child is the ViewPager.
        return (ViewPager) ((ViewGroup) activity.findViewById(id)).getChildAt(0);
    }

    /** Whether the pager's first page shows an image loaded by Glide (not its colour placeholder). */
    static boolean loaded(ViewPager pager) {
        // Only the first child page is inspected. A page that is not a ViewGroup holding an
        // ImageView counts as not loaded.
        View page = pager.getChildAt(0);
        if (!(page instanceof ViewGroup) || !(((ViewGroup) page).getChildAt(0) instanceof ImageView)) {
            return false;
        }
        Drawable d = ((ImageView) ((ViewGroup) page).getChildAt(0)).getDrawable();
        // The ColorDrawable is the placeholder, so only a different, non-null drawable counts as
        // loaded.
        return d != null && !(d instanceof ColorDrawable);
    }

    /** The texts a user sees under the view, in order, one per line. */
    static String texts(View v) {
        // For a visible layout holding TextViews "a" and "", the result is "a\n".
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Views that are GONE or INVISIBLE are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank lines never appear.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            // Children are visited in index order, depth-first, so lines follow layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
