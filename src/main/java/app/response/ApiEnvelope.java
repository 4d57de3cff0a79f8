package app.response;

import com.google.gson.annotations.Expose;

/**
 * The JSON envelope of every server answer: {"success": bool, "message": string, "data": T}.
 * Error bodies carry the same shape.
 */
public class ApiEnvelope<T> {
    /**
     * Gson leaves data null when the answer has no data field.
     */
    @Expose
    public boolean success;
    @Expose
    public String message;
    @Expose
    public T data;
}
