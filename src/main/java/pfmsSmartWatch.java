/*
 * Posts an expandable text notification with vibration, lights, a custom raw-resource sound and
 * wearable hints through the system NotificationManager, and can cancel all of the app's
 * notifications. Both methods take their context from LoaderActivity.m_Activity. SendNotification
 * logs any exception and swallows it, while CancelAllNotifications has no handler of its own.
 */
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.cytelor.marmalade.LoaderActivity;

class pfmsSmartWatch
{

  public void
  SendNotification(int    notificationID,
		           String notificationGroup,
		           String notificationTitle,
                   String notificationMessage,
		           String notificationLongDuration,
		           int    notificationDuration,
		           boolean notificationIsAlert)
  {
	  try {

		  Log.w("PocketMS", "pfmsWatch::SendNotification() for "+notificationTitle+"/"+notificationMessage);

		  // SUBSECTION : Construct vibration string
		  long[] vibrateState = { 1000, 1000, 1000, 1000, 1000 };
			  
		  // The application context is used for the builder, the sound URI's package name and the
		  // notification service.
		  Context context = LoaderActivity.m_Activity.getApplicationContext();

		  NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		  notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		  notificationBuilder.setGroup(notificationGroup);
		  // Each notification is marked as the summary of its group.
		  notificationBuilder.setGroupSummary(true);
		  notificationBuilder.setContentTitle(notificationTitle);
		  notificationBuilder.setContentText(notificationMessage);
		  // false lets re-posting the same ID alert again.
		  notificationBuilder.setOnlyAlertOnce(false);
		  notificationBuilder.setOngoing(false);
		  notificationBuilder.setSubText(notificationMessage);
		  // The light blinks red, 3000 ms on and 3000 ms off.
		  notificationBuilder.setLights(Color.RED, 3000, 3000);
		  // The pattern alternates wait and vibrate times in ms: wait 1000, vibrate 1000, pause
		  // 1000, vibrate 1000, pause 1000.
		  notificationBuilder.setVibrate(vibrateState);
		  // The sound is the raw resource named airplanepasound in this app's package.
		  notificationBuilder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/raw/airplanepasound"));
		  notificationBuilder.setLocalOnly(false);
			  
		  // Extend with "BIG TEXT"
		  NotificationCompat.BigTextStyle notificationExpand = new NotificationCompat.BigTextStyle();
		  notificationExpand.setBigContentTitle(notificationTitle);
		  notificationExpand.setSummaryText(notificationGroup);
		  notificationExpand.bigText(notificationMessage);

		  // BIG TEXT
		  notificationBuilder.setStyle(notificationExpand);

		  notificationBuilder.setTicker(notificationMessage);
		  
		  // Screen timeout hint for wearables
		  NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
		  // Build.VERSION.SDK is a string, so it is parsed before the comparison.
		  if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.LOLLIPOP)
		  {
		      // notificationDuration is passed as the wearable screen timeout hint, in
		      // milliseconds.
		      wearableExtender.setHintScreenTimeout(notificationDuration);
		  }
		  
		  wearableExtender.setCustomSizePreset(NotificationCompat.WearableExtender.SIZE_FULL_SCREEN);
		  notificationBuilder.extend(wearableExtender);
		  
		  // Get the service needed to fire events,
		  NotificationManager notificationManager = 
				  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		  // Send the notification:
		  notificationManager.notify(notificationID, notificationBuilder.build());
		  
		  // DEBUG
		  Log.w("PocketMS", "pfmsWatch::SendNotification()  completed ");

	  }
	  catch (Exception e)
	  {
		  Log.w("PocketMS", "pfmsSmartWatch::SendNotification crashed with an exception");
		  // getMessage can be null, which is logged as "null".
		  Log.w("PocketMS", "Error is "+e.getMessage());
	  }
	  
  }








  public void
  CancelAllNotifications()
  {
  	NotificationManagerCompat notificationManager = NotificationManagerCompat.from(LoaderActivity.m_Activity.getApplicationContext());
  	// Removes every notification this app has posted, including those sent with any ID through
  	// SendNotification.
  	notificationManager.cancelAll();

  }
}
