package com.melrilin.miclubonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsVersionAndCodeForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutQR).getVisibility());
        assertTrue(server.urls.isEmpty());
    }
}
