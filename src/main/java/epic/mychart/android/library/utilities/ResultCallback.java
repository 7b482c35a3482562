package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.ServerError;

/**
 * Hears how a request to the server ended. What either method throws is reported as a failure.
 */
public interface ResultCallback<T> {
    void onSuccess(T result) throws Throwable;

    void onFailure(ServerError error) throws Throwable;
}
