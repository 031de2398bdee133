/*
 * Runs the app's Marmalade loader activity with the screen kept on and, on API level 20 and above,
 * a Google API client for the Wearable API that connects in onStart and disconnects in onStop.
 * Connection failures pass through onConnectionFailed, which uses mResolvingError so that only one
 * failure is handled until onDialogDismissed or the resolution's result clears it;
 * ErrorDialogFragment calls onDialogDismissed when its dialog closes, and onActivityResult
 * reconnects once a resolution succeeds. The activity can also post an ongoing notification
 * with a given title and text, logs the action of each new intent, and passes critical
 * trim-memory levels on to onLowMemory.
 */
package com.rentelin.android.pfmsAndroidActivity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.ResourceUtility;

/**
 * The activity registers itself as both the connection and the failure callback of its own Google
 * API client, so all client events arrive on the methods below.
 */
public class MainActivity extends LoaderActivity 
							implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    // The Google API client and status variables, instantiated in the override oncreate() method
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * Becomes true on the first handled failure and goes back to false in onDialogDismissed or when
	 * the resolution activity returns; while it is true, further failures are ignored.
	 */
	private boolean mResolvingError = false;

    // Request code to use when launching the resolution activity
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    // Unique tag for the error dialog fragment
    private static final String DIALOG_ERROR = "dialog_error";

	// This function is called at the launch of the App
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	Log.w("FlightPlanner", "pfmsAndroidActivity API we are running on android version" +android.os.Build.VERSION.SDK_INT );
    	
        // The parent runs first so the loader's own setup is done before the window flag and the
        // client are added.
        super.onCreate(savedInstanceState);
        
        // Prevent device from going to sleep mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // check the OS version the App is running on, and if it is 20 or newer
        // then it has Android wear functionality included; if there is Wear support in the SDK, initalize the startup Wear sequence  
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.KITKAT_WATCH) 
		{
			// Below API 20 mGoogleApiClient stays null, so onStart and onStop skip it; a device on
			// API 19, for example, never connects.
			Log.w("EasyVFR4", "pfmsAndroidActivity:: In Activity's  OnCreate) overwrite, creating instance of GoogleApiClient");
			    // Create the Google API Client with access to Wearable
			mGoogleApiClient = new GoogleApiClient.Builder(this).
					addConnectionCallbacks(this).
					addOnConnectionFailedListener(this).
					addApi(Wearable.API).
					build();
			Log.w("EasyVFR4", "pfmsAndroidActivity:: In Activity's  OnCreate) overwrite, instance of GoogleApiClient created");
		}
    }


    @Override
    public void onConnected(Bundle connectedHint)
    {
        // Nothing is sent or read on connection; the callback only logs.
        Log.w("EasyVFR4", "pfmsAndroidActivity::onConnected() Received");
        Log.w("EasyVFR4", "pfmsAndroidActivity::onConnected() ending");
    }
    
    @Override
    public void onConnectionSuspended(int cause)
    {
        // The client is not reconnected here; the next onStart tries again if it is not connected.
        Log.w("EasyVFR4", "pfmsAndroidActivity::onConnectionSuspended() Received");
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
    	Log.w("EasyVFR4", "pfmsAndroidActivity::onConnectionFailed() Received, checking if result has a resolutuion option");
    	
    	// treat error only once
	    if (mResolvingError) 
	    {
	    	Log.w("EasyVFR4", "pfmsAndroidActivity::onConnectionFailed() Received, was alread resolving the error, returning");
	        // A failure that arrives while one is already being handled is dropped.
	        return;
	    } 
	    else if (result.hasResolution()) 
	    {
	        try 
	        {
		    	Log.w("EasyVFR4", "pfmsAndroidActivity::onConnectionFailed() Received, possible resolution is available!");
	            // The flag is set before the resolution activity starts, so failures during that
	            // activity return early.
	            mResolvingError = true;
	            // Try to launch the Google Connection Result procedure via the start of an Activity
	            result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
	        } 
	        catch (android.content.IntentSender.SendIntentException e) 
	        {
	            // There was an error with the resolution intent. Try again.
	            mGoogleApiClient.connect();
	        }
	    } 
	    else 
	    {
	    	Log.w("EasyVFR4", "pfmsAndroidActivity::onConnectionFailed() Received, NO possible resolution is available!");
	        // Show the error dialog; later failures are ignored until onDialogDismissed resets the
	        // flag.
	        showErrorDialog(result.getErrorCode());
	        mResolvingError = true;
	    }
    }

    @Override
    protected void onStart() 
    {
        super.onStart();

        // Null when running below API 20, as set in onCreate.
        if (mGoogleApiClient != null)
        {
        	if (mGoogleApiClient.isConnected()) 
		    {
        		Log.w("EasyVFR4", "pfmsAndroidActivity::We are already connected to Wear at startup");
		    }
        	else 
		    {
        		Log.w("EasyVFR4", "pfmsAndroidActivity::Not yet connected to wear, let's try to connect");
        		// Connecting only when not already connected avoids a second connect call on a
        		// live client.
        		mGoogleApiClient.connect();
		    }
        }
    }

    @Override
    protected void onStop() 
    {
        if (mGoogleApiClient != null)
        {
       	    // Pairs with the connect in onStart, so the client is only connected while the
       	    // activity is started.
       	    mGoogleApiClient.disconnect();
        }
        super.onStop();
    }
    
    /**
     * notTitle and notDescription become the title and text; subtext and ticker are fixed strings.
     * The method returns 1 on every completed call.
     */
    public int SendNotificationtoWearableDevice(String notTitle, String notDescription)
    {
    	NotificationCompat.Builder mBuilder;
		mBuilder = new NotificationCompat.Builder(this);

		Log.w("EasyVFR4", "pfmsAndroidActivity::SendNotificationtoWearableDevice() for " + notTitle + "/" + notDescription);
					
		mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		// The large icon is found by name, the "ic_launcher" drawable, through ResourceUtility
		// instead of a generated resource id.
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), ResourceUtility.getResId("drawable", "ic_launcher")));

		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.flightplanner.example/"));
		// Request code 0 and flags 0; tapping the notification opens the URL with ACTION_VIEW.
		PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0, viewIntent, 0);

		mBuilder.setContentIntent(viewPendingIntent);
		mBuilder.setContentTitle(notTitle);
		mBuilder.setContentText(notDescription);
		
		// Once set, reposting under the same id updates the notification without alerting again.
		mBuilder.setOnlyAlertOnce(true);
		// An ongoing notification cannot be swiped away by the user.
		mBuilder.setOngoing(true);

		mBuilder.setSubText("Tap to view documentation about notifications.");
		
		mBuilder.setTicker("This is ticker text");
		
		NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each call replace the previous notification rather than add
		// another.
		mNotifyMgr.notify(1, mBuilder.build());
		
		Log.w("EasyVFR4", "pfmsAndroidActivity::SendNotificationtoWearableDevice() completed ");
		
		return 1;
    }
    
    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) 
    {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // Stored under DIALOG_ERROR so ErrorDialogFragment.onCreateDialog can read the code back.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        // The fragment manager comes from LoaderAPI.getActivity(), not directly from this
        // instance.
        dialogFragment.show(LoaderAPI.getActivity().getFragmentManager(), "errordialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The resolution started in onConnectionFailed has ended; once it fixed the error the
        // client connects again.
        if (requestCode == REQUEST_RESOLVE_ERROR)
        {
            mResolvingError = false;
            if (resultCode == RESULT_OK && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
            {
                mGoogleApiClient.connect();
            }
        }
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() 
    {
        // Lets onConnectionFailed handle the next failure again.
        mResolvingError = false;
    }



    // Catch the launch call when a new intent is received
    @Override
    public void onNewIntent(Intent intent)
    {
    	// setIntent below makes later getIntent calls return this newest intent instead of the
    	// launch one.
    	super.onNewIntent(intent);
    	
        // Update the communication intent to newly received
    	setIntent(intent);
    	Log.w("EasyVFR4",  "OnNewIntent() Received");

    	String action = intent.getAction();
    	String type = intent.getType();
    	
    	// Handle the type of event
    	if ( Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) 
    	{
    		Log.w("EasyVFR4",  "OnNewIntent() Received ACTION_SEND_MULTIPLE");
    	} 
    	else if ( Intent.ACTION_SEND.equals(action) && type != null) 
    	{
    		Log.w("EasyVFR4",  "OnNewIntent() Received ACTION_SEND");
    	}
    	else if ( Intent.ACTION_VIEW.equals(action) && type != null) 
    	{
    		Log.w("EasyVFR4",  "OnNewIntent() Received ACTION_VIEW");
    	}
    	else 
    	{
    		Log.w("EasyVFR4",  "OnNewIntent() Received an NonHandled Intent");
    	}    	
    }
    
    @Override
    public void onTrimMemory(int level) 
    {
    	Log.w("EasyVFR4", "OnOnTrimMemory() RECEIVED event " + String.valueOf(level));
    	super.onTrimMemory(level);
    	
       // From TRIM_MEMORY_RUNNING_CRITICAL upwards, call the parent to make it
       // implement its low memory related behaviour
       if (level >= TRIM_MEMORY_RUNNING_CRITICAL)
       {
           super.onLowMemory();
       }
  }
    
	/* A fragment to display an error dialog */
	public static class ErrorDialogFragment extends DialogFragment 
	{
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	        // Reads the code that showErrorDialog put in the arguments; the fragment needs those
	        // arguments set before it is shown.
	        int errorCode = this.getArguments().getInt(DIALOG_ERROR);
	        // Google Play services builds the dialog for this error code and uses
	        // REQUEST_RESOLVE_ERROR as the request code for any resolution it starts.
	        return GooglePlayServicesUtil.getErrorDialog(errorCode,
	                this.getActivity(), REQUEST_RESOLVE_ERROR);
	    }
	
	    /**
	     * The cast assumes the hosting activity is a MainActivity; that is how the error flag gets
	     * reset when the dialog closes.
	     */
	    @Override
	    public void onDismiss(DialogInterface dialog) 
	    {
	    	((MainActivity)getActivity()).onDialogDismissed();
	    }
	}

	
    
}
