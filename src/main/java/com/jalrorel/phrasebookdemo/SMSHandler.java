/*
 * Reports SMS as always supported and passes sending to Util.sendMessage.
 */
package com.jalrorel.phrasebookdemo;

import com.jalrorel.Util;

public class SMSHandler {
	static public boolean isSupported()  {
		return true;
	}
	static public boolean sendMessage( String to, String text ) {
		return Util.sendMessage( to, text );
	}
}
