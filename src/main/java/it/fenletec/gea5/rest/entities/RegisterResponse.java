/*
 * Gson model of the letture register reply. Unlike the check reply, errors here is a single
 * integer, next to the successful id list and the invalid count.
 */
package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegisterResponse {
    @Expose
    @SerializedName("successful")
    public List<Integer> successful;

    @Expose
    @SerializedName("errors")
    public int errors;

    @Expose
    @SerializedName("invalid")
    public int invalid;
}
