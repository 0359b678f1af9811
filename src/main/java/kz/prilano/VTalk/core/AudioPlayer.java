/*
 * Plays one voice message at a time through a single shared MediaPlayer; the message is the
 * ChatItem last passed to setChatItem. Callers set the item and then call pressPlay, which toggles
 * pause and start for the same file, or pauses the previous item and starts the new one. While
 * playing, a Handler reruns updatePosition every 250 ms, writing the position into the item and
 * the callback. Completion routes to stopPlay, which rewinds the item, and release tears down the
 * player and clears the singleton so the next getInstance builds a fresh one.
 */
package kz.prilano.VTalk.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.repo.CurrentStateKt;
import kz.prilano.VTalk.utils.Utils;

@Deprecated
public class AudioPlayer implements Constants {
    /**
     * Callback интерфейс для уведомления о смене статуса проигрывания aудио
     */
    public interface AudioCallback {
        void callbackStarted(long id);

        void callbackUpdate(int position, long id);

        void callbackPaused();

        void callbackStopped(long id);
    }

    // текущее аудиосообщение
    private ChatItem item;
    // предыдущее аудиосообщение
    private ChatItem olditem;
    // один экземпляр на все сообщения
    private MediaPlayer mediaPlayer;
    // обработчик каллбека прогресс бара
    private Handler handler;
    // исполнитель обратных вызовов
    private Runnable runnable;

    // экземпляр плейера
    private static AudioPlayer audioPlayer;


    // объект-контейнер, хранящий данные о текущем состоянии приложения
    private CurrentState currentState;
    // менеджер контактов
    private ContactManager contactManager;

    private String fileName;

    private final String TAG = "AudioPlayer instance";


    // каллбек для воспроизведения аудио - данные
    private AudioCallback audioCallback;
    // период обновления слушателя
    private final static int UPDATE_FREQUENCY = 250;

    private AudioPlayer(Context context) {
        // Context here is the application context from getInstance, so the long-lived singleton
        // does not hold an Activity.
        currentState = CurrentStateKt.getCurrentState(context);
        contactManager = currentState.getContactManager();


        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(player -> stopPlay());
        // Returning false lets MediaPlayer go on to call the completion listener, so an error also
        // ends in stopPlay.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> false);
        handler = new Handler();
        runnable = () -> updatePosition();
    }

    public static AudioPlayer getInstance(Context context) {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(context.getApplicationContext());
        }
        return audioPlayer;
    }

    // устанавливаем данные о текущей аудио-записи
    public void setChatItem(ChatItem chatItem) {
        this.item = chatItem;
        // olditem is filled only the first time, so pausePlay has an item to clear before any
        // switch between messages has happened.
        if (olditem == null) olditem = item;
    }

    // воспроизведение голосового сообщения
    public void pressPlay(int progress, AudioCallback audioCallback) {
        // A file different from the last one started means a switch: the previous item is paused
        // and unmarked, the new item becomes olditem, and playback starts at progress. While
        // fileName is still null, the else branch just starts playback.
        if (fileName != null &&!fileName.equals(getPath(item))) {
            pausePlay();
            olditem = item;
            this.audioCallback = audioCallback;
            startPlay(progress);
        } else {

            this.audioCallback = audioCallback;
            if (mediaPlayer.isPlaying()) {
                pausePlay();
            } else {
                startPlay(progress);
            }
        }
    }

    // Перемотка
    public void seekTo(int time) {
        // Seeks only while playing; a seek requested while paused is dropped.
        if (isPlaying()) {
            mediaPlayer.seekTo(time);
        }
    }

    // статус проигрывания аудио
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    // статус проигрывания этого аудио
    public boolean isPlaying(long id) {
        // One player serves every message, so each row checks its own id before showing a playing
        // state.
        return item != null && item.getId() == id && isPlaying();
    }

    // остановка проигрывания этого аудио
    public boolean stopIfPlayed(long id) {
        if (isPlaying(id)) {
            stopPlay();
            return true;
        } else {
            return false;
        }
    }

    // установить каллбек проигрывания аудио
    public void setAudioCallback(AudioCallback audioCallback) {
        this.audioCallback = audioCallback;
    }

    public void release() {
        // Pending position updates are removed first, so no callback fires after teardown.
        handler.removeCallbacks(runnable);
        this.audioCallback = null;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        this.olditem = null;
        this.item = null;
        // Clearing the static instance makes the next getInstance build a new player, since this
        // one is released.
        audioPlayer = null;
    }

    /**
     * обработчик задержки обратного вызова
     */
    final void updatePosition() {
        if (mediaPlayer != null) {
            // Removing before reposting keeps at most one update queued, even when updatePosition
            // is called directly while a run is already pending.
            handler.removeCallbacks(runnable);
            int position = mediaPlayer.getCurrentPosition();
            item.setAudioPos(position);
            if (audioCallback != null) audioCallback.callbackUpdate(position, item.getId());
            handler.postDelayed(runnable, UPDATE_FREQUENCY);
        }
    }

    /**
     * начало воспроизведения голосового сообщения
     */
    private void startPlay(int progress) {
        // получаем путь к файлу
        fileName = getPath(item);
        // fileName is set before the file checks, so a missing file still becomes the current file
        // for pressPlay's next comparison.
        try {
            Log.i(TAG, "playing filename " + fileName);
            File file = new File(fileName);
            if (file.exists() && file.length() > 0) {
                // скармливаем медиаплееру наш файл
                try {
                    // If the player rejects setDataSource in its current state, it is reset to
                    // idle and the call is repeated once.
                    mediaPlayer.setDataSource(fileName);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(fileName);
                }
                // подготавливаем плеер к воспроизведению
                mediaPlayer.prepare();
                // The seek runs after prepare, since the player must be prepared first; progress
                // is in milliseconds.
                mediaPlayer.seekTo(progress);
                // начинаем воспроизведение
                mediaPlayer.start();
            } else {
                Log.w(TAG, "file not found");
                return;
            }

        } catch (Exception e) {
            // Errors from prepare or start are logged and the item is not marked playing.
            e.printStackTrace();
            return;
        }
        // Reached only when prepare and start both succeeded.
        item.setAudioPlaying(true);
        if (audioCallback != null) audioCallback.callbackStarted(item.getId());
        // Включаем индикацию трансляции звука и начинаем следить за позицией
        updatePosition();

    }

    /**
     * получение пути к голосовому сообщению
     */
    private String getPath(ChatItem chatItem) {
        // A text starting with '/' is used as an absolute path; otherwise it is a file name under
        // the sender's directory from Utils.getFilePath. An empty text throws
        // StringIndexOutOfBoundsException at charAt(0).
        if (chatItem.getMessageText().charAt(0) == '/') {
            return chatItem.getMessageText();
        } else {
            return Utils.getFilePath(contactManager.getUser(chatItem.getContactFromId())) + chatItem.getMessageText();
        }
    }


    /**
     * пауза в воспроизведении аудиосообщения
     */
    private void pausePlay() {
        handler.removeCallbacks(runnable);
        mediaPlayer.pause();
        // Resetting after pause returns the player to idle, so resuming goes back through
        // startPlay and re-prepares the file from the progress the caller passes.
        mediaPlayer.reset();
        olditem.setAudioPlaying(false);
        if (audioCallback != null) {
            audioCallback.callbackPaused();
        }
    }

    /**
     * остановка аудивоспроизведения
     */
    private void stopPlay() {
        if (mediaPlayer != null) {
            // stopPlay pauses without reset, so the data source stays set. The next startPlay then
            // takes the IllegalStateException branch and resets there.
            mediaPlayer.pause();
        }
        if (handler != null) handler.removeCallbacks(runnable);
        item.setAudioPlaying(false);
        // Position goes back to 0, so the message shows as rewound after it ends or is stopped.
        item.setAudioPos(0);
        if (audioCallback != null) audioCallback.callbackStopped(item.getId());
    }

    /**
     * отметить аудиозаметку собеседника как прослушанную
     */
    private void sendViewedStatus() {
        if (item.getContactFromId() != contactManager.getConnectionUserId()) {
            currentState.getDataHelper().setMessageStatus(item.getPacketId(), item.getContactFromId(), 8);
            item.setMessageStatus(8);
        }
    }
}
