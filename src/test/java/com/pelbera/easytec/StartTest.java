package com.pelbera.easytec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.pelbera.easytec.Activity.ApplicationAnalytics;
import com.pelbera.easytec.Activity.MainActivity;
import com.pelbera.easytec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheUsageScreenWithItsEmptyText() throws Exception {
        Host.startServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.run();
        ApplicationAnalytics screen = Host.last(ApplicationAnalytics.class);
        assertNotNull(screen);
        TextView empty = screen.findViewById(R.id.tx_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No app usage recorded yet", empty.getText().toString());
    }
}
