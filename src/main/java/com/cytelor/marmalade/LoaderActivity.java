/*
 * The loader's activity: publishes itself in m_Activity, sets up its content view, the background
 * keeper, the back callback and the system bars, and reports its lifecycle to the keeper and to the
 * suspend/resume listeners. ExecuteIntent runs another activity for a result on behalf of a thread
 * that is not the UI thread.
 */
package com.cytelor.marmalade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity;

    private static final int EXECUTE_INTENT_REQUEST = 0x5E1;

    private LoaderFGKeeper m_FGKeeper;

    private final Object m_IntentLock = new Object();
    private boolean m_IntentDone;
    private Intent m_IntentResult;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
        FrameLayout view = new FrameLayout(this);
        setContentView(view);
        m_FGKeeper = new LoaderFGKeeper(this);
        LoaderBack.register(this);
        LoaderSystemBars.apply(this, view);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_FGKeeper.NotifyFG();
        LoaderAPI.notifySuspendResume(SuspendResumeEvent.EventType.RESUME);
    }

    @Override
    protected void onPause()
    {
        // Reads AndroidDefaultKeepBG from config the first time, so the default keeping starts on
        // the first trip to the background.
        m_FGKeeper.Enabled();
        m_FGKeeper.NotifyBG();
        LoaderAPI.notifySuspendResume(SuspendResumeEvent.EventType.SUSPEND);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        LoaderAPI.notifySuspendResume(SuspendResumeEvent.EventType.SHUTDOWN);
        LoaderBack.unregister(this);
        m_FGKeeper.Destroy();
        super.onDestroy();
    }

    // A back event from the OnBackInvokedCallback that LoaderBack registers.
    void onBackInvoked()
    {
        finish();
    }

    // Starts intent for a result and blocks until it comes back; null when it was cancelled.
    // Must not be called on the UI thread, which delivers the result.
    public Intent ExecuteIntent(final Intent intent)
    {
        synchronized (m_IntentLock)
        {
            m_IntentDone = false;
            m_IntentResult = null;
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                startActivityForResult(intent, EXECUTE_INTENT_REQUEST);
            }
        });
        synchronized (m_IntentLock)
        {
            while (!m_IntentDone)
            {
                try
                {
                    m_IntentLock.wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return m_IntentResult;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EXECUTE_INTENT_REQUEST)
        {
            synchronized (m_IntentLock)
            {
                m_IntentResult = (resultCode == RESULT_OK) ? data : null;
                m_IntentDone = true;
                m_IntentLock.notifyAll();
            }
        }
    }
}
