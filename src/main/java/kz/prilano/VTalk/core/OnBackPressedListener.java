/*
 * Single-method callback for back presses, returning a boolean result.
 */
package kz.prilano.VTalk.core;

public interface OnBackPressedListener {
     boolean onBackPressed();
}
