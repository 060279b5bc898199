/*
 * Builds a ContextWrapper whose resources resolve against a chosen locale. From API 17 it creates
 * a fresh configuration context from the unwrapped base context; on older versions it changes the
 * existing resources' configuration in place.
 */
package com.bellenor.liban.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class CustomContextWrapper extends ContextWrapper {
    public CustomContextWrapper(Context base) {
        super(base);
    }

    public static CustomContextWrapper wrap(Context context, Locale newLocale) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList newLocales = new LocaleList(newLocale);
                // From API 24 the process-wide default LocaleList is also replaced, not just this
                // configuration.
                LocaleList.setDefault(newLocales);
                configuration.setLocales(newLocales);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(newLocale);
            }

            // Unwrapping one level keeps repeated calls from stacking wrappers around wrappers.
            Context realContext = context instanceof CustomContextWrapper ?
                    ((CustomContextWrapper)context).getBaseContext() : context;

            Context baseContext = realContext.createConfigurationContext(configuration);

            return new CustomContextWrapper(baseContext);

        } else {
            configuration.locale = newLocale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
            // Here the resources are updated directly, so an existing wrapper can be returned
            // unchanged.
            return context instanceof CustomContextWrapper ? (CustomContextWrapper)context : new CustomContextWrapper(context);
        }
    }
}
