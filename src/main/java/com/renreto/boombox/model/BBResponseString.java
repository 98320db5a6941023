/*
 * Wraps a server response string: fromProtoc copies the content bytes, content type and failure
 * details from a ResponseString protobuf into this object and returns this, so the call can be
 * chained. Input of any other type leaves the fields as they were.
 */
package com.renreto.boombox.model;

import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.google.protobuf.InvalidProtocolBufferException;

public class BBResponseString implements IBBFromProtoc
{

	private String contentString;
	private BBFail fail;
	private String contentType;

	public String getContentString()
	{
		return contentString;
	}

	public void setContentString(String contentString)
	{
		this.contentString = contentString;
	}


	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public BBFail getFail()
	{
		return fail;
	}

	public void setFail(BBFail fail)
	{
		this.fail = fail;
	}


	@Override
	public BBResponseString fromProtoc(Object responseObject)
	{
		if (responseObject instanceof BBAPIMessageProtoc.ResponseString)
		{

			BBAPIMessageProtoc.ResponseString responseString = (BBAPIMessageProtoc.ResponseString) responseObject;

			// Decodes the content bytes with the platform default charset.
			this.contentString = new String(responseString.getContentString().toByteArray());
			this.contentType = responseString.getContentType();
			// When the type names a music container message, the same bytes are parsed as one only
			// to print it; a parse failure is printed and otherwise ignored.
			if (contentType.equals("proto.BBAPIMessage_pb2.MessageMusicContainer"))
			{
				try
				{
					BBAPIMessageProtoc.MessageMusicContainer test = BBAPIMessageProtoc.MessageMusicContainer.parseFrom(responseString.getContentString().toByteArray());
					System.out.println("MessageMusicContainer=" + test.toString());
				}
				catch (InvalidProtocolBufferException ipbe)
				{
					ipbe.printStackTrace();
				}
			}

			// Generated protobuf getters return a default instance when the field is unset, so
			// this check passes for any ResponseString and fail is always replaced by a fresh
			// BBFail copy.
			if (responseString.getFail() != null)
			{
				BBFail failMessage = new BBFail();
				failMessage.setName(responseString.getFail().getName());
				failMessage.setValue(responseString.getFail().getValue());
				failMessage.setContent(responseString.getFail().getContent());
				this.fail = failMessage;
			}
		}
		return this;
	}

	@Override
	public String toString()
	{
		return "contentString=" + contentString + ", contentType" + contentType + ", fail=" + fail;
	}
}
