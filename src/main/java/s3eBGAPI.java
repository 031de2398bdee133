/*
 * Registers itself with LoaderFGKeeper as its event handler, passes on the enable flag and
 * captions, and reports background and foreground changes to native code as 0 and 1.
 */
import com.cytelor.marmalade.LoaderFGKeeper;

class s3eBGAPI implements LoaderFGKeeper.s3eFGEventHandler
{
    public s3eBGAPI()
    {
        LoaderFGKeeper.getInstance().SetHandler(this);
    }

    public int s3eBGAPISet(int d0, int d1)
    {
        // Only d1 is read; any non-zero value enables the keeper.
        LoaderFGKeeper.getInstance().Enable(d1 != 0);
        return 0;
    }

    public int s3eBGAPISetCaptions(String fg, String bg)
    {
        LoaderFGKeeper.getInstance().SetCaptions(fg, bg);
        return 0;
    }

    public void OnBG()
    {
        notifyChange(0);
    }
    public void OnFG()
    {
        notifyChange(1);
    }
    private native void notifyChange(int inForeground);

}
