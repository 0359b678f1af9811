package kz.prilano.VTalk.core.RSS;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the news request: result is "success" or an error; data holds one page of articles,
 * or an error code and message.
 */
public class NewsResponse {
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
        @SerializedName("news")
        private List<NewsArticle> news;
        @Expose
        @SerializedName("code")
        private String code;
        @Expose
        @SerializedName("message")
        private String message;

        public List<NewsArticle> getNews() {
            return news;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
