package com.galreto.soundlib;

/**
 * Событие окончания проигрывания: channel, player type (1 SoundPool, 2 MediaPlayer) and the file id.
 */
public interface OnStopedPlayback {
	void onStoped(int chanel, int type, long id);
}
