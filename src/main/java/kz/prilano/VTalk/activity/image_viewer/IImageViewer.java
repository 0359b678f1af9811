/*
 * Callback through which viewer pages report taps to their host.
 */
package kz.prilano.VTalk.activity.image_viewer;

public interface IImageViewer {
    void imageClick();
}
