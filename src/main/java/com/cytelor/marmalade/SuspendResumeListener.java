package com.cytelor.marmalade;

// Receives the loader activity's suspend, resume and shutdown events; see LoaderAPI.addSuspendResumeListener.
public interface SuspendResumeListener
{
    void onSuspendResumeEvent(SuspendResumeEvent e);
}
