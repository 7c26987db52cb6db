package app.securestorage

/**
 * The constructor is protected, so only subclasses can call it.
 */
abstract class PrivateConstructorBase
protected constructor()
