/*
 * Two categories a sound can belong to: background or effect.
 */
package com.galreto.soundlib;

public enum SoundType {
	BACKGROUND, EFFECT
}
