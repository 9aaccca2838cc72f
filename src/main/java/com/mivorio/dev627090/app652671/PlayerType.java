/*
 * Holds one constant, STREAM, so the player-type setting has a single value.
 */
package com.mivorio.dev627090.app652671;

/** How the screens have the service play their tracks (the player-type setting). */
public enum PlayerType {
	STREAM
}
