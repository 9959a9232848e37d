/*
 * Records microphone audio into an .m4a file through a single shared MediaRecorder. startRecording
 * vibrates briefly, builds a new mono HE-AAC recorder, points it at a file from CameraManager and
 * starts it. stopRecording stops and releases that recorder. The two calls are meant to be paired,
 * one after the other.
 */
package com.synomex.service;

import android.media.MediaRecorder;
import android.util.Log;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.utils.CameraManager;
import com.synomex.utils.Utility;

import java.io.File;

public class AudioRecordingManager {

    
    private static AudioRecordingManager audioRecordingManager = null; 

    private MediaRecorder mRecorder = null;
    
    private static final String TAG = AudioRecordingManager.class.getSimpleName();
 
    
    private AudioRecordingManager() {
    }
    
    public static synchronized AudioRecordingManager getInstance() {
        if (audioRecordingManager == null) {
            audioRecordingManager = new AudioRecordingManager();
        }
        return audioRecordingManager;
    }
    
    private void initMediaRecorder() {
        // A fresh recorder is created for every recording; stopRecording releases it and nulls the
        // field.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSamplingRate(44100);
        // Source, format and encoder are set in this order because MediaRecorder needs the audio
        // source before the output format, and the format before the encoder.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        mRecorder.setAudioChannels(1);
    }

    
    public void startRecording(String fileName) {
        try {
            // A 200 ms vibration signals that recording has begun.
            Utility.vibrateDevice(App.getInstance().getApplicationContext(), 200L);
            initMediaRecorder();
            File filePath = CameraManager.getOutputMediaFile(AppConstant.MessageType.TYPE_AUDIO, ".m4a", fileName);
            // The output file must be set before prepare, and prepare must succeed before start.
            mRecorder.setOutputFile(filePath.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
            
        } catch (Exception e) {
            // Any failure in setup, prepare or start is only logged; mRecorder keeps the
            // half-configured instance.
            Log.e(TAG, "prepare() failed .");
        }
    }

    public void stopRecording() {
        try {
            // Does nothing when no recording was started or the last one was already stopped.
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            }    
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } 

}
