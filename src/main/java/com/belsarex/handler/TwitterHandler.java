/*
 * One static consumer and one provider serve the whole process, so only one Twitter linking can be
 * in progress at a time; a second one would replace the request token the shared consumer holds.
 * The consumer is built from the two constants above.
 */
package com.belsarex.handler;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * The OAuth consumer and provider shared by the screens that link a Twitter account. The consumer
 * keeps the request token between asking for it and trading the verifier for an access token.
 */
public final class TwitterHandler {
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	public static final OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	/**
	 * The endpoints are request token, access token and authorize, in the order
	 * DefaultOAuthProvider takes them.
	 */
	public static final OAuthProvider provider = new DefaultOAuthProvider(
			"https://api.twitter.com/oauth/request_token",
			"https://api.twitter.com/oauth/access_token",
			"https://api.twitter.com/oauth/authorize");
}
