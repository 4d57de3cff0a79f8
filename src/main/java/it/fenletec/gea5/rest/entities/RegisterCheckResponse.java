/*
 * Gson model of the check_register reply: integer id lists under successful and errors, plus an
 * integer invalid count.
 */
package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegisterCheckResponse {
    @Expose
    @SerializedName("successful")
    public List<Integer> successful;

    @Expose
    @SerializedName("errors")
    public List<Integer> errors;

    @Expose
    @SerializedName("invalid")
    public int invalid;
}
