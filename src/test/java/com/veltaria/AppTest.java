package com.veltaria;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsAndHandsReactNativeTheThreeModules() throws Exception {
        try (JsHost js = new JsHost()) {
            assertEquals(js.app, MainApplication.getInstance());
            assertEquals("PodcastPlayer", js.<com.facebook.react.bridge.NativeModule>module("PodcastPlayer").getName());
            assertNotNull(js.module("RadioPlayer"));
            assertNotNull(js.module("RadioPlayerV2"));
            assertNotNull(js.app.getPackageManager().resolveActivity(new Intent(js.app, MainActivity.class), 0));
        }
    }
}
