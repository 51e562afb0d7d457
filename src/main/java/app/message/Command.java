package app.message;

/**
 * Base class for all commands.
 */
public abstract class Command<Res extends Response> implements Message {}
