/*
 * Hold-to-record voice message pad. Pressing the mic posts message 1 to handlerTouch, which starts
 * VoiceRecorder on a timestamped .wav path, vibrates, and begins a message 2 loop that redraws the
 * timer each second while recording. Dragging off the mic switches the view to a cancel look.
 * Releasing stops the recorder and either sends the file as a ChatItem of type 4 or deletes it.
 * The recorder is created in onAttach and released in onDetach.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.VoiceRecorder;
import kz.prilano.VTalk.utils.Utils;

public class AudioFragment extends InputBaseFragment implements Constants {
    public final static String TAG = "AudioFragment";

    /**
     * Display states passed to setRecordView; any other value leaves the views unchanged.
     */
    private final static int RECORD_STATUS_NONE = 1;
    private final static int RECORD_STATUS_START = 2;
    private final static int RECORD_STATUS_DELETE = 3;

    private VoiceRecorder voiceRecorder;
    private TextView topText;
    private TextView bottomText;
    private View mainAudio;
    private View mic;
    private ImageView micIcon;

    /**
     * Assigned in onCreateView after the touch listener is installed; touches arrive only once the
     * returned view is displayed, and by then it is set. The no-argument constructor ties it to
     * the looper of the creating thread.
     */
    private Handler handlerTouch;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        voiceRecorder = new VoiceRecorder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio, null);

        mic = view.findViewById(R.id.mic);

        mic.setOnTouchListener(new View.OnTouchListener() {
            // Press time, read on release to measure how long the mic was held.
            long timeDown;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    timeDown = Utils.getUnixTime();
                    handlerTouch.sendEmptyMessage(1);

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Only while recording: a finger outside the mic bounds shows the cancel look,
                    // and moving back inside restores the recording look.
                    if (voiceRecorder.isRecording()) {
                        if (Utils.isPointInsideView(event.getRawX(), event.getRawY(), mic)) {
                            setRecordView(RECORD_STATUS_START);

                        } else {
                            setRecordView(RECORD_STATUS_DELETE);
                        }
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    long timeDelta = Utils.getUnixTime() - timeDown;

                    // If the recorder never started, a release does nothing at all.
                    if (voiceRecorder.isRecording()) {
                        String fileName = voiceRecorder.stop();

                        // The view returns to idle before the file's fate is decided, so it resets
                        // whether the recording is sent or deleted.
                        setRecordView(RECORD_STATUS_NONE);

                        // Release time minus press time is compared with 1200. Pressing at 10000
                        // and releasing at 11500 gives 1500, which is long enough to send.
                        // Releasing at 10900 gives 900, so the file is deleted and a toast says it
                        // was too short.
                        int THRESHOLD = 1200;
                        if (fileName != null && new File(fileName).exists()) {
                            // A long enough recording released over the mic is sent. Anything else
                            // is deleted.
                            if (timeDelta > THRESHOLD && event.getAction() == MotionEvent.ACTION_UP
                                    && Utils.isPointInsideView(event.getRawX(), event.getRawY(), mic)) {
                                Utils.sendAnalytics(TAG, "Чат", "Отправка аудиозаписи", "Audio_Record_Send");
                                send(new ChatItem(fileName, 4));
                            } else {
                                new File(fileName).delete();
                            }
                        }

                        if(timeDelta < THRESHOLD) {
                            Utils.sendAnalytics(TAG, "Чат", "Аудио слишком короткое", "Audio_Record_Fail_Short");

                            Toast.makeText(getContext(), R.string.toast_audio_short, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                return true;
            }
        });

        handlerTouch = new Handler() {
            long startTime;

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // The name is the current time appended to the path from Utils.getFilePath, so
                    // each press gets a new file.
                    String fileName = Utils.getFilePath() + Utils.getUnixTime() + ".wav";
                    voiceRecorder.start(fileName);
                    Utils.vibrate(mic.getContext());

                    // Only a recorder that actually started switches the view and begins the timer
                    // loop.
                    if (voiceRecorder.isRecording()) {
                        setRecordView(RECORD_STATUS_START);
                        startTime = Utils.getUnixTime();

                        handlerTouch.sendEmptyMessage(2);
                    }

                } else if (msg.what == 2) {
                    if (voiceRecorder.isRecording()) {
                        // The cast applies before the division, so the elapsed value is
                        // integer-divided by 1000: 3750 shows as 3.
                        int recordTimeSec = (int) (Utils.getUnixTime() - startTime) / 1000;
                        topText.setText(Utils.formatSeconds(recordTimeSec));
                        // Re-posts itself every second, and the loop ends on the first tick after
                        // recording stops.
                        handlerTouch.sendEmptyMessageDelayed(2, 1000);
                    }
                }
            }
        };

        topText = (TextView) view.findViewById(R.id.topText);
        bottomText = (TextView) view.findViewById(R.id.bottomText);
        mainAudio = view.findViewById(R.id.mainAudio);
        micIcon = (ImageView) view.findViewById(R.id.micIcon);

        return view;
    }

    /**
     * Applies one of the three looks. START keeps topText's text, which the timer owns, and only
     * recolors it; NONE resets that text to the prompt.
     */
    private void setRecordView(int recordStatus) {
        switch (recordStatus) {
            case RECORD_STATUS_NONE:
                topText.setText(getString(R.string.press_to_record));
                bottomText.setText(getString(R.string.move_to_cancel_audio));
                topText.setTextColor(getResources().getColor(R.color.text_secondary_black));
                bottomText.setTextColor(getResources().getColor(R.color.text_secondary_black));
                mainAudio.setBackgroundColor(getResources().getColor(R.color.white));
                mic.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
                micIcon.setImageDrawable(getResources().getDrawable(R.drawable.mic_big));
                break;
            case RECORD_STATUS_START:
                bottomText.setText(getString(R.string.move_to_cancel_audio));
                topText.setTextColor(getResources().getColor(R.color.red));
                bottomText.setTextColor(getResources().getColor(R.color.text_secondary_black));
                mainAudio.setBackgroundColor(getResources().getColor(R.color.white));
                mic.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
                micIcon.setImageDrawable(getResources().getDrawable(R.drawable.mic_big));
                break;
            case RECORD_STATUS_DELETE:
                bottomText.setText(getString(R.string.release_and_cancel));
                topText.setTextColor(getResources().getColor(R.color.white));
                bottomText.setTextColor(getResources().getColor(R.color.white));
                mainAudio.setBackgroundColor(getResources().getColor(R.color.red));
                mic.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_white));
                micIcon.setImageDrawable(getResources().getDrawable(R.drawable.mic_big_red));
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (voiceRecorder != null) {
            // Frees the recorder created in onAttach.
            voiceRecorder.release();
        }
    }
}
