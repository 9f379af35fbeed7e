package com.belbelio.imagereaders;

import java.io.IOException;

/**
 * Exception thrown when a file is not of the anticipated format.
 */
public class UnrecognisedFileFormatException extends IOException {

	/**
	 * Being an IOException, it is caught by any handler written for IOException.
	 */
	public UnrecognisedFileFormatException(String string) {
		super(string);
	}
	
}
