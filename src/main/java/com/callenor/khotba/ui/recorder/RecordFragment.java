/*
 * Records microphone audio to an m4a file on external storage, plays it back and uploads it as a
 * multipart request, all from one fragment. onCreateView requests permissions on Android M and
 * later, binds views and registers listeners, and onClick then drives recording, playback or
 * upload depending on which button was tapped. Recording and playback share the chronometer, the
 * audioFile field and one pattern of enabling and disabling buttons. audioFile is set only by
 * startRecording, so playing, sending and storing need a recording first. A handler loop refreshes
 * the seek bar every 100 ms until stopPlayback clears it, and onPause stops any active recording
 * or playback.
 */
package com.callenor.khotba.ui.recorder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.callenor.khotba.CustomApp;
import com.callenor.khotba.R;
import com.callenor.khotba.api.ApiClient;
import com.callenor.khotba.api.ApiService;
import com.callenor.khotba.data.AudioRepository;
import com.callenor.khotba.model.ResponseSendAudio;
import com.callenor.khotba.utils.GifView;
import com.callenor.khotba.utils.LoadingDialog;
import com.callenor.khotba.utils.PreferenceUtils;
import com.callenor.khotba.utils.RecordingState;
import com.callenor.khotba.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecordFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final String LOG_TAG = "HomeFragment";
    private MediaRecorder recorder;

    private Handler handler;
    private Runnable progressUpdater;
    private View rootView;
    private ImageView recordButton, playButton, sendButton;
    private Chronometer recordingChronometer;
    private GifView recordingGif;
    private TextView audioTimerText;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * this fragment's permission result.
     */
    private int permissionRequestCode = 123;
    /**
     * isRecording selects the start or stop branch for the record button, and isPlaying does the
     * same for the play button.
     */
    private boolean isRecording = false, isPlaying = false;
    /**
     * The most recent recording; null until the first startRecording, then replaced by a new file
     * on each recording.
     */
    private File audioFile;
    private SimpleDateFormat dateFormat;
    private SeekBar playbackSeekBar;
    /**
     * Chronometer text captured in stopRecording; it is sent as the duration field on upload and
     * stored with the path in the repository.
     */
    private String recordedTime = "";
    private ProgressBar progressBar;
    private AudioRepository audioRepository;
    private LoadingDialog progressDialog;
    /**
     * Non-null only between startPlayback and stopPlayback, which is what onStopTrackingTouch and
     * onPause test for.
     */
    private AudioPlayer player;

    /**
     * The runnable reads views and the player that are assigned later, so it may only be posted
     * once startPlayback has created the player.
     */
    public RecordFragment() {
        // Refreshes the playback time and seek bar every 100 ms while playing
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                audioTimerText.setText(Utils.millisToTimer(player.getCurrentPosition()));
                // The seek bar's maximum is set to 100 in startPlayback, so the position is shown
                // on that scale.
                playbackSeekBar.setProgress(Utils.getProgressPercentage(player.getCurrentPosition(), player.getDuration()));
                // Reposting itself keeps the loop alive until stopPlayback or onStartTrackingTouch
                // removes it from the handler.
                handler.postDelayed(this, 100);
            }
        };
    }

    /**
     * Requires rootView to be inflated already, so onCreateView calls this only after inflating
     * the layout.
     */
    private void initViews() {
        recordingChronometer = rootView.findViewById(R.id.chronometerTimer);
        // setTextLocale exists only from API 17; a US locale keeps the timer in Western digits
        // whatever the device language is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            recordingChronometer.setTextLocale(Locale.US);
        }
        recordingChronometer.setBase(SystemClock.elapsedRealtime());
        playbackSeekBar = rootView.findViewById(R.id.sb_player);
        audioTimerText = rootView.findViewById(R.id.txtAudioTimer);
        progressBar = rootView.findViewById(R.id.progressBar);
        recordingGif = rootView.findViewById(R.id.imgGif);
        // The animation should run only while recording: onClick plays it and stopRecording pauses
        // it.
        if (recordingGif.isPlaying()) {
            recordingGif.pause();
        }

        recordButton = rootView.findViewById(R.id.iv_record_start_stop);
        playButton = rootView.findViewById(R.id.iv_play_start_stop);
        sendButton = rootView.findViewById(R.id.iv_send);

        // Play and send stay disabled until stopRecording produces a file and re-enables them.
        setViewEnabled(playButton, false);
        setViewEnabled(sendButton, false);

        // The header holds two lines: the Gregorian date in a US locale, then the date string
        // returned by CustomApp.getSecondaryDate.
        String date = new SimpleDateFormat("yyyy MMMM dd", Locale.US).format(new Date()) + "\n" + CustomApp.getSecondaryDate(getActivity());
        ((TextView) rootView.findViewById(R.id.txtCurrentDate)).setText(date);
        // Used by sendAudio to timestamp the upload.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    private void setClickListeners() {
        recordButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        playbackSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap, so OK is the only way to close
     * it.
     */
    private void showNetworkError() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setMessage(getActivity().getString(R.string.error_something_went_wrong_net))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * A fresh AudioPlayer is built on every call, because stopPlayback releases the previous one
     * and clears the field.
     */
    private void startPlayback() {
        Log.i(LOG_TAG, "Audio playing start - " + audioFile.getAbsolutePath());
        setPlaybackVisibility(true);

        try {
            playButton.setImageResource(R.drawable.selector_btn_pause);
            // Only the play button stays usable, as a pause button, so no recording or upload can
            // start during playback.
            setViewEnabled(recordButton, false);
            setViewEnabled(playButton, true);
            setViewEnabled(sendButton, false);

            player = new AudioPlayer(getActivity());
            player.setDataSource(Uri.parse(audioFile.getAbsolutePath()));
            // A playback error re-enables all three buttons so the user is not left with the
            // controls locked.
            player.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(Exception e) {
                    setViewEnabled(recordButton, true);
                    setViewEnabled(playButton, true);
                    setViewEnabled(sendButton, true);
                    return false;
                }
            });
            // Reaching the end of the file goes through stopPlayback, which restores the buttons
            // and stops the progress loop.
            player.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion() {
                    stopPlayback();
                }
            });
            player.start();

            isPlaying = true;
            recordingChronometer.setBase(SystemClock.elapsedRealtime());
            recordingChronometer.start();
            playbackSeekBar.setProgress(0);
            playbackSeekBar.setMax(100);
            // The first progress refresh runs 100 ms after start and then reposts itself.
            handler.postDelayed(progressUpdater, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is cleared after the try block, so the field is null afterwards even if a step
     * inside throws.
     */
    private void stopPlayback() {
        setPlaybackVisibility(false);
        Log.i(LOG_TAG, "Audio playing stop - " + audioFile.getAbsolutePath());
        try {
            recordingChronometer.stop();
            isPlaying = false;
            player.release();
            // Passing null removes every pending callback on the handler, including
            // progressUpdater.
            handler.removeCallbacksAndMessages(null);
            playButton.setImageResource(R.drawable.selector_btn_play);
            setViewEnabled(recordButton, true);
            setViewEnabled(playButton, true);
            setViewEnabled(sendButton, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        player = null;
    }

    /**
     * Creates the Khotba/Audios folder under the external storage root if it is missing, and names
     * the file recording_ followed by the current epoch milliseconds, so each recording gets a new
     * name.
     */
    private File createAudioFile() {
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Khotba/Audios");
        if (!root.exists()) {
            root.mkdirs();
        }
        return new File(Environment.getExternalStorageDirectory(), "/Khotba/Audios/recording_" + System.currentTimeMillis() + ".m4a");
    }

    /**
     * Only closes the loading dialog if the file no longer exists. Start and end date are both the
     * moment of sending.
     */
    private void sendAudio() {
        // The request carries the stored user token, recordedTime, the same send timestamp twice,
        // an empty string and the file as a part named "file".
        if (audioFile.exists()) {
            ApiService apiService = ApiClient.createService(ApiService.class);

            RequestBody requestFile = RequestBody.create(MediaType.parse("audio/*"), audioFile);

            MultipartBody.Part body = MultipartBody.Part.createFormData("file", audioFile.getName(), requestFile);
            String date = dateFormat.format(new Date());
            Call<ResponseSendAudio> call = apiService.uploadAudio(PreferenceUtils.getString(getActivity(), PreferenceUtils.KEY_USER_TOKEN), recordedTime, date, date, "", body);
            call.enqueue(new Callback<ResponseSendAudio>() {
                @Override
                public void onResponse(Call<ResponseSendAudio> call, Response<ResponseSendAudio> response) {
                    // The loading dialog is closed on every response, successful or not.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful() && response.body() != null) {
                        Log.i(LOG_TAG, "Response - " + response.body().getData());
                        Toast.makeText(getActivity(), getString(R.string.send_successful), Toast.LENGTH_SHORT).show();
                        // After a successful upload, play and send stay disabled until the next
                        // recording finishes and stopRecording re-enables them.
                        setViewEnabled(playButton, false);
                        setViewEnabled(sendButton, false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseSendAudio> call, Throwable t) {
                    t.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });

        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The chronometer and the playback widgets are never shown together: true shows the playback
     * time and seek bar and hides the chronometer, false does the reverse.
     */
    private void setPlaybackVisibility(boolean shouldShow) {
        audioTimerText.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        playbackSeekBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        recordingChronometer.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Clickability is changed together with the enabled state, so a disabled button neither looks
     * active nor takes taps.
     */
    private void setViewEnabled(View view, boolean enable) {
        view.setEnabled(enable);
        view.setClickable(enable);
    }

    /**
     * MediaRecorder needs the source, then the output format, then the encoder and output file set
     * before prepare; the result is HE-AAC in an MPEG-4 container at 16000 bps and 44100 Hz.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        recorder.setAudioEncodingBitRate(16000);
        recorder.setAudioSamplingRate(44100);

        audioFile = createAudioFile();
        recorder.setOutputFile(audioFile.getAbsolutePath());

        try {
            recorder.prepare();
            recorder.start();
            recordingChronometer.setBase(SystemClock.elapsedRealtime());
            recordingChronometer.start();
            Log.d("Voice Recorder", "started recording to " + audioFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e("Voice Recorder", "prepare() failed " + e.getMessage());
            // When prepare fails, stopRecording resets the UI and flags and releases the recorder,
            // and its own guarded stop call absorbs the exception from a recorder that never
            // started.
            stopRecording();
        }
    }

    /**
     * Undoes startRecording and the record branch of onClick: it restores the record icon,
     * re-enables all buttons and clears both the local and the shared RecordingState flag.
     */
    private void stopRecording() {
        setPlaybackVisibility(false);

        if (recordingGif != null && recordingGif.isPlaying()) {
            recordingGif.pause();
        }
        recordButton.setImageResource(R.drawable.selector_btn_record);
        setViewEnabled(recordButton, true);
        setViewEnabled(playButton, true);
        setViewEnabled(sendButton, true);
        isRecording = false;
        RecordingState.isRecording = false;
        // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured, for
        // example when it is stopped right after starting or was never started.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e("Voice Recorder", "stop() failed " + e.getMessage());
        }
        recorder.release();
        // Clearing the field lets onPause's null check skip a second release.
        recorder = null;

        // The elapsed time must be read before the base is reset on the next line; otherwise the
        // captured text would be zero instead of, say, 01:23.
        recordedTime = recordingChronometer.getText().toString();
        recordingChronometer.setBase(SystemClock.elapsedRealtime());
        recordingChronometer.stop();

    }

    /**
     * If any one of the three permissions is missing, all three are requested together and the
     * answer arrives in onRequestPermissionsResult.
     */
    public void checkAudioPermissions() {
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == recordButton) {
            if (!isRecording) {

                try {
                    // Failures to set the noise suppression parameter are only logged, so
                    // recording still starts.
                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setParameters("noise_suppression=auto");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                setPlaybackVisibility(false);
                if (recordingGif != null) {
                    recordingGif.play();
                }
                recordButton.setImageResource(R.mipmap.ic_mute_record);
                setViewEnabled(playButton, false);
                setViewEnabled(sendButton, false);
                // The flags are set before startRecording because its failure path calls
                // stopRecording, which clears them again; the check below then skips restarting
                // the chronometer.
                isRecording = true;
                RecordingState.isRecording = true;
                startRecording();
                if (isRecording && view.getId() == R.id.iv_record_start_stop) {
                    recordingChronometer.setBase(SystemClock.elapsedRealtime());
                    recordingChronometer.start();
                }
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_something_went_wrong_net), Toast.LENGTH_SHORT).show();
                stopRecording();
                // Saves the path and the duration captured by stopRecording through the repository
                // once recording has ended.
                audioRepository.insertRecording(audioFile.getAbsolutePath(), recordedTime);
            }
        } else if (view == playButton) {
            // audioFile is null only before the first recording, which is the case the toast
            // covers.
            if (audioFile != null) {
                if (isPlaying) {
                    stopPlayback();
                } else {
                    startPlayback();
                }
            } else {
                Toast.makeText(getActivity(), "Record something", Toast.LENGTH_SHORT).show();
            }
        } else if (view == sendButton) {
            if (audioFile != null) {
                if (Utils.isNetworkAvailable(getActivity())) {
                    // The loading dialog is closed by sendAudio itself or by its network
                    // callbacks.
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    sendAudio();
                } else {
                    showNetworkError();
                }
            } else {
                Toast.makeText(getActivity(), "Record something", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The repository, handler and loading dialog are created before initViews and any click can
     * need them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        audioRepository = new AudioRepository(getActivity());
        handler = new Handler();
        progressDialog = new LoadingDialog(getActivity());

        // Runtime permission requests apply only from Android M, so earlier versions skip the
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAudioPermissions();
        }
        initViews();
        setClickListeners();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopRecording releases the recorder and clears the field, so an active recording is
        // finished and its resources freed when the fragment leaves the foreground.
        if (isRecording) {
            isRecording = false;
            RecordingState.isRecording = false;
            stopRecording();
        }
        if (recorder != null) {
            recorder.release();
        }
        // Stopping playback here also removes the handler loop, so neither the loop nor the player
        // outlives the visible fragment.
        if (player != null) {
            stopPlayback();
        }
    }

    /**
     * Left empty: moving the thumb does not seek; the position is applied only when the drag ends
     * in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // The request is treated as granted only when exactly three results come back and each
            // one is granted; anything else shows the toast and nothing more.
            if (grantResults.length != 3 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED ||
                    grantResults[1] != PackageManager.PERMISSION_GRANTED ||
                    grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "You must give permissions to use this app. App is exiting.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the base makes the chronometer read zero when the fragment comes back.
        recordingChronometer.setBase(SystemClock.elapsedRealtime());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing the refresh loop stops progressUpdater from moving the thumb while the user
        // drags it.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Returns early when nothing is playing, so dragging the seek bar then changes only the
        // bar.
        if (player == null)
            return;
        handler.removeCallbacks(progressUpdater);
        // The seek bar value on its 0 to 100 scale is turned into a position within the track's
        // duration by Utils.progressToTimer before seeking, and the refresh loop then restarts.
        player.seekTo(Utils.progressToTimer(seekBar.getProgress(), (int) player.getDuration()));
        handler.postDelayed(progressUpdater, 100);
    }

}
