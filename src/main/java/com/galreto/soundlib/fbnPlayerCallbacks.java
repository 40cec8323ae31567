package com.galreto.soundlib;

/**
 * Told by fbnPlayer when its sound has played to the end and the player is released.
 */
public interface fbnPlayerCallbacks {
	void OnComplete();
}
