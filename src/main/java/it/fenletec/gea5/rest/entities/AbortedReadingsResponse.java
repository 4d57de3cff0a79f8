/*
 * Gson model of the get_annullati reply, holding only the integer list under ids.
 */
package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AbortedReadingsResponse {

    @Expose
    @SerializedName("ids")
    public List<Integer> ids;
}
