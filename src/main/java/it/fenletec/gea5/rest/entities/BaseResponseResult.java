/*
 * Gson model of a result envelope: a success flag from IsSuccess and an error text from
 * ErrorMessage.
 */
package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponseResult {
    @Expose
    @SerializedName("IsSuccess")
    public boolean isSuccess;

    @Expose
    @SerializedName("ErrorMessage")
    public String errorMessage;
}
