/*
 * The service that LoaderFGKeeper starts and binds: Keep puts it in the foreground with a
 * notification of the keeper's captions, UnKeep takes it out again.
 */
package com.cytelor.marmalade;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class s3eFGKeeperService extends Service
{
    static final int NOTIFICATION_ID = 0x3E;

    public class s3eFGKeeperServiceBinder extends Binder
    {
        public s3eFGKeeperService getService()
        {
            return s3eFGKeeperService.this;
        }
    }

    private final IBinder m_Binder = new s3eFGKeeperServiceBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return m_Binder;
    }

    public void Keep()
    {
        LoaderFGKeeper keeper = LoaderFGKeeper.getInstance();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(getApplicationInfo().icon);
        builder.setContentTitle(keeper.GetTitle());
        builder.setContentText(keeper.GetText());
        builder.setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public void UnKeep()
    {
        stopForeground(true);
    }
}
