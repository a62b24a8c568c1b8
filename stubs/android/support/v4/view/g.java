package android.support.v4.view;

import android.view.MenuItem;

import com.renromex.buyuangstudio.R;

/**
 * Stand-in for a support-library menu item helper known here only by its shrunk name, which no
 * published support library holds: b shows an indeterminate spinner in place of the item, a
 * hides it again.
 */
public final class g {
    private g() {
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
