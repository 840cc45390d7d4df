package com.galdetro.mobileit.unifile.webdavprovider.helpers;

/**
 * Authentication schemes a WebDAV server may offer, weakest first: the ordinal is the priority
 * the provider compares, and the name is what it stores as "AuthType" and looks for in a
 * WWW-Authenticate header.
 */
public enum AuthType {
	Basic,
	Digest,
	Ntlm
}
