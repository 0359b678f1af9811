package kz.prilano.VTalk.core.RSS;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the feed list request: result is "success" or an error, data holds the feeds or the
 * error message.
 */
public class RssResponse {
    @Expose
    @SerializedName("result")
    private String result;
    @Expose
    @SerializedName("data")
    private Data data;

    public String getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @Expose
        @SerializedName("resources")
        private List<RssItem> resources;
        @Expose
        @SerializedName("message")
        private String message;

        public List<RssItem> getResources() {
            return resources;
        }

        public String getMessage() {
            return message;
        }
    }
}
