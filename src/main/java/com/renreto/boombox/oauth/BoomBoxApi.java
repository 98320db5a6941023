/*
 * Supplies OAuth 1.0a endpoints to the Scribe library by returning fixed strings, and builds the
 * authorization URL by formatting AUTHORIZE_URL with the request token.
 */
package com.renreto.boombox.oauth;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class BoomBoxApi extends DefaultApi10a
{
	private static final String REQUEST_TOKEN_ENDPOINT = "";
	private static final String ACCESS_TOKEN_ENDPOINT = "";
	private static final String AUTHORIZE_URL = "";

	@Override
	public String getRequestTokenEndpoint()
	{
		return REQUEST_TOKEN_ENDPOINT;
	}

	@Override
	public String getAccessTokenEndpoint()
	{
		return ACCESS_TOKEN_ENDPOINT;
	}

	/**
	 * String.format ignores extra arguments, so the token appears only if AUTHORIZE_URL holds a %s
	 * placeholder.
	 */
	@Override
	public String getAuthorizationUrl(Token token)
	{
		return String.format(AUTHORIZE_URL, token.getToken());
	}
}
