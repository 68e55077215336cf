/*
 * Checks a first start: the database file DB exists afterwards, the current view is a TasksView,
 * and its task list has no rows.
 */
package com.jalreza.android.schedule;

import android.widget.ListView;

import com.jalreza.android.schedule.views.TasksView;
import com.jalreza.android.schedulelib.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void firstRunCopiesTheDatabaseAndShowsTheDayView() {
        start();
        assertTrue(DB.exists());
        assertTrue(activity.getCurrentView() instanceof TasksView);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewTask)).getCount());
    }
}
