package com.galreto.soundlib;

/**
 * The steps of a fbnPlayer; ChannelsJNI.getState turns them into the codes the engine reads.
 */
public enum FbnPlayerState {
	EMPTY, INIT, PLAY, PAUSE, STOP, ERROR
}
