package kz.prilano.VTalk.core.RSS;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One selected feed in the news request's rss_list.
 */
public class RssList {
    @Expose
    @SerializedName("id")
    private String id;

    public RssList(String id) {
        this.id = id;
    }
}
