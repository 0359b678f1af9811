/*
 * Shrinks video files through an FFmpeg wrapper, kept as one shared instance created by
 * getInstance. Construction loads the FFmpeg binary. compress builds a fixed command line, starts
 * it asynchronously and returns the output path at once. compressSync wraps compress: it sets a
 * volatile in-progress flag that the handler's onFinish clears, then polls that flag every 500 ms,
 * so the caller blocks until the run ends and learns whether onSuccess fired. stop asks FFmpeg to
 * kill its running process.
 */
package kz.prilano.VTalk.core

import android.content.Context

import kz.prilano.VTalk.core.FFmpeg.FFmpeg
import kz.prilano.VTalk.core.FFmpeg.FFmpegExecuteResponseHandler
import kz.prilano.VTalk.core.FFmpeg.LoadBinaryResponseHandler
import kz.prilano.VTalk.core.FFmpeg.exceptions.FFmpegCommandAlreadyRunningException
import kz.prilano.VTalk.core.FFmpeg.exceptions.FFmpegNotSupportedException
import kz.prilano.VTalk.utils.Utils

class VideoConverter(context: Context) {

    private val TAG = "VideoConverter"
    private val ffmpeg: FFmpeg

    /**
     * The binary is loaded once per instance; an unsupported device is only printed, and
     * construction still completes.
     */
    init {
        ffmpeg = FFmpeg.getInstance(context)
        try {
            ffmpeg.loadBinary(object : LoadBinaryResponseHandler() {
                override fun onFailure() {
                    Log.w(TAG, "onFailure")
                }
            })
        } catch (e: FFmpegNotSupportedException) {
            e.printStackTrace()
        }
    }

    /**
     * Volatile so the polling loop in compressSync sees the writes made by the handler callbacks.
     */
    @Volatile
    var isVideoCompressInProgress = false
        private set

    /**
     * Returns outFile straight away, before encoding finishes; results arrive only through the
     * handler. It throws if FFmpeg already has a command running.
     */
    @Throws(FFmpegCommandAlreadyRunningException::class)
    fun compress(fileName: String, outFile: String, executeResponseHandler: FFmpegExecuteResponseHandler) : String {
        // ffmpeg turns a video with a rotation tag upright itself (autorotate) and clears the tag, so
        // no transpose filter is added. Width is fixed at 640 and height keeps the aspect ratio,
        // rounded down to an even number as yuv420p needs. For 1920x1080, 640/(16/9)=360, /2=180, *2=360.
        val cmdPart1 = "-codec:v libx264 -crf 25 -preset ultrafast -codec:a aac -strict -2 -threads 4 -vf scale=640:trunc(ow/a/2)*2"
        val cmdPart2 = " -pix_fmt yuv420p -sws_flags fast_bilinear -profile:v baseline -level 3.0 -y "
        val command = "-i $fileName $cmdPart1$cmdPart2$outFile"
        Log.i(TAG, "compress command: $command")
        ffmpeg.execute(command, executeResponseHandler)
        return outFile
    }

    fun compressSync(inFileName: String, outFileName: String): Boolean {
        Log.i(TAG, "compressVideo")
        // onSuccess writes this holder, which is read once the wait loop ends; it stays false on
        // failure or when the start is rejected.
        val result = CustomBoolean(false)
        // The flag is set before starting, so the wait loop cannot exit before onFinish clears it.
        isVideoCompressInProgress = true

        try {
            compress(inFileName, outFileName, object : FFmpegExecuteResponseHandler {
                override fun onFinish() {
                    Log.i(TAG, "compressVideo onFinish")
                    isVideoCompressInProgress = false
                }

                override fun onSuccess(message: String) {
                    Log.i(TAG, "compressVideo onSuccess $message")
                    result.value = true
                }

                override fun onProgress(message: String) {
                    Log.i(TAG, "compressVideo onProgress $message")
                }

                override fun onFailure(message: String) {
                    Log.i(TAG, "compressVideo onFailure $message")
                }

                override fun onStart() {
                    Log.i(TAG, "compressVideo onStart")
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
            // When a run is already active nothing was started, so the flag is cleared here;
            // otherwise the wait loop would never end. The result stays false.
            isVideoCompressInProgress = false
        }

        // Block until the handler reports that the run has finished
        while (isVideoCompressInProgress) {
            Utils.sleep(500)
        }
        Log.i(TAG, "compressVideo finish")

        return result.value
    }

    fun stop() {
        Log.i(TAG, "compressVideo aborted")
        ffmpeg.killProcess()
    }

    companion object {

        private var inst: VideoConverter? = null

        /**
         * Creates the instance on the first call only, and later calls ignore their context. The
         * application context is kept so that the static field holds no Activity.
         */
        fun getInstance(context: Context): VideoConverter {
            if (inst == null) {
                inst = VideoConverter(context.applicationContext)
            }
            return inst!!
        }
    }
}
