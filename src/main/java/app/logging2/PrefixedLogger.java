/*
 * Wraps another logger and puts the provider's prefix in front of each message before passing it
 * on. Level queries go straight to the delegate. Each logging method first checks a level flag and
 * returns early, so neither the prefix nor the delegate call is made when that check fails.
 */
package app.logging2;

import logging3.Logger2;
import logging3.PrefixProvider;

public class PrefixedLogger implements Logger2 {
	private final Logger2 delegate;
	private final PrefixProvider prefixProvider;
	
	public PrefixedLogger(Logger2 delegate, PrefixProvider prefixProvider) {
		this.delegate = delegate;
		this.prefixProvider = prefixProvider;
	}
	
	/**
	 * Calls getPrefix for every message, so a provider whose prefix changes shows up at once. A
	 * null prefix becomes the text "null" through string concatenation.
	 */
	private String withPrefix(String msg) {
		return prefixProvider.getPrefix() + msg;
	}
	
	@Override
	public boolean isTraceEnabled() {
		return delegate.isTraceEnabled();
	}
	
	@Override
	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	@Override
	public void trace(String message) {
		if (!isInfoEnabled()) {
        return;
      }
		delegate.trace(withPrefix(message));
	}

	@Override
	public void error(String message, Throwable throwable) {
		if (!isErrorEnabled()) {
        return;
      }
		delegate.error(withPrefix(message), throwable);
	}

	@Override
	public boolean isInfoEnabled() {
		return delegate.isInfoEnabled();
	}

	@Override
	public void info(String message, Object... args) {
		if (!isInfoEnabled()) {
        return;
      }
		// Args go to the delegate as given; only the message text gets the prefix.
		delegate.info(withPrefix(message), args);
	}

	@Override
	public boolean isWarnEnabled() {
		return delegate.isWarnEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return delegate.isErrorEnabled();
	}

	@Override
	public void warn(String message, Object... args) {
		if (!isWarnEnabled()) {
        return;
      }
		delegate.warn(withPrefix(message), args);
	}

	@Override
	public void debug(String message, Object... args) {
		if (!isDebugEnabled()) {
        return;
      }
		delegate.debug(withPrefix(message), args);
	}

	@Override
	public void traceArgs(String message, Object... args) {
		if (!isErrorEnabled()) {
        return;
      }
		delegate.traceArgs(withPrefix(message), args);
	}

	@Override
	public void errorArgs(String message, Object... args) {
		if (!isErrorEnabled()) {
        return;
      }
		delegate.errorArgs(withPrefix(message), args);
	}
}
