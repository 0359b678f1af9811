/*
 * Gson-mapped body for an RSS list exchange: the JSON keys rss_list, limit, offset and last_sync
 * map to private fields, each with a plain getter and setter. Every field carries @Expose, so a
 * Gson that excludes fields without that annotation still handles all four.
 */
package kz.prilano.VTalk.core.RSS;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RssListJsonBody {
    @Expose
    @SerializedName("rss_list")
    private List<RssList> rssList = new ArrayList<>();
    @Expose
    @SerializedName("limit")
    private int limit;
    @Expose
    @SerializedName("offset")
    private int offset;

    @Expose
    @SerializedName("last_sync")
    private String last_sync;

    /**
     * Sets only the paging values; last_sync stays null until setLast_sync is called.
     */
    public RssListJsonBody(int _limit, int _offset) {
        limit = _limit;
        offset = _offset;
    }

    public List<RssList> getRssList() {
        return rssList;
    }

    public void setRssList(List<RssList> _rssList) {
        rssList = _rssList;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int _limit) {
        limit = _limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int _offset) {
        offset = _offset;
    }

    public String getLast_sync() {
        return last_sync;
    }

    public void setLast_sync(String _last_sync) {
        last_sync = _last_sync;
    }
}
