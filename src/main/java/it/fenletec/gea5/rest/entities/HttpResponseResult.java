/*
 * Extends the base result envelope with a payload of type T read from the Items key.
 */
package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HttpResponseResult<T> extends BaseResponseResult {

    @Expose
    @SerializedName("Items")
    public T items;
}
