package com.veltaria;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.veltaria.services.podcastplayer.PodcastPlayerService;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Service;

import org.mockito.MockedConstruction;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;

import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stands where React Native and JavaScript stand, under Robolectric: it takes the modules from
 * MainApplication's React Native host and initializes them as React Native does, binds and starts
 * their services as Android does, and records every event JavaScript would get, as
 * "EVENT_NAME {key=value, ...}". It also runs the stubs/ media server.
 */
public class JsHost implements AutoCloseable {
    public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context;
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final MediaServer server = new MediaServer();
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final MockedConstruction<WritableNativeMap> maps;

    @SuppressWarnings("unchecked")
    public JsHost() throws Exception {
        // React Native's maps live in native code; each one here is backed by a JavaOnlyMap.
        maps = mockConstruction(WritableNativeMap.class, c -> withSettings().defaultAnswer(delegatesTo(new JavaOnlyMap())));
        // A spy, so getJSModule can be stubbed while the rest stays a real context.
        context = spy(new ReactApplicationContext(app));
        // One string per event; a map's keys come out sorted, so the text can be compared exactly.
        RCTDeviceEventEmitter emitter = (name, data) -> events.add(name + " " + show(data));
        doReturn(emitter).when(context).getJSModule(RCTDeviceEventEmitter.class);
        // Bound services are created up front and their binders registered, so a module's
        // bindService reaches the same instance that service() returns.
        for (Class<? extends Service> bound : new Class[]{PodcastPlayerService.class, RadioPlayerV2Service.class}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, bound), new ComponentName(app, bound), service(bound).onBind(null));
        }
        // getPackages is protected; reflection reads the same list the app gives React Native.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
            // React Native's own package makes its modules lazily, when JavaScript first asks.
            if (reactPackage instanceof LazyReactPackage) continue;
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // initialize runs before the module is handed out, as React Native does before its
                // first use.
                module.initialize();
                // Keyed by getName, the name JavaScript uses; a module with a name already present
                // replaces the earlier one.
                modules.put(module.getName(), module);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) modules.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // One instance per class, created on first use; later calls return the same one.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Hands each intent sent with startService to its service, as Android does. */
    public void deliverStartedServices() throws ClassNotFoundException {
        // Drains the queue: intents started while delivering are handled in this same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Each intent must name its service class explicitly.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, 0);
        }
    }

    /** Runs the main thread until the condition holds, not at all if it holds now; fails after ten seconds. */
    public void await(String what, BooleanSupplier condition) throws Exception {
        // Checks every 20 ms, running the main looper in between so posted work and local
        // broadcasts get delivered.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what + "; events: " + events);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A promise as JavaScript awaits it: its outcome goes to events as "name resolved VALUE" or "name rejected MESSAGE". */
    public Promise promise(String name) {
        // A resolve without a value is recorded as "name resolved null".
        return new PromiseImpl(args -> events.add(name + " resolved " + show(args.length > 0 ? args[0] : null)),
                args -> events.add(name + " rejected " + ((ReadableMap) args[0]).getString("message")));
    }

    /** Arguments as React Native hands them from JavaScript: reading a missing key throws, as in its native maps. */
    public static ReadableMap args(Object... keysAndValues) {
        JavaOnlyMap args = new JavaOnlyMap() {
            @Override
            public String getString(String name) {
                // Throws where a plain JavaOnlyMap would not, so a module that reads a key
                // JavaScript left out fails here as on a device.
                if (!hasKey(name)) throw new NoSuchKeyException(name);
                return super.getString(name);
            }

            @Override
            public int getInt(String name) {
                if (!hasKey(name)) throw new NoSuchKeyException(name);
                return super.getInt(name);
            }
        };
        // Keys and values alternate: args("id", 1, "title", "x") gives {id=1, title=x}.
        args.merge(JavaOnlyMap.of(keysAndValues));
        return args;
    }

    private static Object show(Object data) {
        // A TreeMap orders the keys, so a map always reads as, say, {data=ready,
        // type=SETUP_EVENT}.
        return data instanceof ReadableMap ? new TreeMap<>(((ReadableMap) data).toHashMap()) : data;
    }

    public void awaitEvent(String event) throws Exception {
        await(event, () -> events.contains(event));
    }

    public List<String> eventsSince(int index) {
        // A copy, so events added later leave the returned list unchanged.
        return new ArrayList<>(events.subList(index, events.size()));
    }

    @Override
    public void close() throws Exception {
        // As when the app's process ends: its services go, and so does the static LocalBroadcastManager.
        services.values().forEach(Service::onDestroy);
        // Clearing LocalBroadcastManager's private static instance drops every receiver this host
        // registered.
        Field localBroadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcastManager.setAccessible(true);
        localBroadcastManager.set(null, null);
        // Ends the WritableNativeMap mocking, so code that runs later constructs real ones.
        maps.close();
        server.close();
    }
}
