package com.alterio.autoupdate;

/**
 * The server's resource version, as the version file gives it.
 */
public class Downloader {

	static int _CURDOWNLOAD;
}
