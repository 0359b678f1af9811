/*
 * Checked exception that only forwards its message to Exception's constructor.
 */
package kz.prilano.VTalk.core.FFmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
