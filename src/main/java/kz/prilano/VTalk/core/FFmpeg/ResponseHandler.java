package kz.prilano.VTalk.core.FFmpeg;

/**
 * Package-private, so outside code sees these callbacks only through the public subinterfaces.
 */
interface ResponseHandler {
    /**
     * on Start
     */
    public void onStart();

    /**
     * on Process complete
     */
    public void onFinish();
}
