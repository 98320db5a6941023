/*
 * Holds a city and a music entry through plain getters and setters, with a protobuf conversion
 * hook.
 */
package com.renreto.boombox.model;

import com.renreto.boombox.proto.BBAPIMessageProtoc;

public class BBCityMusicContainer implements IBBFromProtoc
{

	private BBCity city;
	private BBMusic music;

	public BBCity getCity()
	{
		return city;
	}

	public void setCity(BBCity city)
	{
		this.city = city;
	}

	public BBMusic getMusic()
	{
		return music;
	}

	public void setMusic(BBMusic music)
	{
		this.music = music;
	}

	/**
	 * Returns null for any input and leaves the city and music fields untouched, whatever the
	 * input type.
	 */
	@Override
	public Object fromProtoc(Object dataContainerObject)
	{
		if (dataContainerObject instanceof BBAPIMessageProtoc.MessageCityMusicContainer)
		{

		}
		return null;
	}
}
