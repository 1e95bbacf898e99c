package com.alterio.common.inface;

/**
 * An SDK that wants to know when the role has entered the game.
 */
public interface SDKEnterGameInterface {

	void enterGame();
}
