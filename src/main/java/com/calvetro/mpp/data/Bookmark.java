/*
 * Bookmark is a folder-like node whose content is a comma-separated list of child ids. It keeps
 * that list twice, as the raw Content string and as the parsed elements list, and resolves the ids
 * into feeds or nested bookmarks through the GroupDataCache singleton. Display, link and ad
 * settings are resolved by checking this bookmark's own attributes or properties first, then
 * climbing parent bookmarks through containerId until the id G000 is reached, and finally falling
 * back to AppSettings. Serialize and Deserialize write and read the fields in one fixed order, and
 * older stream versions skip the enclosure and property sections.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Bookmark extends Group implements ISerializable{
	
	/**
	 * Id of the parent bookmark; the value G000 ends every upward climb in this class (path, icon,
	 * property and setting lookups).
	 */
	public String containerId = "";
	public boolean Subscribed = false;
	
	
	
	/**
	 * Exposed through isVisible and setVisibility rather than under its own name.
	 */
	private boolean bExistsWhileEmpty = true;
	private boolean bHasManageableContent = true;
	/**
	 * bDefault, bBrowseable and adMethod are private and, within this class, only round-trip
	 * through Serialize and Deserialize.
	 */
	private boolean bDefault = false;
	private boolean bBrowseable = false;
	private String adMethod = "";
	private String Content = "";
	private int nDisplayIndex = 0;
	
	/**
	 * Parsed form of Content with empty segments dropped; setElements, addElement and
	 * removeElement keep it and Content in step.
	 */
	private ArrayList<String> elements = new ArrayList<String>();
	/**
	 * Created lazily by setProperty and left null until then; Serialize writes a count of 0 while
	 * it is null.
	 */
	private HashMap<String, String> properties = null;
	
	public  Bookmark() {}
	
	/**
	 * content must be non-null, because setElements calls split on it; a null label is stored as
	 * an empty string.
	 */
	public Bookmark(String id, String label, String content) {
		if(label == null)
			label = "";

		this.Id = id;
		this.Label = label;
		this.setElements(content);
	}
	
	@Override
	public String toString() {		
		// Shows the label, the raw attribute string and the id, for example "Sports[a] (B12)".
		return Label + attrs + " (" + Id + ")";
	}
	
	public String getContent() {
		return this.Content;
	}
	
	/**
	 * Replaces only the Content string; the elements list used by feedsExist, getFeedCount and
	 * addElement is not rebuilt here.
	 */
	public void setContent(String content) {
		this.Content = content;
	}
	/**
	 * Each attribute valued "1" becomes a flag, and every non-empty value becomes a property;
	 * empty values are skipped. For example, a="1", b="1", c="x" yields the attribute "[a,b]" and
	 * the properties a=1, b=1, c=x.
	 */
	public void handleBehaviorAttributes(org.xml.sax.Attributes atts)
	{
		if(atts == null) return;
		
		StringBuilder localAttributes = new StringBuilder();
		
		int count = atts.getLength();
		String value, key;
		for(int i=0; i<count; i++)
		{
			value = atts.getValue(i);
			if(value == null || value.length() <= 0) continue;
			
			key = atts.getLocalName(i);
			
				if(value.equals("1")) // treat as an attribute
					{
						if(localAttributes.length() == 0)
							localAttributes.append("[");
						else
							localAttributes.append(",");
						
						localAttributes.append(key);
					}
				this.setProperty(key, value);
		}
		if(localAttributes.length() > 0)
		{
			localAttributes.append("]");
			this.setAttribute(localAttributes.toString());
		}
	}
	
	/**
	 * Flattens nested folders: an id that names a feed is added directly, and an id that names a
	 * bookmark contributes all of that bookmark's feeds, recursively, in content order.
	 */
	public ArrayList<Feed> getChildFeeds()
	{
		ArrayList<Feed> list = new ArrayList<Feed>();
		String[] items = this.getContent().split(",");
		
		for(String id : items)
		{
			if(GroupDataCache.getInstance().getFeedById(id) != null)
			{
				list.add(GroupDataCache.getInstance().getFeedById(id));
			}
			else {
				Bookmark b = GroupDataCache.getInstance().getBookmarkById(id);
				if(b != null) {
					list.addAll(b.getChildFeeds());
				}
			} 
		}
		return list;
	}
	
	/**
	 * Only direct child bookmarks are returned; ids that are feeds or unknown are skipped.
	 */
	public ArrayList<Bookmark> getChildBookmarks()
	{
		ArrayList<Bookmark> list = new ArrayList<Bookmark>();
		String[] items = this.getContent().split(",");
		
		for(String id : items)
		{
			Bookmark b = GroupDataCache.getInstance().getBookmarkById(id);
			if(b != null) {
				// The Label is overwritten on the bookmark object returned by the cache, not on a
				// copy made here.
				if(b.isSaved())
					b.Label = Configuration.getApplicationContext().getString(R.string.favorites);
				list.add(b);
			}
		}
		return list;
	}
	/**
	 * Checks only the first element, so a folder whose first child is a bookmark reports false
	 * even if later children are feeds.
	 */
	public boolean feedsExist()
	{
		if(this.elements.size() > 0)
		{
			return (GroupDataCache.getInstance().getFeedById(elements.get(0)) != null);
		}
		return false;
	}
	public int getFeedCount()
	{
		int count = 0;
		for(String id : this.elements)
		{
			if(GroupDataCache.getInstance().getFeedById(id) != null)
			{
				count++;
			}
		}
		return count;
	}
	public String firstFeed()
	{
		if(feedsExist()) return elements.get(0);
		
		return "";
	}
	/**
	 * Builds a slash-separated path from the top down; for example, with a top-level parent
	 * labelled "News" and this label "Local", the result is "News/Local".
	 */
	public String getFullFolderPath() {
		
		if(!this.containerId.equals("G000"))
		{
			Bookmark parent = GroupDataCache.getInstance().getBookmarkById(this.containerId);
			if(parent != null)
			{
				if(isSportsContent())
					return parent.getFullFolderPath() + "/" + this.Label + this.attrs;
				return parent.getFullFolderPath() + "/" + this.Label;
			}
		}
		
		return this.Label;		
	}
		
	/**
	 * A focus request falls back to the default icon first, and only a focus request with no icon
	 * at all climbs to the parent.
	 */
	public Enclosure getFolderIcon(boolean bFocus)
	{
		Enclosure enc = null;
		if(bFocus)
		{			
			enc = getFocusIcon();
			if(enc == null)
				enc = getDefaultIcon();
		}
		else
		{
			enc = getDefaultIcon();
		}
		
		if((enc == null) && (!this.containerId.equals("G000")))
		{
			if(bFocus)
			{
				Bookmark parent = GroupDataCache.getInstance().getBookmarkById(this.containerId);
				if(parent != null)
					enc = parent.getFolderIcon(bFocus);
			}
			
			// setItemId is called on the enclosure object returned by the parent, so it now
			// carries this bookmark's id.
			if(enc != null)
				enc.setItemId(this.Id);
		}
		
		return enc;
	}
	
	/**
	 * Content keeps the input verbatim while elements drops empty segments; for example, "a,,b"
	 * gives elements [a, b] but Content stays "a,,b".
	 */
	private void setElements(String content)
	{
		this.Content = content;
		if(elements != null)
			elements.clear();
		else
			elements = new ArrayList<String>();
			
		String[] ele = content.split(",");
		for(String str : ele)
		{
			if(str.length() > 0)
				elements.add(str);
		}		
	}
	public void clearElements()
	{
		this.setElements("");
	}
	/**
	 * Duplicate ids are ignored; a comma is added only when Content is non-empty, so "a" plus "b"
	 * gives "a,b".
	 */
	public void addElement(String elementId)
	{
		if(!elements.contains(elementId))
		{
			elements.add(elementId);
			if(this.Content.length() > 0)
				this.Content += ",";
			this.Content += elementId;
		}
	}
	/**
	 * Removes the first match and rebuilds Content from elements, which also drops any empty
	 * segments; for example, removing b from [a, b, c] gives "a,c".
	 */
	public void removeElement(String elementId)
	{
		if(elements.contains(elementId))
		{
			elements.remove(elementId);
			this.Content = "";
			int count = elements.size();
			for(int i=0; i<count; i++)
			{
				if(this.Content.length() > 0)
					this.Content += ",";
				this.Content += elements.get(i);
			}
		}
	}
	public boolean isManageable()
	{
		return this.bHasManageableContent;
	}
	public void setHasManageableContent(boolean value)
	{
		this.bHasManageableContent = value;
	}
	public boolean isVisible()
	{
		return this.bExistsWhileEmpty;
	}
	public void setVisibility(boolean value)
	{
		this.bExistsWhileEmpty = value;
	}
	public String getParentId()
	{
		return this.containerId;
	}
	public void setParentId(String id)
	{
		this.containerId = id;
	}
	public int getDisplayIndex() {
		return this.nDisplayIndex;
	}
	public void setDisplayIndex(int value)
	{
		this.nDisplayIndex = value;
	}	
	
	/**
	 * An empty string means "not set anywhere", and callers test its length. A key stored locally
	 * with an empty value still stops the climb.
	 */
	public String getProperty(String key) 
	{
		if((this.properties != null) && this.properties.containsKey(key))
			return this.properties.get(key);
		
		if(!this.containerId.equals("G000"))
		{
			Bookmark parent = GroupDataCache.getInstance().getBookmarkById(this.containerId);
			if(parent != null)
				return parent.getProperty(key);
		}
		return "";
	}
	/**
	 * Adding an existing key replaces its value.
	 */
	public void setProperty(String key, String value)
	{
		if(this.properties == null)
			this.properties = new HashMap<String, String>();
		
		if(this.properties.containsKey(key))
			this.properties.remove(key);
		
		this.properties.put(key, value);
	}
	
	/**
	 * Checked in the order Modal, Browser, Frame, so Modal wins if several flags are present. Only
	 * when none is set does the parent, and then the app default, decide.
	 */
	public int link_open_with()
	{
		
		if(this.attributes.contains(Attributes.Modal)) return 0; // Modal
		if(this.attributes.contains(Attributes.Browser)) return 1; // Browser
		if(this.attributes.contains(Attributes.Frame)) return 2; // Frame
		if(!this.containerId.equals("G000"))
		{
			Bookmark parent = GroupDataCache.getInstance().getBookmarkById(this.containerId);
			if(parent != null)
			{
				return parent.link_open_with();
			}
		}
		return AppSettings.getInstance().link_open_with();
	}
	
	/**
	 * The lowest-numbered Nav flag present wins; with none, the parent's layout and then the app
	 * default are used.
	 */
	public int navigator_layout()
	{
		if(this.attributes.contains(Attributes.Nav1)) return 1;
		if(this.attributes.contains(Attributes.Nav2)) return 2;
		if(this.attributes.contains(Attributes.Nav3)) return 3;
		if(this.attributes.contains(Attributes.Nav4)) return 4;
		if(this.attributes.contains(Attributes.Nav5)) return 5;
		if(this.attributes.contains(Attributes.Nav6)) return 6;
		if(this.attributes.contains(Attributes.Nav7)) return 7;
		if(this.attributes.contains(Attributes.Nav8)) return 8;
		if(this.attributes.contains(Attributes.Nav9)) return 9;
		if(this.attributes.contains(Attributes.Nav10)) return 10;
		else 
		if(!this.containerId.equals("G000"))
		{
			Bookmark parent = GroupDataCache.getInstance().getBookmarkById(this.containerId);
			if(parent != null)
			{
				return parent.navigator_layout();
			}
		}
		
		return AppSettings.getInstance().navigator_layout();
	}
	/**
	 * ItemsV flags are read only from this bookmark, but the items_viewer property is inherited
	 * through getProperty.
	 */
	public int itemsviewer_layout()
	{
		
		if(this.attributes.contains(Attributes.ItemsV1)) return 1;
		if(this.attributes.contains(Attributes.ItemsV2)) return 2;
		if(this.attributes.contains(Attributes.ItemsV3)) return 3;
		if(this.attributes.contains(Attributes.ItemsV4)) return 4;
		if(this.attributes.contains(Attributes.ItemsV5)) return 5;
		if(this.attributes.contains(Attributes.ItemsV6)) return 6;
		if(this.attributes.contains(Attributes.ItemsV7)) return 7;
		if(this.attributes.contains(Attributes.ItemsV8) || this.attributes.contains(Attributes.Webview)) return 8; // webview
		if(this.attributes.contains(Attributes.ItemsV9)) return 9;
		if(this.attributes.contains(Attributes.ItemsV10)) return 10;
		if(this.attributes.contains(Attributes.ItemsV11)) return 11;
		
		String value = this.getProperty("items_viewer");
		// Only "headline" (12) and "default" change the result here; any other value, such as "3",
		// falls through to the app setting.
		if( (value.length() > 0) && (!value.equals("0")) )
		{
			// headline viewer
			if( value.equals("headline") ) return 12; 
			if( value.equals("default") ) return Configuration.newsitems_layout(); 
		}
		
		return AppSettings.getInstance().itemsviewer_layout();
		
	}
	public int detailviewer_layout()
	{
		String value = this.getProperty("story_detail_layout");
		// Empty and "0" both mean "use the app default"; any other value is parsed as the layout
		// number.
		if( (value.length() > 0) && (!value.equals("0")) )
			return Utils.ParseInteger(value);
		return AppSettings.getInstance().detailviewer_layout();
	}
	
	/**
	 * getProperty already searches the ancestors, so the AppSettings value is reached only when no
	 * bookmark in the chain sets ads_provider.
	 */
	public String ads_provider()
	{
		String val = this.getProperty("ads_provider");
		if(val.length() > 0)
			return val;
		
		if(!this.containerId.equals("G000"))
		{
			Bookmark parent = GroupDataCache.getInstance().getBookmarkById(this.containerId);
			if(parent != null)
			{
				return parent.ads_provider();
			}
		}
		return AppSettings.getInstance().ads_provider();
	}
	
	public String ads_itemview_provider()
	{
		String val = this.getProperty("ads_itemview_provider");
		if(val.length() > 0) return val;
		if(!this.containerId.equals("G000"))
		{
			Bookmark parent = GroupDataCache.getInstance().getBookmarkById(this.containerId);
			if(parent != null)
			{
				return parent.ads_itemview_provider();
			}
		}
		return AppSettings.getInstance().ads_itemview_provider();
	}
	
	public String ads_details_provider()
	{
		String val = this.getProperty("ads_details_provider");
		if(val.length() > 0) return val;
		if(!this.containerId.equals("G000"))
		{
			Bookmark parent = GroupDataCache.getInstance().getBookmarkById(this.containerId);
			if(parent != null)
			{
				return parent.ads_details_provider();
			}
		}
		return AppSettings.getInstance().ads_details_provider();
	}


	/**
	 * The numeric ad settings below parse any non-empty value found on this bookmark or an
	 * ancestor, or else take the AppSettings value.
	 */
	public int ads_auto_refresh_interval()
	{
		String value = this.getProperty("ads_auto_refresh_interval");
		if(value.length() > 0) return Utils.ParseInteger(value);
		return AppSettings.getInstance().ads_auto_refresh_interval();
	}
	public int ads_min_refresh_interval()
	{
		String value = this.getProperty("ads_min_refresh_interval");
		if(value.length() > 0) return Utils.ParseInteger(value);
		return AppSettings.getInstance().ads_min_refresh_interval();
	}
	public int ads_articles_show_every()
	{
		String value = this.getProperty("ads_articles_show_every");
		if(value.length() > 0) return Utils.ParseInteger(value);
		return AppSettings.getInstance().ads_articles_show_every();
	}

	public int ads_articles_show_offset()
	{
		String value = this.getProperty("ads_articles_show_offset");
		if(value.length() > 0) return Utils.ParseInteger(value);
		return AppSettings.getInstance().ads_articles_show_offset();
	}

	public int ads_articles_show_max()
	{
		String value = this.getProperty("ads_articles_show_max");
		if(value.length() > 0) return Utils.ParseInteger(value);
			return AppSettings.getInstance().ads_articles_show_max();
	}

	/**
	 * For the boolean ad settings below, "1" means true, any other non-empty value such as "yes"
	 * means false, and an empty value defers to AppSettings.
	 */
	public boolean ads_articles_show()
	{
		String value = this.getProperty("ads_articles_show");
		if(value.length() > 0) return value.equals("1");
			return AppSettings.getInstance().ads_articles_show();
	}

	public boolean ads_show_list_top()
	{
		// Reads the key with the _fixed suffix, unlike the method name.
		String value = this.getProperty("ads_show_list_top_fixed");
		if(value.length() > 0) return value.equals("1");
			return AppSettings.getInstance().ads_show_list_top_fixed();
	}

	public boolean ads_show_list_bottom()
	{
		String value = this.getProperty("ads_show_list_bottom_fixed");
		if(value.length() > 0) return value.equals("1");
			return AppSettings.getInstance().ads_show_list_bottom_fixed();
	}


	public boolean ads_description_show()
	{
		String value = this.getProperty("ads_description_show");
		if(value.length() > 0) return value.equals("1");
			return AppSettings.getInstance().ads_description_show();
	}

	public boolean ads_fullstory_show()
	{
		String value = this.getProperty("ads_fullstory_show");
		if(value.length() > 0) return value.equals("1");
			return AppSettings.getInstance().ads_fullstory_show();
	}

	public boolean ads_show_top()
	{
		String value = this.getProperty("ads_show_top");
		if(value.length() > 0) return value.equals("1");
			return AppSettings.getInstance().ads_show_top();
	}
	
	public boolean ads_show_detail_top_fixed()
	{
		String value = this.getProperty("ads_show_detail_top_fixed");
		if(value.length() > 0) return value.equals("1");
			return AppSettings.getInstance().ads_show_detail_top_fixed();
	}
	public boolean ads_show_detail_bottom_fixed()
	{
		String value = this.getProperty("ads_show_detail_bottom_fixed");
		if(value.length() > 0) return value.equals("1");
			return AppSettings.getInstance().ads_show_detail_bottom_fixed();
	}
	

	public String admarvel_siteid()
	{
		String val = this.getProperty("admarvel_siteid");
		if(val.length() > 0) return val;
		return AppSettings.getInstance().admarvel_siteid();
	}
	public String yoc_siteid()
	{
		String val = this.getProperty("yoc_siteid");
		if(val.length() > 0) return val;
		return AppSettings.getInstance().yoc_siteid();
	}
	public String admarvel_partnerid()
	{
		String val = this.getProperty("admarvel_partnerid");
		if(val.length() > 0) return val;
		return AppSettings.getInstance().admarvel_partnerid();
	}
	public String dfp_siteid()
	{
		// The value comes from the dfp_networkcode property, not a key named after this method.
		String val = this.getProperty("dfp_networkcode");
		if(val.length() > 0) return val;
		return AppSettings.getInstance().dfp_networkcode();
	}
	public String dfp_adunit()
	{
		String val = this.getProperty("dfp_adunitname");
		if(val.length() > 0) return val;
		return AppSettings.getInstance().dfp_adunit();
	}
	
	
	
	/*	------------------------------------------------
	 * 		Persistence
	 *	------------------------------------------------
	 */

	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {

			// Fields are read in exactly the order Serialize writes them; a change to either
			// method must be mirrored in the other.
			this.Id = reader.readUTF();
			this.Label = reader.readUTF();
			String content = reader.readUTF();
			this.setElements(content);
			this.setAttribute(reader.readUTF());
			this.bExistsWhileEmpty = reader.readBoolean();
			this.bHasManageableContent = reader.readBoolean();
			this.bDefault = reader.readBoolean();
			this.bBrowseable = reader.readBoolean();
			this.nDisplayIndex = reader.readInt();
			this.containerId = reader.readUTF();
			this.adMethod = reader.readUTF();
		
		// Streams older than version 70 have no enclosure section; the enclosure list is replaced
		// only when the stored count is positive.
		if(version >= 70)
		{
			int count = reader.readInt();
			if(count > 0)
			{
				this.enclosures = new ArrayList<Enclosure>();
				for(int i=0; i<count; i++)
				{
					Enclosure item = new Enclosure();
					// The owner id is assigned before the enclosure reads its own fields.
					item.setItemId(this.Id);
					item.Deserialize(reader, version);
					if(item != null)
						this.enclosures.add(item);
				}
			}
		}
		// The property section exists only for versions above 90. A pair whose key maps to a known
		// attribute and whose value is "1" also sets that flag, as handleBehaviorAttributes does.
		if(version > 90)
		{
			int count = reader.readInt();
			if(count > 0)
			{
				for(int i=0;i<count;i++)
				{
					String key = reader.readUTF();
					String value = reader.readUTF();
					Attributes attr = Group.attributeFromKey(key);
					if( (attr != null) && value.equals("1") )
					{
						this.attributes.add(attr);
					}
					setProperty(key, value);
				}
			}
		}
		
		return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
	
			// writeUTF rejects null and strings longer than 65535 encoded bytes, so Id, Label,
			// Content, attrs, containerId and adMethod must be set and within that limit.
			writer.writeUTF(this.Id);
			writer.writeUTF(this.Label);
			writer.writeUTF(this.Content);
			writer.writeUTF(this.attrs);
			writer.writeBoolean(this.bExistsWhileEmpty);
			writer.writeBoolean(this.bHasManageableContent);
			writer.writeBoolean(this.bDefault);
			writer.writeBoolean(this.bBrowseable);
			writer.writeInt(this.nDisplayIndex);
			writer.writeUTF(this.containerId);
			writer.writeUTF(this.adMethod);
		
		// A count is always written, 0 when there is no enclosure list, so the stream always
		// contains the section that Deserialize reads for version 70 and above.
		if(this.enclosures != null)
		{
			int count = this.enclosures.size();
			writer.writeInt(count);
			for(int i=0; i<count; i++)
			{
				this.enclosures.get(i).Serialize(writer);
			}
		}
		else
			writer.writeInt(0);
		
		if(this.properties != null)
		{
			Set<String> set = this.properties.keySet();
			Iterator<String> itr = set.iterator();
			
			// Keys come out in HashMap order, which is not fixed; Deserialize stores each pair by
			// key, so the order does not matter.
			writer.writeInt(set.size());
			
			while(itr.hasNext())
			{
				String key = itr.next();
				writer.writeUTF(key);
				writer.writeUTF(this.properties.get(key));
			}
		}
		else
			writer.writeInt(0);
		
		return true;
	}
}
