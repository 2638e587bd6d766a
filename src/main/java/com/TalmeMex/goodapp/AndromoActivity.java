/*
 * Base activity that runs a fixed setup order for its subclasses. onCreate initialises
 * NetworkState with this activity, lets the subclass inflate its layout through setContentView,
 * shows the Up arrow when a parent is reachable, and arms a one-shot ad load. onPostCreate reports
 * the theme colour to onToolbarSwatchReady. The first onResume posts onDelayedAdLoad half a second
 * later. ParentChecker lets other code ask whether an activity's declared parent class can be
 * loaded.
 */
package com.TalmeMex.goodapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content view, the action bar and its Up arrow, and
 * calls the screen's toolbar-colour and delayed-ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Returns true only when the context is an AndromoActivity whose first parent class name
     * resolves with Class.forName; any other context, a null or empty array, or a failed load
     * gives false.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        public boolean isReachable(Context context, String style)
        {
            if (!(context instanceof AndromoActivity))
                return false;
            try
            {
                String[] parents = ((AndromoActivity)context).getParentClassNamesArray();
                if (parents == null || parents.length == 0)
                    return false;
                Class.forName(parents[0]);
                return true;
            }
            catch (Exception | LinkageError e)
            {
                return false;
            }
        }
    }

    /**
     * Set in onCreate and cleared by the first onResume, so the delayed ad load is posted once per
     * activity instance rather than on every resume.
     */
    private boolean adLoadPending;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        NetworkState.init(this);
        setContentView();
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null && isParentReachable())
            actionbar.setDisplayHomeAsUpEnabled(true);
        adLoadPending = true;
    }

    @Override
    protected void onPostCreate(Bundle bundle)
    {
        super.onPostCreate(bundle);
        TypedValue value = new TypedValue();
        // With resolveRefs true the final colour ends up in value.data; when colorPrimary is
        // undefined the hook receives -1, and the accent argument is always -1.
        int toolbarColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (adLoadPending)
        {
            adLoadPending = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    // The half-second delay can outlast the screen, so the hook is skipped once
                    // finish has been called.
                    if (!isFinishing())
                        onDelayedAdLoad();
                }
            }, 500);
        }
    }

    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return true;
    }

    public void setToolbarTitle(int titleRes)
    {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up finishes this screen instead of starting a parent activity, so the user returns to
        // whatever lies below it in the back stack.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
