/*
 * Starts the app under Robolectric and checks that React Native gets the three player modules by
 * name. It also checks that the manifest declares the main activity and the three services.
 */
package com.veltaria;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.veltaria.services.PlayService;
import com.veltaria.services.podcastplayer.PodcastPlayerService;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Service;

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
            // MainApplication.onCreate sets the instance, so this shows that Robolectric created
            // and started the app.
            assertEquals(js.app, MainApplication.getInstance());
            for (String name : new String[]{"PodcastPlayer", "RadioPlayer", "RadioPlayerV2"}) {
                assertNotNull(name, js.module(name));
            }
            PackageManager packageManager = js.app.getPackageManager();
            // resolveActivity returns null for an activity the manifest doesn't declare.
            assertNotNull(packageManager.resolveActivity(new Intent(js.app, MainActivity.class), 0));
            for (Class<?> service : new Class[]{PodcastPlayerService.class, RadioPlayerV2Service.class, PlayService.class}) {
                // resolveService likewise returns null for an undeclared service.
                assertNotNull(service.getName(), packageManager.resolveService(new Intent(js.app, service), 0));
            }
        }
    }
}
