/*
 * Declares the two application modes, A2A and DEFAULT, as plain constants with no fields or
 * behaviour.
 */
package app.core;

public enum AppMode
{
	A2A,
	DEFAULT
}
