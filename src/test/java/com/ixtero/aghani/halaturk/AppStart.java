/*
 * Smoke test that starts the app through AppHost and prints the action bar title, each list item's
 * title and subtitle, and the two time fields. It then checks only that the list is not empty.
 */
package com.ixtero.aghani.halaturk;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: the launcher activity created, started and
 * resumed, printing what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        final Audio74269 activity = new AppHost().start();
        final ListView list = activity.getListView();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        for (int i = 0; i < list.getCount(); i++) {
            final AudioItem item = (AudioItem) list.getItemAtPosition(i);
            System.out.println((i + 1) + ". " + item.getTitle() + " - " + item.getSubtitle());
        }
        System.out.println("[" + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + "] |<< > >>| [" + ((TextView) activity.findViewById(R.id.time_total)).getText() + "]");
        // The printed lines are only for reading; this count is the one thing that can fail the
        // test.
        assertTrue(list.getCount() > 0);
    }
}
