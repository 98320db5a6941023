/*
 * Converts a protobuf message, passed as a plain Object, into a model object.
 */
package com.renreto.boombox.model;

public interface IBBFromProtoc 
{
	public Object fromProtoc(Object protocMessage);
	
}
