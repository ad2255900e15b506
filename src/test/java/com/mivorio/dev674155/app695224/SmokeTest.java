package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() {
        assertEquals("Mivorio Playlists", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
