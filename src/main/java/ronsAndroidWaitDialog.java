/*
 * Shows and hides an indeterminate, non-cancelable progress dialog over the activity in
 * LoaderActivity.m_Activity.
 */
import android.app.ProgressDialog;

import com.cytelor.marmalade.LoaderActivity;

class ronsAndroidWaitDialog {
	public ProgressDialog waitDialog;

	public void androidWaitSymbolOn(String Heading, String Message)
	{
		waitDialog = ProgressDialog.show(LoaderActivity.m_Activity, Heading, Message, true, false); 
	}
	
	public void androidWaitSymbolOff()
	{
		// Call androidWaitSymbolOn first; until then waitDialog is null and this throws.
		waitDialog.dismiss();
	}
}
