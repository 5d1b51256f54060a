package de.veltelin.viadroid;

/** Types of commands in a robot program */
public enum Command
{
	/**
	 * Order matters wherever ordinal values are used; new constants go before INVALID.
	 */
	NOP, FORWARD, TURN_RIGHT, TURN_LEFT, IF_FRONT, IF_LEFT, IF_RIGHT,
	IF_NOT_FRONT, JUMP0, JUMP2, JUMP4, JUMP6, CALL2, CALL4, CALL6, RETURN, INVALID
}
