/*
 * Sends every Activity's showDialog, dismissDialog and removeDialog past Robolectric's shadow into
 * the framework's own Activity code, so numbered dialogs are created, prepared, dismissed and
 * removed under the platform's own rules.
 */
package com.TalmeMex.goodapp;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's activity keeps its own dialog list: showDialog prepares a dialog only once,
 * removeDialog leaves it open, and a recreated activity gets none back. This runs Android's own,
 * for every test (robolectric.properties names it), as the screens' numbered dialogs need.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity
{
    @ForType(Activity.class)
    interface Platform
    {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(Platform.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id)
    {
        reflector(Platform.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id)
    {
        reflector(Platform.class, realActivity).removeDialog(id);
    }
}
