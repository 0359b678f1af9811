/*
 * Checked exception that only forwards its message to Exception's constructor.
 */
package kz.prilano.VTalk.core.FFmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String msg) {
        super(msg);
    }
}
