/*
 * Single callback that asks an implementer to reload its list, passing the isRefresh and
 * showProgress flags as given.
 */
package kz.prilano.VTalk.core;

public interface ListRefreshableChange {
    public void refreshData(boolean isRefresh, boolean showProgress);
}
