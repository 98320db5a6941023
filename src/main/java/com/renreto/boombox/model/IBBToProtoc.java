/*
 * Produces a protobuf message object from a model, returned as Object.
 */
package com.renreto.boombox.model;

public interface IBBToProtoc 
{
	public Object toProtocObject();
}
