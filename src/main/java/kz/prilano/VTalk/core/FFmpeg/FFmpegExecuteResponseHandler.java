/*
 * Callback contract adding message-bearing success, progress and failure hooks to
 * ResponseHandler's start and finish hooks.
 */
package kz.prilano.VTalk.core.FFmpeg;

public interface FFmpegExecuteResponseHandler extends ResponseHandler {

    public void onSuccess(String message);

    public void onProgress(String message);

    public void onFailure(String message);
}
