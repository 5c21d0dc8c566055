/*
 * Holds one feed item's fields and answers questions about it from its attributes, its enclosures
 * and the app configuration. Every enclosure lookup walks the enclosures list in order and matches
 * on the lower-cased tag, so the first match wins. The duplicate and saved checks look up other
 * bookmarks in the shared items cache. Serialize and Deserialize write and read the same fields in
 * one fixed order, and BookmarkItem relies on that order when it stores a bookmark's items in its
 * file.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One news item (story, quote, photo, ...) of a bookmark. Id is the item id and Label its title.
 * The attribute flags come from the item's feed. Enclosure tags say what each enclosure is: a tag
 * containing "thumb" is a thumbnail, and tags starting with "image", "audio" or "video" are those
 * media.
 */
public class BaseItem extends Group implements ISerializable {

	protected String bookmarkId = "";
	protected String feedId = "";
	protected String link = "";
	protected String abstractText = "";
	protected String author = "";
	protected String guid = "";
	protected String titleId = "";
	protected String dupItemId = "";
	protected String dupBookmark = "";
	protected long timestamp = 0;
	protected int position = 0;
	protected boolean paid = false;
	protected boolean read = false;

	public String getId() { return this.Id; }
	public String getTitle() { return this.Label; }
	public String getAbstractText() { return this.abstractText; }
	/** The story's text without its markup. */
	public String getStoryText() { return Utils.ParseHTML(this.abstractText); }
	public String getItemLink() { return this.link; }
	public String getBookmarkId() { return this.bookmarkId; }
	public String getFeedId() { return this.feedId; }
	public String getAuthor() { return this.author; }
	public String getTitleId() { return this.titleId; }
	public long getTimestampLong() { return this.timestamp; }
	public int getPosition() { return this.position; }
	public boolean isPaid() { return this.paid; }
	public boolean isStoryRead() { return this.read; }
	public void setStoryRead(boolean read) { this.read = read; }
	/**
	 * An item is a duplicate whenever it carries a dup item id, and resolveDupItem then looks up
	 * the item that id names.
	 */
	public boolean isDupItem() { return this.dupItemId.length() > 0; }
	public String getDupBookmark() { return this.dupBookmark; }

	@Override
	public String toString() {
		return Label + " (" + Id + ")";
	}

	/**
	 * The original item this duplicate stands for, or this item when it cannot be found.
	 */
	public BaseItem resolveDupItem()
	{
		// Either lookup can fail, because the bookmark is not cached or the id is not in it. In
		// both cases the item itself is returned, so callers always get a non-null item.
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(dupBookmark);
		BaseItem item = (bItem != null) ? bItem.getItemById(dupItemId) : null;
		return (item != null) ? item : this;
	}

	/**
	 * Saved items are those of the saved bookmark (GSAVED), or flagged as saved.
	 */
	@Override
	public boolean isSaved()
	{
		// The flag from super is checked first, so the cache lookup runs only for items not
		// already flagged as saved. The cached saved bookmark is then asked for an item with this
		// same id.
		if(super.isSaved())
			return true;
		BookmarkItem saved = ItemsDataCache.getInstance().getBookmarkItemById("GSAVED");
		return saved != null && saved.getItemById(this.Id) != null;
	}

	/**
	 * The match in the SportsML content of a football or soccer item; null for other items or
	 * content that is not well-formed.
	 */
	public SportsEvent getParsedContent()
	{
		// Football is tested before soccer, so content that passes both checks is parsed as
		// football. A new event is built and parsed on every call, and nothing is kept.
		SportsEvent event = isFootballContent() ? new FootballEvent() : isSoccerContent() ? new SoccerEvent() : null;
		if(event != null && !event.parse(this.abstractText))
			event = null;
		return event;
	}

	/**
	 * The reader reached the end of the story: logged for the analytics.
	 */
	public void reportFullStoryView()
	{
		EventLog.trackEvent("full_story_view", this.bookmarkId, this.Id, this.Label);
	}

	public boolean isShareable()
	{
		return this.link.length() > 0;
	}

	public boolean isUndated()
	{
		// Either the item's own attribute or the app-wide setting turns this on, so the setting
		// applies to every item whatever its attributes.
		return containsAttribute("undated") || Configuration.undated();
	}

	public boolean isNoThumb()
	{
		return containsAttribute("nothumb") || Configuration.nothumb();
	}

	public boolean isAudio() { return findEnclosure("audio") != null; }
	public boolean isVideo() { return findEnclosure("video") != null; }

	public String getAudioUrl()
	{
		Enclosure enc = findEnclosure("audio");
		return (enc != null) ? enc.getUrl() : "";
	}

	public String getVideoUrl()
	{
		Enclosure enc = findEnclosure("video");
		return (enc != null) ? enc.getUrl() : "";
	}

	public ArrayList<Enclosure> getImages()
	{
		ArrayList<Enclosure> list = new ArrayList<Enclosure>();
		if(this.enclosures != null)
		{
			for(Enclosure enc : this.enclosures)
			{
				// Unlike findEnclosure, this keeps every enclosure whose lower-cased tag starts
				// with image, in list order; for example "image/jpeg" and "Image/PNG" both match.
				// The result is an empty list, never null, when there are none.
				if(enc.getTag().toLowerCase().startsWith("image"))
					list.add(enc);
			}
		}
		return list;
	}

	/**
	 * The thumbnail enclosure, or with use_image_as_thumb the first image; null if none.
	 */
	public Enclosure getThumbnail()
	{
		if(this.enclosures != null)
		{
			for(Enclosure enc : this.enclosures)
			{
				// Any tag that contains thumb matches, such as "thumbnail" or "image/thumb". The
				// whole list is searched for thumb before the image fallback is tried.
				if(enc.getTag().toLowerCase().contains("thumb"))
					return enc;
			}
		}
		if(Configuration.use_image_as_thumb())
			return findEnclosure("image");
		return null;
	}

	/**
	 * The first image, or with use_thumb_as_image the thumbnail; null if none.
	 */
	public Enclosure getArticleImage()
	{
		Enclosure enc = findEnclosure("image");
		// This point is reached only when no image exists, so the thumbnail's own image fallback
		// finds nothing; only a tag containing thumb can be returned here.
		if(enc == null && Configuration.use_thumb_as_image())
			enc = getThumbnail();
		return enc;
	}

	private Enclosure findEnclosure(String prefix)
	{
		if(this.enclosures != null)
		{
			for(Enclosure enc : this.enclosures)
			{
				// Tags are lower-cased but the prefix is not, so callers must pass a lower-case
				// prefix; for example "audio" matches the tag "Audio/MPEG".
				if(enc.getTag().toLowerCase().startsWith(prefix))
					return enc;
			}
		}
		return null;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		// Fields are written in exactly the order Deserialize reads them, so adding or moving a
		// field changes the stored format and needs the same change in both methods. writeUTF
		// throws for strings longer than 65535 encoded bytes.
		writer.writeUTF(this.Id);
		writer.writeUTF(this.Label);
		writer.writeUTF(this.attrs);
		writer.writeUTF(this.bookmarkId);
		writer.writeUTF(this.feedId);
		writer.writeUTF(this.link);
		// The abstract may be longer than writeUTF allows.
		byte[] text = this.abstractText.getBytes("UTF-8");
		// The prefix is the byte count, not the char count, so Deserialize can read back exactly
		// that many bytes.
		writer.writeInt(text.length);
		writer.write(text);
		writer.writeUTF(this.author);
		writer.writeUTF(this.guid);
		writer.writeUTF(this.titleId);
		writer.writeUTF(this.dupItemId);
		writer.writeUTF(this.dupBookmark);
		writer.writeLong(this.timestamp);
		writer.writeInt(this.position);
		writer.writeBoolean(this.paid);
		writer.writeBoolean(this.read);
		// A null list is written as zero enclosures, and Deserialize turns zero back into null, so
		// the two forms stay interchangeable.
		int count = (this.enclosures != null) ? this.enclosures.size() : 0;
		writer.writeInt(count);
		for(int i=0; i<count; i++)
			this.enclosures.get(i).Serialize(writer);
		return true;
	}

	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		this.Id = reader.readUTF();
		this.Label = reader.readUTF();
		this.setAttribute(reader.readUTF());
		this.bookmarkId = reader.readUTF();
		this.feedId = reader.readUTF();
		this.link = reader.readUTF();
		// readFully either fills the whole array or throws EOFException, so a truncated file fails
		// here instead of yielding a shortened text.
		byte[] text = new byte[reader.readInt()];
		reader.readFully(text);
		this.abstractText = new String(text, "UTF-8");
		this.author = reader.readUTF();
		this.guid = reader.readUTF();
		this.titleId = reader.readUTF();
		this.dupItemId = reader.readUTF();
		this.dupBookmark = reader.readUTF();
		this.timestamp = reader.readLong();
		this.position = reader.readInt();
		this.paid = reader.readBoolean();
		this.read = reader.readBoolean();
		int count = reader.readInt();
		this.enclosures = (count > 0) ? new ArrayList<Enclosure>() : null;
		for(int i=0; i<count; i++)
		{
			Enclosure enc = new Enclosure();
			// Enclosures do not store their item id, so it is set from this item, whose Id was
			// read first, before each enclosure is read.
			enc.setItemId(this.Id);
			enc.Deserialize(reader, version);
			this.enclosures.add(enc);
		}
		return true;
	}
}
