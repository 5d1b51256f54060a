package de.veltelin.viadroid;

import java.util.ArrayList;

/** Return addresses of the calls of a running program */
public class CallStack
{
	private final ArrayList<Integer> entries = new ArrayList<Integer>();

	public void push( int index )
	{
		entries.add( index );
	}

	/** @return the last pushed index, 0 when the stack is empty */
	public int pop()
	{
		// An empty stack pops 0 instead of throwing, so a pop without a matching push gives index
		// 0.
		return entries.isEmpty() ? 0 : entries.remove( entries.size() - 1 );
	}

	public void clear()
	{
		entries.clear();
	}
}
