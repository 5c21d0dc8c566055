/*
 * Holds one feed of a bookmark and writes it to or reads it from the cache file through
 * ISerializable. Deserialize reads the fields in exactly the order Serialize writes them, ending
 * with a count and then the key/value pairs of the feed attributes. The two methods must therefore
 * change together, or every later record in the stream is misread.
 */
package com.calvetro.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One feed of a bookmark. Every attribute of its feed element is kept as a feed attribute.
 */
public class Feed extends Group implements ISerializable {

	public String BookmarkId = "";
	public String Link = "";
	public String Web = "";
	public String SubjectId = "";
	public boolean Subscribed = false;

	private boolean bHeadline = false;
	private boolean bExact = false;
	private String token = "";
	/**
	 * Written with writeUTF, so no key or value may be null when Serialize runs.
	 */
	private HashMap<String, String> feedAttributes = new HashMap<String, String>();

	public Feed() {}

	@Override
	public String toString() {
		return Label + attrs + " (" + Id + ")";
	}

	public boolean isHeadline()
	{
		return this.bHeadline;
	}
	public void setHeadline(boolean value)
	{
		this.bHeadline = value;
	}
	public boolean isExact()
	{
		return this.bExact;
	}
	public void setExact(boolean value)
	{
		this.bExact = value;
	}
	/**
	 * The channel token the server gave with this feed's last items; null becomes "".
	 */
	public String getToken()
	{
		return this.token;
	}
	public void setToken(String value)
	{
		this.token = (value == null) ? "" : value;
	}
	public void setFeedAttribute(String key, String value)
	{
		this.feedAttributes.put(key, value);
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		// writeUTF throws on a null string and fails with an IOException when a string's encoded
		// form exceeds 65535 bytes. Every string field must be set before this runs, which the ""
		// defaults and setToken ensure.
		writer.writeUTF(this.Id);
		writer.writeUTF(this.Label);
		writer.writeUTF(this.attrs);
		writer.writeUTF(this.BookmarkId);
		writer.writeUTF(this.Link);
		writer.writeUTF(this.Web);
		writer.writeUTF(this.SubjectId);
		writer.writeBoolean(this.Subscribed);
		writer.writeBoolean(this.bHeadline);
		writer.writeUTF(this.token);
		// The count comes first so that Deserialize knows how many pairs to read. The pairs follow
		// in HashMap order, and reading them back doesn't depend on that order.
		writer.writeInt(this.feedAttributes.size());
		for(Map.Entry<String, String> entry : this.feedAttributes.entrySet())
		{
			writer.writeUTF(entry.getKey());
			writer.writeUTF(entry.getValue());
		}
		return true;
	}

	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		this.Id = reader.readUTF();
		this.Label = reader.readUTF();
		// setAttribute is used rather than a plain assignment so that the enum flags are rebuilt
		// from the stored string. Only attrs is ever written.
		this.setAttribute(reader.readUTF());
		this.BookmarkId = reader.readUTF();
		this.Link = reader.readUTF();
		this.Web = reader.readUTF();
		this.SubjectId = reader.readUTF();
		this.Subscribed = reader.readBoolean();
		this.bHeadline = reader.readBoolean();
		this.token = reader.readUTF();
		int count = reader.readInt();
		for(int i=0; i<count; i++)
			this.feedAttributes.put(reader.readUTF(), reader.readUTF());
		return true;
	}
}
