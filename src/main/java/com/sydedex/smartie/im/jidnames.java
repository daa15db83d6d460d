/*
 * Pairs a jid string with a name, both set once in the constructor.
 */
package com.sydedex.smartie.im;

public class jidnames {
	String	mJid;
	String	mName;
	
	jidnames( String _jid, String _name ) {
		mJid = _jid;
		mName = _name;
	}
}
