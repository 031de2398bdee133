/*
 * Speaks text aloud through Android's TextToSpeech. It creates one engine on the first request and
 * speaks on later requests once initialization has reported success. Failures and exceptions are
 * only logged under the PocketMS tag.
 */
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.cytelor.marmalade.LoaderActivity;

import java.util.Locale;

class speech {

    /**
     * Holds -1 until onInit stores the engine's status, so it never equals SUCCESS before
     * initialization finishes.
     */
    int  InitStatus = -1;
    /**
     * TextToSpeech instance (null until initialized).
     */
    TextToSpeech tts = null;

    public void SaySpeech(String TextToSpeak) {
        try {
            Context context = LoaderActivity.m_Activity.getApplicationContext();

            // Create the engine on first use; initialization completes asynchronously
            if (tts == null)
            {
                Log.w("PocketMS", "TextToSpeech initializing ");

                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    public void onInit(int status) {
                        Log.w("PocketMS", "SaySpeech() Init Resultcode" + status );
                        InitStatus=status;
                    }
                });
            }
            else
            {
                Log.w("PocketMS", "TextToSpeech already initialized, go speak " + TextToSpeak );
            }

            // Initialization is asynchronous, so the call that creates the engine normally still
            // sees -1 and does not speak. Later calls speak once onInit has reported success.
            if ( InitStatus == TextToSpeech.SUCCESS)
            {
                Log.w("PocketMS", "TextToSpeech Initialized, go speak " + TextToSpeak );
                // The language is set on every request. An unsupported result is only logged, and
                // speaking is still attempted.
                int Result = tts.setLanguage(Locale.US);    // try to set the output language to US english.
                Log.w("PocketMS", "SaySpeech() SetLanguage US Resulted " + Result );

                if (Result == TextToSpeech.LANG_MISSING_DATA || Result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.w("PocketMS", "SaySpeech() The Selected language is not supported! ");

                }
                // QUEUE_FLUSH drops anything still queued, so a new request interrupts the
                // previous one.
                Result = tts.speak(TextToSpeak, TextToSpeech.QUEUE_FLUSH, null);
                Log.w("PocketMS", "SaySpeech() SpeakResult is  " + Result );
            }
            else
            {
                Log.w("PocketMS", "TextToSpeech NOT Initialized!" );

            }
        }
        catch (Exception e)
        {
            Log.w("PocketMS", "SaySpeech() crashed with an exception" );
            Log.w("PocketMS", "Error is " + e.getMessage());
        }
    }
}
