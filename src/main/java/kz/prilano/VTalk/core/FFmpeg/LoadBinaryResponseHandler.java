/*
 * Gives the four FFmpeg binary-load callbacks empty bodies, so a caller overrides only the
 * outcomes it handles.
 */
package kz.prilano.VTalk.core.FFmpeg;

public class LoadBinaryResponseHandler implements FFmpegLoadBinaryResponseHandler {
    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}
