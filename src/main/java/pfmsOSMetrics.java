/*
 * Reports screen, system-bar, display-cutout and soft-keyboard geometry in pixels for the activity
 * held in LoaderActivity.m_Activity, through instance methods that return ints. Bar queries read
 * live window insets on API 30 and later. Older versions fall back to display sizes or system
 * dimension resources, and return -1 where that path has no value. CutoutCount refreshes a static
 * rectangle snapshot that CutoutX, CutoutY, CutoutW and CutoutH then index, so it must be called
 * before them. Keyboard values come from a global-layout listener attached on the UI thread and
 * kept in volatile statics, which the Keyboard getters read; KeyboardTerminate posts its removal.
 */
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.SuspendResumeEvent;
import com.cytelor.marmalade.SuspendResumeListener;

import java.lang.ref.WeakReference;
import java.util.Arrays;

class pfmsOSMetrics
{

  // BASIC SUPPORT ROUTINE
  public static Point getAppUsableScreenSize(Context context)
  {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    // Display.getSize reports the area available to the app, which can leave out system
    // decorations such as the navigation bar, unlike getRealSize below.
    display.getSize(size);
    return size;
  }

  public static Point getRealScreenSize(Context context)
  {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    // getRealSize includes system decorations, so it is at least as large as the app-usable size.
    display.getRealSize(size);
    return size;
  }




  // BASIC SUPPORT ROUTINE
  private static int
  getNavigationBarSize(Resources resources)
  {
    int vResult = 0;
    // getIdentifier returns 0 when the name does not exist, so the > 0 check leaves the result at
    // 0 on devices without this resource.
    int resourceID = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceID > 0)
    {
      vResult = resources.getDimensionPixelSize(resourceID);
    }
    return vResult;
  }

  // BASIC SUPPORT ROUTINE
  private static int
  getStatusBarSize(Resources resources)
  {
    int vResult = 0;
    int resourceID = resources.getIdentifier("status_bar_height", "dimen", "android");
    if (resourceID > 0)
    {
      vResult = resources.getDimensionPixelSize(resourceID);
    }
    return vResult;
  }

  // BASIC SUPPORT ROUTINE
  private static boolean
  hasNavigationBar(Resources resources)
  {
    boolean vResult = false;
    // A missing config resource makes this return false, which NavigationH turns into -1.
    int resourceID = resources.getIdentifier("config_showNavigationBar", "bool", "android");
    if (resourceID > 0)
    {
      vResult = resources.getBoolean(resourceID);
    }
    return vResult;
  }

  public int
  StatusbarX()
  {
    // Below API 30 there is no fallback, so callers get -1.
    int vResult = -1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      WindowManager wm = (WindowManager)LoaderActivity.m_Activity.getSystemService(Context.WINDOW_SERVICE);
      WindowMetrics metrics = wm.getCurrentWindowMetrics();
      android.graphics.Insets bounds = metrics.getWindowInsets().getInsets(WindowInsets.Type.statusBars());
      // This is the left-edge inset, which is 0 unless the status bar lies along the left edge.
      vResult = bounds.left;
    }

    return vResult;
  }

  public int
  StatusbarY()
  {
    int vResult = -1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      WindowManager wm = (WindowManager)LoaderActivity.m_Activity.getSystemService(Context.WINDOW_SERVICE);
      WindowMetrics metrics = wm.getCurrentWindowMetrics();
      // For a top status bar of 63 px the insets are top=63 and bottom=0, so the min below gives
      // Y=0.
      android.graphics.Insets bounds = metrics.getWindowInsets().getInsets(WindowInsets.Type.statusBars());
      // What position might one of these have
      vResult = Math.min(bounds.top, bounds.bottom);
    }
    return vResult;
  }

  public int
  StatusbarW()
  {
    int vResult = -1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      WindowManager wm = (WindowManager)LoaderActivity.m_Activity.getSystemService(Context.WINDOW_SERVICE);
      WindowMetrics metrics = wm.getCurrentWindowMetrics();
      Rect screen = metrics.getBounds();
      // The whole window bounds width is used, so the bar is treated as spanning the window.
      vResult = screen.width();
    }
    else
    {
      vResult = getAppUsableScreenSize(LoaderActivity.m_Activity).x;
    }

    return vResult;
  }

  public int
  StatusbarH()
  {
    int vResult = -1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      WindowManager wm = (WindowManager)LoaderActivity.m_Activity.getSystemService(Context.WINDOW_SERVICE);
      WindowMetrics metrics = wm.getCurrentWindowMetrics();
      android.graphics.Insets bounds = metrics.getWindowInsets().getInsets(WindowInsets.Type.statusBars());
      // max picks whichever edge carries the bar: with top=63 and bottom=0 this gives 63.
      vResult = Math.max(bounds.top, bounds.bottom);
    }
    else
    {
      // Pre-30 height comes from the system dimension resource, 0 when it is absent.
      vResult = getStatusBarSize(LoaderActivity.m_Activity.getResources() );
    }



    return vResult;
  }

  public int
  NavigationbarX()
  {
    int vResult = -1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      WindowManager wm = (WindowManager)LoaderActivity.m_Activity.getSystemService(Context.WINDOW_SERVICE);
      WindowMetrics metrics = wm.getCurrentWindowMetrics();
      android.graphics.Insets bounds = metrics.getWindowInsets().getInsets(WindowInsets.Type.navigationBars());
      // Left inset of the navigation bar, nonzero only when it sits on the left edge; -1 below API
      // 30.
      vResult = bounds.left;
    }

    return vResult;
  }

  public int
  NavigationY()
  {
    int vResult = -1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      WindowManager wm = (WindowManager)LoaderActivity.m_Activity.getSystemService(Context.WINDOW_SERVICE);
      WindowMetrics metrics = wm.getCurrentWindowMetrics();
      // Y is window height minus the bottom-minus-top inset: a height of 2400 with bottom=126 and
      // top=0 gives 2274, the top edge of a bottom bar.
      android.graphics.Insets bounds = metrics.getWindowInsets().getInsets(WindowInsets.Type.navigationBars());
      // What position might one of these have
      vResult = metrics.getBounds().height() - (bounds.bottom - bounds.top);
    }
    else
    {
      // Pre-30 uses the app-usable display height as the bar's Y.
      vResult = getAppUsableScreenSize(LoaderActivity.m_Activity).y;
    }

    return vResult;
  }

  public int
  NavigationW()
  {
    int vResult = -1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      WindowManager wm = (WindowManager)LoaderActivity.m_Activity.getSystemService(Context.WINDOW_SERVICE);
      WindowMetrics metrics = wm.getCurrentWindowMetrics();
      android.graphics.Insets bounds = metrics.getWindowInsets().getInsets(WindowInsets.Type.navigationBars());

      // Window width minus the side insets: 2400 wide with a 126 px bar on the right gives 2274,
      // and with no side bar the full width.
      vResult = metrics.getBounds().width() - bounds.left - bounds.right;
    }
    else
    {
      vResult = getAppUsableScreenSize(LoaderActivity.m_Activity).x;
    }

    return vResult;
  }


  public int
  NavigationH()
  {
    int vResult = -1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      WindowManager wm = (WindowManager)LoaderActivity.m_Activity.getSystemService(Context.WINDOW_SERVICE);
      WindowMetrics metrics = wm.getCurrentWindowMetrics();
      android.graphics.Insets bounds = metrics.getWindowInsets().getInsets(WindowInsets.Type.navigationBars());
      // Only top and bottom are read, so a bar along a side edge gives 0 here; a bottom bar of 126
      // px gives 126.
      vResult = (bounds.bottom - bounds.top);
    }
    else
    {
      Resources resources = LoaderActivity.m_Activity.getResources();
      // -1 when the config says there is no navigation bar or the resource is missing.
      vResult = (hasNavigationBar(resources) ? getNavigationBarSize(resources) : -1);
    }

    return vResult;
  }


  // xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx pfms CUTOUT

  private static Rect[]	s_CutoutRects	= new Rect[0];
  /**
   * s_CutoutRects is the snapshot from the latest CutoutCount call that the Cutout getters index;
   * s_LastCutoutError keeps the last exception text so a repeat is not logged again.
   */
  private static String	s_LastCutoutError	= "";

  public int
  CutoutCount()
  {
    Rect[] rects = new Rect[0];

    try
    {
		DisplayCutout cutout = null;

		// API 30+ reads the cutout from the current window metrics, and API 28-29 from the decor
		// view's root insets, which are null until the view is attached; below 28 the cutout stays
		// null and the count is 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			WindowMetrics metrics =
					LoaderActivity.m_Activity.getSystemService(WindowManager.class)
							.getCurrentWindowMetrics();
			cutout = metrics.getWindowInsets().getDisplayCutout();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowInsets insets =
					LoaderActivity.m_Activity.getWindow().getDecorView().getRootWindowInsets();
			if (insets != null)
			{
				cutout = insets.getDisplayCutout();
			}
		}

		if (cutout != null)
		{
			rects = cutout.getBoundingRects().toArray(new Rect[0]);
		}

		// Clearing this after a success lets the same error be logged again if it comes back.
		s_LastCutoutError = "";
    }
    catch (Exception e)
    {
      rects = new Rect[0];
      String error = e.toString();
      // Log each distinct error only once
      if (!error.equals(s_LastCutoutError))
      {
        s_LastCutoutError = error;
        Log.w("pfmsOSMetrics",
              "CutoutCount exception "+error);
      }
    }

    // Arrays.equals compares each Rect by its coordinates, so the log line is written only when
    // the cutout set changes.
    if (!Arrays.equals(rects, s_CutoutRects))
    {
      StringBuilder builder = new StringBuilder("display cutout changed: count="+rects.length);
      for (int i=0; i<rects.length; ++i)
      {
        Rect rect = rects[i];
        builder.append(" [" + i + "] x=" + rect.left +
                               " y=" + rect.top +
                               " w=" + rect.width() +
                               " h=" + rect.height());
      }
      Log.i("pfmsOSMetrics", builder.toString());
    }

    // The snapshot is replaced on every call, never mutated, so the getters always see one
    // consistent array.
    s_CutoutRects = rects;
    return rects.length;
  }

  public int
  CutoutX(int index)
  {
	// Reading the reference into a local once keeps the bounds check and the read on the same
	// array even if CutoutCount swaps it; any out-of-range index returns 0.
	Rect[] rects = s_CutoutRects;
	if ((index>=0) && (index < rects.length))
	  return rects[index].left;
	return 0;
  }

  public int
  CutoutY(int index)
  {
	Rect[] rects = s_CutoutRects;
	if ((index>=0) && (index < rects.length))
	  return rects[index].top;
	return 0;
  }

  public int
  CutoutW(int index)
  {
	Rect[] rects = s_CutoutRects;
	if ((index>=0) && (index < rects.length))
	  return rects[index].width();
	return 0;
  }

  public int
  CutoutH(int index)
  {
	Rect[] rects = s_CutoutRects;
	if ((index>=0) && (index < rects.length))
	  return rects[index].height();
	return 0;
  }


  // xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx pfms KEYBOARD
  // Soft Keyboard tracking using layout signals...

  private volatile static int s_KeyboardX = 0;
  /**
   * s_KeyboardX to s_KeyboardH hold the keyboard rectangle in decor-view pixels, all zero when
   * hidden; volatile so values written on the UI thread are visible to threads calling the
   * getters.
   */
  private volatile static int s_KeyboardY = 0;
  private volatile static int s_KeyboardW = 0;
  private volatile static int s_KeyboardH = 0;

  /**
   * Weak so a finished activity is not kept alive; its identity is compared with the current
   * activity to decide whether to re-attach.
   */
  private volatile static WeakReference<Activity> s_KeyboardActivity  = null;
  /**
   * Set while an attach runnable is queued, so repeated getter calls do not post more than one.
   */
  private volatile static boolean s_KeyboardAttachPending = false;

  /**
   * Decor view and listener are kept so keyboardDetach can remove the listener from the same
   * observer.
   */
  private static WeakReference<View> s_KeyboardDecor = null;
  private static ViewTreeObserver.OnGlobalLayoutListener s_KeyboardListener = null;

  /**
   * Reused buffers avoid allocating on every layout pass.
   */
  private static final Rect s_KeyboardVisibleFrame = new Rect();
  private static final int[] s_KeyboardDecorLocation = new int[2];

  public pfmsOSMetrics()
  {
    // Starts the attach at construction so tracking is live before the first Keyboard getter call.
    keyboardCheckAttached();
  }

  private static void keyboardCheckAttached()
  {
    Activity activity = LoaderActivity.m_Activity;
    if ((activity != null) && !s_KeyboardAttachPending)
    {
      WeakReference<Activity> attached = s_KeyboardActivity;
      // Identity comparison catches a new activity instance, for example after recreation, as well
      // as a cleared weak reference.
      if ((attached == null) || (attached.get() != activity))
      {
        // Set before posting; the runnable clears it when it runs.
        s_KeyboardAttachPending = true;
        try
        {
          activity.runOnUiThread(s_KeyboardAttachRunnable);
        }
        catch (Exception e)
        {
          // Reset on failure so a later getter call can try to post again.
          s_KeyboardAttachPending = false;
          Log.w("pfmsOSMetrics",
                "soft keyboard listener attach could not be posted: "+e.toString());
        }
      }
    }
  }

  private static void keyboardAttach()
  {
    Activity activity = LoaderActivity.m_Activity;
    WeakReference<Activity> attached = s_KeyboardActivity;
    // Checked again on the UI thread because the activity may have changed or been attached after
    // the runnable was posted.
    if ((activity == null) || ((attached != null) && (attached.get() == activity)))
      return;

    // Removes any listener from a previous decor and zeroes the stored rectangle before attaching
    // to the new one.
    keyboardDetach();
    try
    {
      View decor = activity.getWindow().getDecorView();
      ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
      {
        @Override
        public void onGlobalLayout()
        {
          keyboardUpdate();
        }
      };

      decor.getViewTreeObserver().addOnGlobalLayoutListener(listener);
      s_KeyboardListener = listener;
      s_KeyboardDecor = new WeakReference<View>(decor);
      s_KeyboardActivity = new WeakReference<Activity>(activity);
      Log.i("pfmsOSMetrics", "soft keyboard listener attached");
      // Computes the current state at once instead of waiting for the next layout pass.
      keyboardUpdate();
    }
    catch (Exception e)
    {
      // On failure s_KeyboardActivity stays null, so the next getter call posts another attach.
      Log.w("pfmsOSMetrics",
            "soft keyboard listener attach failed: "+e.toString());
    }
  }

  private static void keyboardDetach()
  {
    View decor = (s_KeyboardDecor != null) ? s_KeyboardDecor.get() : null;
    ViewTreeObserver.OnGlobalLayoutListener listener = s_KeyboardListener;
    if ((decor != null) && (listener != null))
    {
      try
      {
        ViewTreeObserver observer = decor.getViewTreeObserver();
        // Removing a listener from an observer that is no longer alive throws, so it is checked
        // first.
        if (observer.isAlive())
          observer.removeOnGlobalLayoutListener(listener);
      }
      catch (Exception e)
      {
        Log.w("pfmsOSMetrics",
              "soft keyboard listener detach failed: "+e.toString());
      }
    }

    // References are cleared even when removal failed, and the rectangle is reset to hidden.
    s_KeyboardListener = null;
    s_KeyboardDecor = null;
    s_KeyboardActivity = null;
    keyboardSet(0, 0, 0, 0);
  }

  private static void keyboardUpdate()
  {
    View decor = (s_KeyboardDecor != null) ? s_KeyboardDecor.get() : null;
    if (decor == null)
      return;

    int w = decor.getWidth();
    int h = decor.getHeight();
    int imeH = 0;

    try
    {
      // API 30+ reads the IME inset directly; older versions infer the keyboard from the visible
      // display frame.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      {
        imeH = Api30.imeBottomInset(decor);
      }
      else
      {
        Rect visibleFrame = s_KeyboardVisibleFrame;
        decor.getWindowVisibleDisplayFrame(visibleFrame);

        int[] decorLocation = s_KeyboardDecorLocation;
        decor.getLocationOnScreen(decorLocation);
        // With the decor at screen y=0, h=2400 and a visible frame bottom of 1500, imeH is 900;
        // the threshold is 2400*15/100 = 360, so a 126 px navigation-bar gap is dropped.
        imeH = (decorLocation[1]+h) - visibleFrame.bottom;
        // Ignore small gaps that are not a keyboard
        if (imeH < ((h*15)/100))
          imeH = 0;
      }
    }
    catch (Exception ignored)
    {
    }

    // Any exception above leaves imeH at 0, so the keyboard reads as hidden; with h=2400 and
    // imeH=900 the stored rectangle is x=0, y=1500, w=decor width, h=900.
    if ((w > 0) && (h > 0) && (imeH > 0))
    {
      if (imeH > h)
        imeH = h;
      keyboardSet(0, h-imeH, w, imeH);
    }
    else
    {
      keyboardSet(0, 0, 0, 0);
    }
  }

  private static void keyboardSet(int x, int y, int w, int h)
  {
    // Any empty size is normalised to all zeros, so every hidden state compares equal and is
    // logged once.
    if ((w <= 0) || (h <= 0))
    {
      x = 0;
      y = 0;
      w = 0;
      h = 0;
    }

    // Unchanged values return early, so layout passes that do not move the keyboard produce no
    // log.
    if ((x == s_KeyboardX) &&
        (y == s_KeyboardY) &&
        (w == s_KeyboardW) &&
        (h == s_KeyboardH))
    {
      return;
    }

    boolean wasShown = (s_KeyboardW > 0) && (s_KeyboardH > 0);
    boolean isShown = (w > 0) && (h > 0);

    s_KeyboardX = x;
    s_KeyboardY = y;
    s_KeyboardW = w;
    s_KeyboardH = h;

    String state = isShown ? (wasShown ? "changed" : "shown") : "hidden";
    Log.i("pfmsOSMetrics",
          "soft keyboard "+state+
          " x="+x+
          " y="+y+
          " w="+w+
          " h="+h);
  }

  /**
   * Keeps the API 30 WindowInsets.Type.ime() call in its own class, so it is only resolved when
   * invoked on API 30 or later.
   */
  private static final class Api30
  {
    static int imeBottomInset(View decor)
    {
      WindowInsets insets = decor.getRootWindowInsets();
      // Root insets are null while the decor is not attached, which counts as no keyboard.
      if (insets == null)
        return 0;

      return insets.getInsets(WindowInsets.Type.ime()).bottom;
    }
  }

  private static final Runnable s_KeyboardAttachRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Cleared before attaching so a later check can post again.
      s_KeyboardAttachPending = false;
      keyboardAttach();
    }
  };

  private static final Runnable s_KeyboardDetachRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Runs on the UI thread because removing the listener touches the view tree.
      keyboardDetach();
    }
  };

  public int KeyboardX()
  {
    // Each getter first re-checks attachment, so values may lag until a posted attach has run.
    keyboardCheckAttached();
    return s_KeyboardX;
  }

  public int KeyboardY()
  {
    keyboardCheckAttached();
    return s_KeyboardY;
  }

  public int KeyboardW()
  {
    keyboardCheckAttached();
    return s_KeyboardW;
  }

  public int KeyboardH()
  {
    keyboardCheckAttached();
    return s_KeyboardH;
  }

  public void KeyboardTerminate()
  {
    // Only posts the detach; since it clears s_KeyboardActivity, any later Keyboard getter call or
    // new instance attaches again.
    Activity activity = LoaderActivity.m_Activity;
    if (activity != null)
    {
      try
      {
        activity.runOnUiThread(s_KeyboardDetachRunnable);
      }
      catch (Exception e)
      {
        Log.w("pfmsOSMetrics",
              "soft keyboard listener detach could not be posted: "+e.toString());
      }
    }
  }

  /**
   * Follows the loader activity's events: true from SUSPEND or SHUTDOWN until the next RESUME.
   */
  private volatile static boolean s_InBackground = false;

  static
  {
    LoaderAPI.addSuspendResumeListener(new SuspendResumeListener()
    {
      @Override
      public void onSuspendResumeEvent(SuspendResumeEvent e)
      {
        s_InBackground = (e.eventType != SuspendResumeEvent.EventType.RESUME);
      }
    });
  }

  public int
  AppIsRunningInBackground()
  {
    int vResult = s_InBackground ? 1 : 0; // 1 while the activity is paused or stopped

    return vResult;
  }



}
