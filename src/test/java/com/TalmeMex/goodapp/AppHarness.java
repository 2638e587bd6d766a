package com.TalmeMex.goodapp;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system for the tests: creates the services the app starts, hands
 * them the started intents, binds AudioService, and runs the main looper while worker threads finish.
 */
public class AppHarness
{
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public AppHarness()
    {
        audioService = (AudioService)service(AudioService.class.getName());
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    public Service service(String className)
    {
        Service service = services.get(className);
        if (service == null)
        {
            try
            {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Delivers started intents and runs the main looper until nothing happens for quietMillis. */
    public void pump(long quietMillis)
    {
        ShadowApplication shadow = shadowOf(app);
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline)
        {
            boolean busy = false;
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null)
            {
                busy = true;
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (busy)
                quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince >= quietMillis)
                return;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    public void pump()
    {
        pump(300);
    }
}
