package epic.mychart.android.library.customobjects;

/**
 * Why a request to the server failed: the HTTP status it answered with, or what went wrong before
 * an answer came.
 */
public class ServerError {
    private Exception exception;
    /**
     * 0 means no HTTP answer; the exception constructor leaves it at 0.
     */
    private int statusCode;

    public ServerError() {
    }

    public ServerError(Exception exception) {
        this.exception = exception;
    }

    public ServerError(int statusCode) {
        this.statusCode = statusCode;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * The HTTP status of the answer, or 0 when there was none.
     */
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        // A status wins over an exception; with neither, this gives "null".
        return statusCode != 0 ? "HTTP " + statusCode : String.valueOf(exception);
    }
}
