package com.ixrorel.twitter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

/**
 * Posts statuses through the Twitter API's statuses/update with HTTP basic auth. The API's address
 * is the system property "twitter.api", so that runs and tests can point it at a local server.
 * Error statuses are thrown as the matching TwitterException.
 */
public class Twitter
{
	private final String mUser;
	private final String mPass;

	public Twitter(String user, String pass)
	{
		mUser = user;
		mPass = pass;
	}

	public void updateStatus(String status)
	{
		int code;
		try
		{
			URL url = new URL(System.getProperty("twitter.api", "http://twitter.com") + "/statuses/update.json");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((mUser + ":" + mPass).getBytes("UTF-8")));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(("status=" + URLEncoder.encode(status, "UTF-8")).getBytes("UTF-8"));
			out.close();
			code = connection.getResponseCode();
			connection.disconnect();
		}
		catch (IOException e)
		{
			throw new TwitterException(e);
		}
		String message = "statuses/update answered " + code;
		if (code == 403)
		{
			throw new TwitterException.E403(message);
		}
		else if (code == 404)
		{
			throw new TwitterException.E404(message);
		}
		else if (code == 420 || code == 429)
		{
			throw new TwitterException.RateLimit(message);
		}
		else if (code >= 500)
		{
			throw new TwitterException.E50X(message);
		}
		else if (code != 200)
		{
			// 401: the user name or password is wrong
			throw new TwitterException(message);
		}
	}
}
