/*
 * Gives React Native one instance of each player module, all built with the same application
 * context, and no view managers.
 */
package com.veltaria.services;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.veltaria.services.podcastplayer.PodcastPlayerModule;
import com.veltaria.services.radioplayer.RadioPlayerModule;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Module;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands React Native the three player modules.
 */
public class PlayersPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each module's getName is the name JavaScript uses to reach it.
        return Arrays.<NativeModule>asList(
                new PodcastPlayerModule(reactContext),
                new RadioPlayerModule(reactContext),
                new RadioPlayerV2Module(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native UI components: the players are driven through module methods and events.
        return Collections.emptyList();
    }
}
