/*
 * Gson request body whose single exposed field is written under the JSON key "user" and set only
 * through the constructor.
 */
package kz.prilano.VTalk.core.Ban;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BanUserJsonBody {

    public BanUserJsonBody(String user) {
        this.user = user;
    }

    @Expose
    @SerializedName("user")
    private String user;



}
