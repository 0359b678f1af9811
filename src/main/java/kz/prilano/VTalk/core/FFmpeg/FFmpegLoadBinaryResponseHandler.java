/*
 * Callback contract adding argument-free success and failure hooks to ResponseHandler's start and
 * finish.
 */
package kz.prilano.VTalk.core.FFmpeg;

public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {

    public void onFailure();

    public void onSuccess();
}
