/*
 * Callback asking the listener to refresh the counter of one Tabs value.
 */
package kz.prilano.VTalk.core;

import kz.prilano.VTalk.Tabs;

public interface RefreshCounterListener {
    void refreshCounter(Tabs tab);
}
