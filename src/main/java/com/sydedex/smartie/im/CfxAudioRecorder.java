package com.sydedex.smartie.im;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice clip at a time from the microphone (3GPP / AMR-NB, playable by MediaPlayer).
 * SetRecPath turns a bare name into the file path kept in path; start and stop record to it.
 * path starts as "" (nothing recorded yet) and keeps the last clip's absolute path, which ends in
 * a three-letter extension because the upload takes the file type from it.
 */
public class CfxAudioRecorder {
	static final String REC_DIR = "smarttalk";
	static final String REC_EXT = ".3gp";

	public String path = "";
	MediaRecorder mRecorder = null;

	public void SetRecPath(String _name) {
		File dir = new File(Environment.getExternalStorageDirectory(), REC_DIR);
		if (!dir.exists()) dir.mkdirs();
		path = new File(dir, _name + REC_EXT).getAbsolutePath();
	}

	public void start() throws IOException {
		stop();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(path);
			mRecorder.prepare();
			mRecorder.start();
		}
		catch (IOException e) {
			release();
			throw e;
		}
		catch (RuntimeException e) {
			release();
			throw e;
		}
	}

	public void stop() {
		if (mRecorder == null) return;
		try {
			mRecorder.stop();
		}
		catch (RuntimeException e) {}
		release();
	}

	void release() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}
}
