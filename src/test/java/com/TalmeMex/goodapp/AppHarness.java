/*
 * Stands in for the system in Robolectric tests. service() creates each service class once and
 * reuses it, and pump() feeds started intents to those services and drains the main looper until
 * nothing has happened for a quiet period. The constructor must run before a test gets the
 * LocalBroadcastManager or binds AudioService: it resets that singleton, fixes every track's
 * length and registers the AudioService binder with the shadow application. The static helpers lay
 * out a list, find the action-bar menu and read a row's title.
 */
package com.TalmeMex.goodapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    /**
     * Keyed by class name, one instance per class for the harness's life, so every intent for a
     * class reaches the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** The actions of the intents delivered to services, in order. */
    public final List<String> actions = new ArrayList<>();
    /**
     * Counts deliveries, so each onStartCommand gets a fresh id starting at 1.
     */
    private int startId;

    public AppHarness()
    {
        // The support library keeps one LocalBroadcastManager per process: a new one per test, so
        // no screen of an earlier test receives this test's broadcasts.
        try
        {
            // Clearing the static field makes the next getInstance build a fresh manager.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        // The host's decoder: every track opens as three minutes of audio.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Created through service(), so intents started for AudioService reach the same instance
        // that binding returns.
        audioService = (AudioService)service(AudioService.class.getName());
        ShadowApplication shadow = shadowOf(app);
        // Every bindService call for AudioService now gets this binder directly, with no real
        // connection.
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    public Service service(String className)
    {
        Service service = services.get(className);
        if (service == null)
        {
            try
            {
                // onCreate runs before the service is stored; a class that is not a Service fails
                // in asSubclass with ClassCastException.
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
        // Gives up after 60 seconds even while still busy, and returns without failing.
        long deadline = quietSince + 60000;
        while (System.currentTimeMillis() < deadline)
        {
            boolean busy = false;
            Intent intent;
            // Intents the services start while handling these are drained in the same pass.
            while ((intent = shadow.getNextStartedService()) != null)
            {
                busy = true;
                actions.add(intent.getAction());
                // Flags are always 0; the target service is created on first use.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                busy = true;
                // Runs the tasks posted so far, such as Toasts and local broadcasts.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (workersBusy())
                busy = true;
            // Any activity restarts the quiet period: pump(300) after a last task at t=1000
            // returns at about t=1300, give or take the 10 ms sleep.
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
                // An interrupt ends pumping early and quietly.
                return;
            }
        }
    }

    /**
     * True while an IntentService worker thread is running rather than waiting. Downloads and
     * AsyncTasks may wait on a test's server, so tests await their results instead.
     */
    private static boolean workersBusy()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            String name = thread.getName();
            Thread.State state = thread.getState();
            // A worker waiting in its looper for the next intent is WAITING and does not count;
            // FileDownloader threads never count.
            if (name.startsWith("IntentService[") && !name.startsWith("IntentService[FileDownloader")
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED))
                return true;
        }
        return false;
    }

    public void pump()
    {
        // Waits for 300 quiet milliseconds.
        pump(300);
    }

    /** Lays out the activity's list, so its rows exist as views. */
    public static RecyclerView layOut(Activity activity)
    {
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // Exact 1080x1920 specs give the list a fixed size, so it creates the rows that fit and
        // rowTitle can read them as children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /** The options menu that AppCompat shows in the action bar. */
    public static Menu optionsMenu(Activity activity)
    {
        // Searches the whole window from the decor view and returns the first ActionMenuView's
        // menu, or null when none is shown.
        return findMenu(activity.getWindow().getDecorView());
    }

    private static Menu findMenu(View view)
    {
        // Depth first: a child's subtree is searched fully before its next sibling.
        if (view instanceof ActionMenuView)
            return ((ActionMenuView)view).getMenu();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                Menu menu = findMenu(((ViewGroup)view).getChildAt(i));
                if (menu != null)
                    return menu;
            }
        return null;
    }

    public static String rowTitle(RecyclerView recycler, int position)
    {
        // position is a child index, so it is valid only for rows layOut created; it matches
        // adapter position only while the list sits at its top.
        return ((TextView)recycler.getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }
}
