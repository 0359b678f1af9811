/*
 * loadBinary only checks whether the binary can be found. execute builds the argument list, starts
 * the process and hands its output to a new reader thread. That thread reports each line and then
 * the exit result through mainHandler. The volatile process field is set when a process starts and
 * cleared by the reader thread. It lets execute refuse a second command and gives killProcess its
 * target.
 */
package kz.prilano.VTalk.core.FFmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.prilano.VTalk.core.FFmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import kz.prilano.VTalk.core.FFmpeg.exceptions.FFmpegNotSupportedException;
import kz.prilano.VTalk.core.Log;

/**
 * Runs the ffmpeg executable found on the PATH, one command at a time, in a background thread.
 * Every output line is reported as progress; start, success or failure (with the whole output)
 * and finish are reported on the main thread.
 */
public class FFmpeg {
    private static final String TAG = "FFmpeg";
    private static final String BINARY = "ffmpeg";
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Process process;

    private FFmpeg() {
    }

    /**
     * The context is not used; every call returns the same single instance.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null)
            instance = new FFmpeg();
        return instance;
    }

    /**
     * Nothing is installed: the binary must already be on the PATH, otherwise onFailure is called.
     */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        // These callbacks run synchronously on the calling thread, unlike those of execute.
        if (findOnPath() != null)
            handler.onSuccess();
        else
            handler.onFailure();
        handler.onFinish();
    }

    private static File findOnPath() {
        String path = System.getenv("PATH");
        if (path != null)
            for (String dir : path.split(File.pathSeparator)) {
                File file = new File(dir, BINARY);
                // The first directory on the PATH that holds an executable named ffmpeg is the one
                // found.
                if (file.canExecute())
                    return file;
            }
        return null;
    }

    /**
     * cmd holds the arguments after "ffmpeg", separated by spaces.
     */
    public void execute(String cmd, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (process != null)
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, only one command at a time is allowed");

        List<String> command = new ArrayList<>();
        command.add(BINARY);
        // Arguments are split on runs of whitespace with no quoting. For example, " -i a.mp4
        // out.gif " becomes ffmpeg, -i, a.mp4, out.gif.
        command.addAll(Arrays.asList(cmd.trim().split("\\s+")));
        mainHandler.post(handler::onStart);
        final Process started;
        try {
            // Merging stderr, where ffmpeg writes its log, into stdout lets one reader see all
            // output in order.
            started = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.e(TAG, "execute: " + e);
            // A failed start still ends with onFinish after onFailure.
            mainHandler.post(() -> {
                handler.onFailure(e.toString());
                handler.onFinish();
            });
            return;
        }
        // The field is set only after a successful start, so a failed start leaves the runner free
        // for the next command.
        process = started;

        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                String line;
                // The output is read to its end before waitFor, so the process cannot stall on a
                // full output pipe.
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progress = line;
                    mainHandler.post(() -> handler.onProgress(progress));
                }
                // Only exit code 0 counts as success; a destroyed process exits with another code
                // and reports failure.
                success = started.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                output.append(e);
            }
            // The field is cleared before the final callbacks are posted, so onSuccess or
            // onFailure may already start the next command.
            process = null;
            final boolean result = success;
            final String message = output.toString();
            mainHandler.post(() -> {
                if (result)
                    handler.onSuccess(message);
                else
                    handler.onFailure(message);
                handler.onFinish();
            });
        }, TAG).start();
    }

    /**
     * Stops the running command, which then reports failure and finish.
     */
    public void killProcess() {
        // The field is copied into a local because the reader thread may clear it between the
        // check and the call.
        Process running = process;
        if (running != null)
            running.destroy();
    }
}
