package kz.prilano.VTalk.core;

import android.media.MediaRecorder;

/**
 * Wraps one MediaRecorder to capture microphone audio to a file as AAC in MPEG-4. start configures
 * the recorder and begins recording, stop ends it and returns the file path, and release frees the
 * recorder.
 */
public class VoiceRecorder {
    private MediaRecorder mediaRecorder;
    private boolean recording;
    private String fileName;

    public boolean start(String fileName) {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }

        boolean succ = true;
        try {
            // MediaRecorder needs the source, then the output format, then the file and encoder
            // settings before prepare; any other order makes these calls throw.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(fileName);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(131072);
            mediaRecorder.setAudioSamplingRate(44100);

            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            succ = false;
            // Reset returns the recorder to idle so a later start can configure it again.
            try {
                mediaRecorder.reset();
            } catch (Exception e1) {
            }
        }
        recording = succ;
        if (succ) {
            this.fileName = fileName;
        }
        return succ;
    }

    public String stop() {
        // Null replaces the path if stop or reset throws, for example when stop comes right after
        // start and no valid audio was captured.
        String ret = fileName;
        recording = false;
        try {
            mediaRecorder.stop();
        } catch (Exception ex) {
            ret = null;
            ex.printStackTrace();
        }

        try {
            mediaRecorder.reset();
        } catch (Exception ex) {
            ret = null;
            ex.printStackTrace();
        }

        return ret;
    }

    public void release() {
        recording = false;
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
    }

    public boolean isRecording() {
        return recording;
    }
}
