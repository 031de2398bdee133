/*
 * The loader's services for the extensions: the running activity, trace output, the app's config
 * (the asset app.icf: "[group]" lines, then "Name=Value" lines) and the suspend/resume listeners.
 */
package com.cytelor.marmalade;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LoaderAPI
{
    static final String CONFIG_ASSET = "app.icf";

    private static final List<SuspendResumeListener> s_Listeners = new ArrayList<SuspendResumeListener>();

    public static LoaderActivity getActivity()
    {
        return LoaderActivity.m_Activity;
    }

    public static void trace(String msg)
    {
        Log.i("LoaderAPI", msg);
    }

    public static void addSuspendResumeListener(SuspendResumeListener listener)
    {
        synchronized (s_Listeners)
        {
            s_Listeners.add(listener);
        }
    }

    static void notifySuspendResume(SuspendResumeEvent.EventType type)
    {
        SuspendResumeListener[] listeners;
        synchronized (s_Listeners)
        {
            listeners = s_Listeners.toArray(new SuspendResumeListener[0]);
        }
        SuspendResumeEvent event = new SuspendResumeEvent(type);
        for (SuspendResumeListener listener : listeners)
        {
            listener.onSuspendResumeEvent(event);
        }
    }

    // 0 and value[0] set when the setting is found and is a number; else 1 and value untouched.
    public static int s3eConfigGetInt(String group, String name, int[] value)
    {
        String text = configValue(group, name);
        if (text == null)
        {
            return 1;
        }
        try
        {
            value[0] = Integer.parseInt(text);
            return 0;
        }
        catch (NumberFormatException e)
        {
            return 1;
        }
    }

    // 0 and value[0] set when the setting is found; else 1 and value untouched.
    public static int s3eConfigGetString(String group, String name, String[] value)
    {
        String text = configValue(group, name);
        if (text == null)
        {
            return 1;
        }
        value[0] = text;
        return 0;
    }

    // The value of name in [group] of the config, or null when the config or the setting is absent.
    private static String configValue(String group, String name)
    {
        LoaderActivity activity = getActivity();
        if (activity == null)
        {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(CONFIG_ASSET), "UTF-8")))
        {
            String current = null;
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]"))
                {
                    current = line.substring(1, line.length() - 1).trim();
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq > 0 && group.equals(current) && line.substring(0, eq).trim().equals(name))
                {
                    return line.substring(eq + 1).trim();
                }
            }
        }
        catch (IOException e)
        {
            trace("config " + CONFIG_ASSET + " unreadable: " + e.getMessage());
        }
        return null;
    }
}
