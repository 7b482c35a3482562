package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;

/**
 * Holds a deep link that stays pending until it is consumed.
 */
public final class PendingDeepLink
{
    /**
     * Process-wide singleton holding one pending link; getInstance is not synchronized, so it is
     * meant for a single thread.
     */
    private String url = "";
    private IDeepLink deepLink;
    private boolean pending = false;
    private static PendingDeepLink instance;

    private PendingDeepLink() {}

    public static PendingDeepLink getInstance()
    {
        if (instance == null)
        {
            instance = new PendingDeepLink();
        }

        return instance;
    }

    public void clearUrl()
    {
        url = "";
    }

    public String getUrl()
    {
        return url;
    }

    public IDeepLink getDeepLink() {
        return deepLink;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setDeepLink(IDeepLink deepLink)
    {
        this.deepLink = deepLink;
        // Setting a link marks it pending; only consumePending(true) clears it.
        pending = true;
    }

    /**
     *
     * @param clear whether or not to clear
     * @return whether or not the deep link is pending. if clear = true, the pending deep link is also cleared
     */
    public boolean consumePending(boolean clear) {
        // With clear false this only peeks; with clear true it returns the flag, resets it and
        // drops the stored link.
        if (!clear) return pending;
        boolean result = pending;
        pending = false;
        deepLink = null;
        return result;
    }
}
