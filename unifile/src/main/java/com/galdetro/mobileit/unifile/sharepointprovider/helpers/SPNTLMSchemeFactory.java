package com.galdetro.mobileit.unifile.sharepointprovider.helpers;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * Gives the client an NTLM scheme for the "ntlm" challenge of a SharePoint server.
 */
public class SPNTLMSchemeFactory implements AuthSchemeFactory {

	@Override
	public AuthScheme newInstance(HttpParams params) {
		return new NTLMScheme();
	}
}
