package app.securestorage

/**
 * The constructor is private, so only code inside this class can call it.
 */
internal abstract class PrivateConstructorBase
private constructor()
