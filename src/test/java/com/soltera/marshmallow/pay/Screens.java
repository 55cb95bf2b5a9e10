/*
 * Static helpers for the pay tests, all of which need a signed-in AppHost. openPackages leads from
 * the main screen to the package list and returns its ListView. buy finds a package by name in
 * that list and taps its row's buy view, and copyRow appends a copy of a StubServer row.
 */
package com.soltera.marshmallow.pay;

import android.widget.ListView;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.packagelist.PackageBean;
import com.soltera.marshmallow.ui.activity.PackageListActivity;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** What the pay tests share: the package list opened, a package bought from it, rows added to the stand-in. */
final class Screens {
    private Screens() {
    }

    /** Taps "buy package" on the main screen and waits until the merchant's four packages show; returns their list. */
    static ListView openPackages(AppHost host) {
        host.click(R.id.rl_main_private_buy_package);
        ListView list = host.until(PackageListActivity.class).findViewById(R.id.lv_package_list);
        host.until("packages", () -> list.getAdapter().getCount() == 4);
        return list;
    }

    /**
     * A new row of a stand-in table, a copy of the row at index, of the stand-in's own class (the copy of
     * the stand-in that serves may sit in another sandbox's class loader).
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> copyRow(String table, int index) {
        List<Object> rows = StubServer.list(table);
        Map<String, Object> row = (Map<String, Object>) rows.get(index);
        try {
            // The copy comes from the no-argument constructor of the row's own class, so it has
            // the same class as the other rows; putAll copies entries shallowly, so nested values
            // stay shared with the source row.
            Map<String, Object> copy = row.getClass().getDeclaredConstructor().newInstance();
            copy.putAll(row);
            rows.add(copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps "buy" on the row of the package with that name. */
    static void buy(AppHost host, ListView list, String name) {
        // The last row with that name wins; if none matches, position stays -1 and the final tap
        // fails with a NullPointerException.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((PackageBean) list.getAdapter().getItem(i)).name)) {
                position = i;
            }
        }
        list.setSelection(position);
        host.run(100);
        host.advance(600);
        // ListView keeps children only for visible rows, so the child index is position minus the
        // first visible position; row 12 with row 9 at the top is child 3.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.tv_item_package_buy).performClick();
    }
}
