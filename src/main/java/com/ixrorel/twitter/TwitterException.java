/*
 * Unchecked exception carrying a message or a cause, plus an additionalInfo string that starts
 * empty; the four nested subclasses only pass a message up, so callers can catch failures by kind.
 */
package com.ixrorel.twitter;

/**
 * Base class for Twitter exceptions
 */
public class TwitterException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;
	private String additionalInfo = "";
	
	/**
	 * Package-private; with assertions enabled, wrapping another TwitterException fails the
	 * assert.
	 */
	TwitterException(Exception cause) 
	{
		super(cause);
		assert !(cause instanceof TwitterException) : cause;
	}
	
	public TwitterException(String message) 
	{
		super(message);
	}

	public TwitterException(String message, String additionalInfo) 
	{
		// Delegates to the message constructor, then replaces the empty default.
		this(message);
		setAdditionalInfo(additionalInfo);
	}
	
	public void setAdditionalInfo(String additionalInfo) 
	{
		this.additionalInfo = additionalInfo;
	}

	public String getAdditionalInfo() 
	{
		return additionalInfo;
	}

	public static class E403 extends TwitterException 	
	{
		private static final long serialVersionUID = 1L;

		public E403(String s) 
		{
			super(s);
		}
	}

	public static class E404 extends TwitterException 	
	{
		private static final long serialVersionUID = 1L;

		public E404(String s) 
		{
			super(s);
		}
	}

	public static class RateLimit extends TwitterException 	
	{
		private static final long serialVersionUID = 1L;

		public RateLimit(String s) 
		{
			super(s);
		}
	}

	public static class E50X extends TwitterException 	
	{
		private static final long serialVersionUID = 1L;

		public E50X(String s)
		{
			super(s);
		}
	}
}
