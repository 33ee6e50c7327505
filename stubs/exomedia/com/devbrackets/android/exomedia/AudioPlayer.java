// Stand-in for ExoMedia's AudioPlayer, whose version with this API is served by no registry here.
// Only the members that the app calls; android.media.MediaPlayer does the playing.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;

public class AudioPlayer {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private Uri unprepared;
    private OnErrorListener onErrorListener;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * The source is opened by start(), so that its errors reach the error listener.
     */
    public void setDataSource(Uri uri) {
        unprepared = uri;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
        mediaPlayer.setOnErrorListener((player, what, extra) ->
                listener.onError(new Exception("MediaPlayer error " + what + ", " + extra)));
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(player -> listener.onCompletion());
    }

    public void start() {
        try {
            if (unprepared != null) {
                mediaPlayer.setDataSource(context, unprepared);
                mediaPlayer.prepare();
                unprepared = null;
            }
            mediaPlayer.start();
        } catch (Exception e) {
            if (onErrorListener != null) {
                onErrorListener.onError(e);
            }
        }
    }

    public void release() {
        mediaPlayer.release();
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    public void seekTo(long milliseconds) {
        mediaPlayer.seekTo((int) milliseconds);
    }
}
