/*
 * Logger that discards every message and reports every level as disabled, so callers that check
 * the enabled flags skip building messages. LoggerProvider wraps it in SingleLoggerFactory as its
 * last-resort backend.
 */
package app.logging2;

import logging3.Logger2;

public class NopLogger implements Logger2 {
	@Override
	public boolean isTraceEnabled() {
		return false;
	}
	
	@Override
	public boolean isDebugEnabled() {
		return false;
	}
	
	@Override
	public void trace(String msg) {
		
	}

	@Override
	public void error(String msg, Throwable th) {
		
	}

	@Override
	public boolean isInfoEnabled() {
		return false;
	}

	@Override
	public void info(String msg, Object... args) {
		
	}
	
	@Override
	public boolean isWarnEnabled() {
		return false;
	}

	@Override
	public boolean isErrorEnabled() {
		return false;
	}

	@Override
	public void warn(String msg, Object... args) {
		
	}

	@Override
	public void debug(String msg, Object... args) {
		
	}

	@Override
	public void traceArgs(String msg, Object... args) {
		
	}

	@Override
	public void errorArgs(String msg, Object... args) {
		
	}
}
