package com.cytelor.marmalade;

// One lifecycle change of the loader activity: SUSPEND on pause, RESUME on resume, SHUTDOWN on destroy.
public class SuspendResumeEvent
{
    public enum EventType { SUSPEND, RESUME, SHUTDOWN }

    public final EventType eventType;

    public SuspendResumeEvent(EventType eventType)
    {
        this.eventType = eventType;
    }
}
