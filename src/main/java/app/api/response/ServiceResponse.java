/*
 * Plain result holder that ForumManager builds for each server request: data is set only on
 * success, and message only when the server refuses.
 */
package app.api.response;

/**
 * The outcome of a call to a forum server: whether it succeeded, the server's message when it did
 * not, and the data it returned.
 */
public class ServiceResponse<T> {
    public boolean success;
    public String message;
    public T data;

    public ServiceResponse(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
