/*
 * Starts and binds s3eFGKeeperService from the constructor and publishes the object as the static
 * singleton. The ServiceConnection fills m_FGService asynchronously. Enable and Enabled drive the
 * service's own Keep and UnKeep only once it is bound. Keep and UnKeep on this class only flip a
 * flag. Captions and a foreground/background handler are stored for callers to read or trigger,
 * and Destroy unbinds, stops the service and clears the singleton.
 */
package com.cytelor.marmalade;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class LoaderFGKeeper
{
    public interface s3eFGEventHandler
    {
        void OnFG();
        void OnBG();
    };
    
    // singleton instance
    static LoaderFGKeeper        g_Singleton;
    /**
     * Tri-state: -1 means not yet read from config, 0 disabled, 1 enabled; Enabled() resolves -1
     * lazily.
     */
    private int m_Enabled = -1;
    private boolean m_Kept;
    private s3eFGKeeperService m_FGService;
    s3eFGEventHandler m_EventHandler;
    String m_Title, m_Text;
    private final Context m_Context;
    
    public LoaderFGKeeper(Context context)
    {
        // Using the application context keeps the binding independent of whichever activity
        // created this object.
        this.m_Context = context.getApplicationContext();
        g_Singleton = this;
        InitFGService();
    }
    
    void InitFGService()
    {       
        if(m_FGService == null)
        {
            final Intent serviceIntent = new Intent(this.m_Context, s3eFGKeeperService.class);
            try{            
                // startService can throw IllegalStateException when the app may not start a
                // service from the background; it is ignored and binding still proceeds.
                this.m_Context.startService(serviceIntent);
            }catch (IllegalStateException isex){}
            
            // BIND_AUTO_CREATE creates the service if needed; m_FGService stays null until
            // onServiceConnected runs later.
            this.m_Context.bindService(serviceIntent, s3eFGKeeperServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    void StartFGService()
    {
        // Before the connection arrives this does nothing, so Enable(true) then only records
        // m_Enabled without keeping the service.
        if (m_FGService != null)
        {
            m_FGService.Keep();
        }
    }
    
    void StopFGService()
    {
        if (m_FGService != null)
        {
            m_FGService.UnKeep();
        }
    }
    
    private ServiceConnection s3eFGKeeperServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Only a connection whose class name ends with s3eFGKeeperService sets or clears the
            // service reference.
            if(name.getClassName().endsWith("s3eFGKeeperService"))
                m_FGService = ((s3eFGKeeperService.s3eFGKeeperServiceBinder)binder).getService();
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            if(name.getClassName().endsWith("s3eFGKeeperService"))
                m_FGService = null;
        }
    };
    
    public void Keep()
    {
        // Only the flag changes here; the service itself is driven through Enable.
        this.m_Kept = true;
    }
    
    public void UnKeep()
    {
        this.m_Kept = false;
    }
    
    public void Destroy()
    {
        UnKeep();
        StopFGService();
        try
        {
            // unbindService throws IllegalArgumentException when this connection is not
            // registered; that is ignored so the service is still stopped.
            this.m_Context.unbindService(s3eFGKeeperServiceConnection);
        }
        catch (IllegalArgumentException ex){}
        
        Intent serviceIntent = new Intent(m_Context, s3eFGKeeperService.class);
        m_Context.stopService(serviceIntent);
        g_Singleton = null;
    }
    
    public boolean Enabled()
    {
        if (this.m_Enabled < 0)
        {
            int[] keep_bg = { 0 };
            // keep_bg stays 0 unless the config call writes a value, so an absent setting leaves
            // the feature disabled.
            LoaderAPI.s3eConfigGetInt("s3e", "AndroidDefaultKeepBG", keep_bg);
            if (keep_bg[0] > 0)
            {
                Enable(true);
            }
            else
            {
                this.m_Enabled = 0;
            }
        }
        return this.m_Enabled > 0;
    }
    
    public void Enable(final boolean en)
    {
        // Only a change of state touches the service. With m_Enabled still -1, either value counts
        // as a change, so a first Enable(false) also calls StopFGService.
        if (this.m_Enabled != (en ? 1 : 0))
        {
            if (en)
            {
                StartFGService();
            }
            else
            {
                StopFGService();
            }
        }
        // Stored even when the service was not bound, so a later Enabled() reports this value
        // without re-reading config.
        this.m_Enabled = en ? 1 : 0;
    }	
    
    public boolean Kept()
    {
        return this.m_Kept;
    }
    public void SetHandler(final s3eFGEventHandler eventHandler)
    {
        m_EventHandler = eventHandler;
    }
    public void NotifyFG()
    {
        if (m_EventHandler != null)
        {
            m_EventHandler.OnFG();
        }	
    }
    
    public void NotifyBG()
    {
        if (m_EventHandler != null)
        {
            m_EventHandler.OnBG();
        }
    }
    public void SetCaptions(String title, String text)
    {
        m_Title = title;
        m_Text = text;  
    }
    
    public String GetTitle()
    {
        return m_Title;
    }
    public String GetText()
    {
        return m_Text;  
    }
    
    public static LoaderFGKeeper getInstance()
    {
        return g_Singleton;
    }
}
