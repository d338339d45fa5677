package com.mivenex.speech;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;

/**
 * Push-to-talk over the phone's own speech recognizer. The best result of a recognition goes to
 * gsRuntime "voice.text", the registered pages are told to refresh, and the action the config
 * names in "application.voice.action" runs (its fields can take runtime.voice.text).
 */
public class SpeechRecognizer {
	private static android.speech.SpeechRecognizer _rec;

	private static final RecognitionListener _listener = new RecognitionListener() {
		@Override
		public void onResults(Bundle results) {
			ArrayList<String> texts = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
			if (texts == null || texts.isEmpty()) return;
			UtilsApp.gsRuntime().set("voice.text", texts.get(0));
			UtilsField.sendUpdate(0, null);
			String action = UtilsApp.gsAppCfg().get("application.voice.action");
			if (!action.isEmpty())
				CmdHelper.ctrlAction(action, -1, "");
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onError(int error) {
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};

	public static void init() {
		if (_rec != null) return;
		_rec = android.speech.SpeechRecognizer.createSpeechRecognizer(MyApplication.getInstance());
		_rec.setRecognitionListener(_listener);
	}

	public static void begin() {
		init();
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		_rec.startListening(intent);
	}

	public static void finish() {
		if (_rec != null) _rec.stopListening();
	}

	public static void cancel() {
		if (_rec != null) _rec.cancel();
	}

	public static void destory() {
		if (_rec == null) return;
		_rec.destroy();
		_rec = null;
	}

	/** The engine: the phone's recognizer ends a recognition by itself at the end of speech. */
	public static String getMode() {
		return "android";
	}
}
