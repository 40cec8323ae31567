package com.galreto.soundlib;

/**
 * Событие старта проигрывания: channel, duration, player type (1 SoundPool, 2 MediaPlayer) and the
 * file id.
 */
public interface OnStartedPlayback {
	void onStarted(int chanel, int duration, int type, long id);
}
