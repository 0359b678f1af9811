/*
 * Callback pair for a tab being shown or hidden.
 */
package kz.prilano.VTalk.core;

public interface OnTabShowListener {
    void onTabShow();

    void onTabHide();
}
