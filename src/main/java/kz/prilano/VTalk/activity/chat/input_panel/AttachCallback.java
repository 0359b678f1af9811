/*
 * Declares four attach actions: gallery, contact, photo and video.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

public interface AttachCallback {
    void attachGallery();
    void attachContact();
    void attachPhoto();
    void attachVideo();
}
