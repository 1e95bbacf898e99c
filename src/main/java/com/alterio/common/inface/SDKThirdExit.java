package com.alterio.common.inface;

/**
 * An SDK with an exit screen of its own.
 */
public interface SDKThirdExit {

	boolean hasThirdExit();
}
