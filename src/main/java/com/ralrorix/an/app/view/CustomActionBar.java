/*
 * A Toolbar subclass with static helpers that wrap an activity's own layout in a shared frame
 * holding this action bar. setContentView inflates the frame and registers its bar as the
 * activity's support action bar. It then inflates the requested layout into the frame, sets the
 * frame as content and, if asked, turns on the up button. It returns the bar so callers can
 * configure it further.
 */
package com.ralrorix.an.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.bellenor.liban.base.CommonClasses;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;

public class CustomActionBar extends Toolbar {
    public CustomActionBar(Context context) {
        this(context, null);
    }

    public CustomActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }




    public static CustomActionBar setContentView(BaseActivity activity, int layoutId, boolean showUpButton) {
        CommonClasses.Couple<ViewGroup, CustomActionBar> groupAndActionBar = inflateWithActionBar(activity, layoutId);

        activity.setContentView(groupAndActionBar.getFirst());
        if (showUpButton) {
            setNavigationButtonUp(activity);
        }

        return groupAndActionBar.getSecond();
    }

    public static CommonClasses.Couple<ViewGroup, CustomActionBar> inflateWithActionBar(BaseActivity activity, int layout) {
        ViewGroup group = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.activity_with_action_bar, null);
        CustomActionBar actionBar = group.findViewById(R.id.action_bar);

        activity.setSupportActionBar(actionBar);

        // Passing the frame as root attaches the requested layout's views to the frame, after the
        // bar.
        activity.getLayoutInflater().inflate(layout, group);

        return new CommonClasses.Couple<>(group, actionBar);
    }


    /**
     * Relies on a support action bar having been set already, as inflateWithActionBar does.
     */
    public static void setNavigationButtonUp(BaseActivity activity) {
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
}
