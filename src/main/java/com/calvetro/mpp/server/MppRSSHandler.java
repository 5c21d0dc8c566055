/*
 * Builds bookmark, feed and item objects from a server XML response, read through SAX, and puts
 * them into the shared group and item caches. startElement branches on the element's local name:
 * it creates objects or opens a StringBuilder for text, and characters appends to that builder
 * only while it is open. endElement uses the text for the closing element and drops the builder
 * after every end tag. Fields hold the current bookmark (a stack linked by parent ids under a
 * synthetic root), feed, item and enclosure, so nested elements attach to whatever is current when
 * they open. Bookmarks and feeds go into the temporary group cache returned by getNewCache,
 * channels and items fill bookmark items in the item cache, and error elements can clear the auth
 * token or start background threads.
 */
package com.calvetro.mpp.server;

import android.content.Context;
import android.content.Intent;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.data.saxAttributesWrapper;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MppRSSHandler extends DefaultHandler {
    private static final String		TAG = "MppRSSHandler";

    /**
     * Element names are compared with the SAX local name argument, so a namespace prefix in the
     * qualified name does not change the match.
     */
    private static final String		tagFeed = "feed";
    private static final String		tagChannel = "channel";
    private static final String		tagItem = "item";
    private static final String		tagFreenews = "freenews";
    private static final String		tagEnclosure = "enclosure";
    private static final String		tagTitle = "title";
    private static final String		tagLink = "link";
    private static final String		tagAuthor = "author";
    private static final String		tagDate = "date";
    private static final String		tagDesc = "description";
    private static final String		tagError = "error";
    private static final String		tagBehavior = "behavior";
    private static final String		tagAuth = "authorization";
    private static final String		tagToken = "token";
    private static final String		tagWeb = "web";
    private static final String		tagArticles = "articles";
    private static final String		tagRemain = "remain";
    private static final String		tagBookmark = "bookmark";

    /**
     * Attribute names passed to atts.getValue; feed and tagFeed hold the same text but are used
     * for an attribute and an element respectively.
     */
    private static final String		id = "id";
    private static final String		position = "p";
    private static final String		feedKey = "key";
    private static final String		feedP1 = "p1";
    private static final String		timestamp = "t";
    private static final String		guid = "guid";
    private static final String		feed = "feed";
    private static final String		feedURL = "url";
    private static final String		headline = "hl";
    private static final String		exact = "exact";
    private static final String		dup = "dup";
    /**
     * Its length is cut from the front of search item ids, so an id of "SR42" is stored as "42".
     */
    private static final String		SEARCHRESULT = "SR";
    /**
     * Enclosure text that starts with this prefix is stored as the enclosure URL; any other text
     * is stored as its content.
     */
    private static final String		HTTPVALUE = "http://";
    private static final String		TVALUE = "t";
    private static final String		HVALUE = "h";
    private static final String		UNDERSCORE = "_";
    private static final String		UVALUE = "u";
    private static final String		FVALUE = "f";
    
    /**
     * Non-null only from the start of a text-bearing element until the next end tag, so characters
     * outside those elements are ignored.
     */
    private StringBuilder			sbToken = null;

    private RssItem					currentItem = null;
    private Feed					currentFeed = null;
    private Enclosure				currentEnclosure = null;

    private ItemsDataCache			iCache = null;
    private GroupDataCache			gCache = null;
    private GroupDataCache			gCacheTemp = null;

    private MppRSS					mMppRSS = null;
    private MppSearch				mMppSearch = null;
    private Bookmark				currentBookmark = null;

    private BookmarkItem			bookmarkItem = null;
    /**
     * Set by the first bookmark element or by a recreate error action; once set, channel ids are
     * looked up in the temporary cache, and callers read it through getAccountChanged.
     */
    private boolean					accountChanged = false;
    /**
     * Set when an authorization element opens and never cleared here, so any later error end tag
     * in the same parse sets the auth whitelist value to "0".
     */
    private boolean					inAuth = false;
    /**
     * True between channel start and end; while true, a title element does not rename the current
     * feed.
     */
    private boolean					inChannel = false;
    
    /**
     * Read once per handler, so a configuration change during a parse has no effect on it.
     */
    private boolean					dupItemsEnabled = Configuration.dupItemsEnabled();
    /**
     * A one-entry memo of the last dup feed id that resolved and its bookmark id, so consecutive
     * dup items from the same feed skip the cache lookups.
     */
    private String					curDupFeed = "";
    private String					curDupBookmark = "";

	private static final String		action = "action";
	private static final String		recreate = "recreate";
	private static final String		auth = "auth";
	private static final String		paid = "paid";
	private static final String		resources = "resources";
	private static final String		ttl = "ttl";
	private static final String		token = "token";

	/**
	 * Both flags are set while an error element opens and acted on when it closes.
	 */
	private boolean					actionRecreate = false;
	private boolean					actionRefreshResources = false;
	private String					outdatedResources = "";
	/**
	 * Holds behavior attributes seen while no bookmark is current, for use when the root element
	 * closes.
	 */
	private saxAttributesWrapper	behaviorAttributes = null;
	
    /**
     * Both constructors bind the same caches and set only one owner; a non-null mMppSearch puts
     * channel and item handling into search mode.
     */
    public MppRSSHandler(MppRSS ps) {
        super();
        iCache = ItemsDataCache.getInstance();
        gCache = GroupDataCache.getInstance();
        gCacheTemp = GroupDataCache.getTempInstance();
        mMppRSS = ps;
    }

    public MppRSSHandler(MppSearch ps) {
        super();
        iCache = ItemsDataCache.getInstance();
        gCache = GroupDataCache.getInstance();
        gCacheTemp = GroupDataCache.getTempInstance();
        mMppSearch = ps;
    }

    /**
     * Returns the temporary cache this parse fills with bookmarks and feeds.
     */
    public GroupDataCache  getNewCache(){
    	return gCacheTemp;
    }
    
    public boolean getAccountChanged(){
    	return accountChanged;
    }
    
    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) {        
        if (name.equals(tagFreenews)) {
        	// The root's token attribute is stored only when present; a missing one leaves the
        	// saved root token as it was.
        	String rootToken = atts.getValue(token);

        	if (rootToken != null) {
        		AppSettings.getInstance().setRootToken(rootToken);
        	}
        	
        } else if (name.equals(tagBookmark)) {
            // The first bookmark element in a response creates a synthetic root and sets
            // accountChanged (which a recreate error may have set already). After that, channels
            // look up feeds in the temporary cache instead of the main one.
            if ((accountChanged == false) || (currentBookmark == null)) {
                Configuration.clear_upgrade_flag();
                
            	// The synthetic root has the fixed id G000, and every top-level bookmark gets it
            	// as its parent.
            	Bookmark rootBookmark = new Bookmark();
                rootBookmark.Label = "All Bookmarks";
                rootBookmark.Id = "G000";
                gCacheTemp.addBookmark(rootBookmark);
            	currentBookmark = rootBookmark;
            	accountChanged = true;
            } 

            // The f image is read only when a non-empty u image exists, so a bookmark gets zero,
            // one or two image enclosures.
            String	bID = atts.getValue(id);
            String	url = atts.getValue(UVALUE);
            Bookmark bookmark = new Bookmark();
            
            bookmark.Id = bID;
            
			if (url != null && !url.equals("")) {
	            bookmark.addImageEnclosure(url);

	            url = atts.getValue(FVALUE);
	            if (url != null && !url.equals("")) {
		            bookmark.addImageEnclosure(url);
	            }
			}            	

            // Recording the parent id lets endElement return to the parent by looking it up in the
            // temporary cache.
            bookmark.setParentId(currentBookmark.Id);
            
            // add as a child to the parent
            currentBookmark.addElement(bID);
            
            // set current to the new one 
            currentBookmark = bookmark;

            // now that all properties (feeds) are associated to the correct Bookmark, add it into the cache
            gCacheTemp.addBookmark(bookmark);

        } else if (name.equals(tagFeed)) {
            String	fID = atts.getValue(id);
            String	fHeadline = atts.getValue(headline);
            atts.getValue(feedKey);
            String	fParam1 = atts.getValue(feedP1);
            String fURL = atts.getValue(feedURL);

            // A new feed inherits the id and attribute of the enclosing bookmark when one is
            // current; a feed outside any bookmark has neither.
            currentFeed = new Feed();

            if (currentBookmark != null) {
                currentFeed.BookmarkId = currentBookmark.Id;
            	currentFeed.setAttribute(currentBookmark.getAttribute());
            }

            currentFeed.Id = fID;
            
            if(fHeadline != null)
            {
            	if(Diagnostics.getInstance().isEnabled(3))
            		Diagnostics.i(TAG, "hl=1, currentFeed.setHeadline(TRUE)");
            	// A present hl value turns headline on only when it is exactly "1"; any other
            	// value turns it off, and a missing one leaves the default.
            	currentFeed.setHeadline(fHeadline.equals("1"));
            }
            if(fURL != null)
            {
            	currentFeed.Link = fURL;
            }
            if(fParam1 != null)
            {
            	currentFeed.Label = fParam1;
            }

            // Every attribute, including id, hl, url and p1 already mapped above, is also passed
            // through setFeedAttribute under its local name.
            int count = atts.getLength();

            for (int i = 0; i < count; i++) {
                String key = atts.getLocalName(i);
                String value = atts.getValue(i);

                currentFeed.setFeedAttribute(key, value);
            }

            gCacheTemp.addFeed(currentFeed);
            
        } else if (name.equals(tagChannel)) {
            String	fID = atts.getValue(id);
            String	fToken = atts.getValue(token);
			String	fExact = atts.getValue(exact);

			// Search responses ignore the channel id and always use the fixed search feed.
			inChannel = true;
            if (mMppSearch != null) {
				// Clear out the existing search bookmark
				gCache.getSearchBookmark();
				currentFeed = gCache.getFeedById(GroupDataCache.SEARCH_FEED);
					
				// Clearing the search bookmark item makes each search response replace the
				// previous results.
				bookmarkItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
				if (bookmarkItem != null) {
					Diagnostics.i(TAG, "clearing BookmarkItem id: " + bookmarkItem.Id + "; label: " + bookmarkItem.Label);
					bookmarkItem.clear();
				}
            } else if (accountChanged) {
            	// After the account changes, feeds from this response exist only in the temporary
            	// cache.
            	currentFeed  = gCacheTemp.getFeedById(fID);
            } else {
            	currentFeed = gCache.getFeedById(fID);
            }

        	// An unknown channel id leaves currentFeed null, so that channel's items are skipped
        	// unless the search fixup below finds a feed.
        	if(currentFeed != null)
            {
            	bookmarkItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
            	if(bookmarkItem == null) {
            		// Create a new bookmark Item in the cache...
            		bookmarkItem = new BookmarkItem(currentFeed.BookmarkId);
            		iCache.AddBookmarkItem(bookmarkItem);
            	}

            	// Exact is true only for the value "1"; any other value or a missing attribute
            	// sets it false.
            	if (fExact != null) {
            		currentFeed.setExact(fExact.equals("1"));
            	} else {
	            	currentFeed.setExact(false);
            	}
            	
            	// A headline feed empties its bookmark item at each channel start, so its items
            	// replace the old ones, and positions are counted again from 1.
            	if(currentFeed.isHeadline()) // clear headline
            	{
            		if(Diagnostics.getInstance().isEnabled(3))
            			Diagnostics.i(TAG, "currentFeed.isHeadline(), clearing BookmarkItem");
            		
            		bookmarkItem.clear();
            	}
            	bookmarkItem.setAttribute(currentFeed.getAttribute());

            	if(Diagnostics.getInstance().isEnabled(4))
                	Diagnostics.d(TAG, "Current Boookmark : " + bookmarkItem.Id + ":" + bookmarkItem.Label );
            	
            	// A missing or empty ttl leaves the bookmark item's TTL unchanged.
            	String	fTTL = atts.getValue(ttl);
            	if(fTTL != null && !fTTL.equals(""))
            	{
            		if(Diagnostics.getInstance().isEnabled(4))
            			Diagnostics.d(TAG, "TTL = " + fTTL);
            		
            		bookmarkItem.setTTL(Utils.ParseInteger(fTTL));
            	}
            	bookmarkItem.LoadBookmarkItem(false);
            	
            	// The channel token is stored even when the attribute is absent, which sets it to
            	// null.
            	currentFeed.setToken(fToken);
            }
            
        } else if (name.equals(tagItem)) {
        	// Runs only in search mode when no channel has set up a feed and bookmark item; items
        	// without a channel attribute that resolves still get no feed.
        	if ((mMppSearch != null) && 
				 ((bookmarkItem == null) || (currentFeed == null))) {
    			// Search results may arrive without a channel; resolve feed and bookmark from the item
        		Diagnostics.w(TAG,"MppSearch: Fixing up feed and bookmark search results");
				String channelID =  atts.getValue("channel");
				currentBookmark = GroupDataCache.getInstance().getSearchBookmark();

				currentFeed = gCache.getFeedById(channelID);
	    		if (currentFeed != null) {
	    			bookmarkItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
	            	if(bookmarkItem == null) {
	            		bookmarkItem = new BookmarkItem(currentFeed.BookmarkId);
	            		iCache.AddBookmarkItem(bookmarkItem);
	            	}
	    		}
        	}
            // Items with no resolved feed or bookmark item create nothing, and their child
            // elements find currentItem null.
            if (bookmarkItem != null && currentFeed != null) {
                currentItem = new RssItem();

                currentItem.setAttribute(currentFeed.getAttribute());
            	currentItem.setBookmarkId(bookmarkItem.Id);
                currentItem.setFeedId(currentFeed.Id);
                
                String itemid = atts.getValue(id);
                if (mMppSearch != null) {
	               	itemid = itemid.substring(SEARCHRESULT.length());
                }
	            currentItem.setItemId(itemid);

	            String	str = atts.getValue(paid);
	            // Paid is set only for the value "1"; otherwise the item keeps its default.
	            if (str != null && str.equals("1")) {
                    currentItem.setPaid(true);
	            }
                //  item may not have a position value (eg: search results)
	            str = atts.getValue(position);
	            if (str != null) {
	              	// One positioned item switches the whole bookmark item to sorting by position.
	              	bookmarkItem.setSortByPosition();
		              currentItem.setPosition(str);

				} else if(currentFeed.isHeadline()) {
	                // The position is one past the current item count; items are added at their
	                // end tags, so after a headline clear the first item gets 1 and the next gets
	                // 2.
	                currentItem.setPosition(bookmarkItem.getItemsCount() + 1);
				}

                str = atts.getValue(timestamp);
                if (str != null) {
                	// Timestamps shorter than 13 digits are treated as seconds and padded to
                	// milliseconds, so "1234567890" becomes "1234567890000" before parsing.
                	if (str.length() < 13)
                		str = str.concat("000");
                	currentItem.setTimestamp( Utils.ParseLong( str ) );
                }
                
                // The guid attribute is read only for store items.
                if(currentItem.isStore())
                {
                	str = atts.getValue(guid);
                	if (str != null) {
                       	currentItem.setGUID(str);
                	}
                }
                
                // A dup item records the item it duplicates and, through its feed attribute, that
                // feed's bookmark, found in the main cache and then in the temporary cache.
                if (dupItemsEnabled) {
                	if ((str = atts.getValue(dup)) != null) 
                	{	
                		currentItem.setDupItemId(str);
                    	
                		if ((str = atts.getValue(feed)) != null) 
                    	{	
                    		if (str.equals(curDupFeed)) {
                        		currentItem.setDupBookmark(curDupBookmark);
                        	} 
                        	else 
                        	{
                        		String feedId = str;
	                	    	Feed feed = gCache.getFeedById(feedId);
	                	    	if(feed == null)
	                	    		feed = gCacheTemp.getFeedById(feedId);
	                	    	
	                	    	if (feed != null) 
	                	    	{
	                        		// The memo is updated only after a lookup succeeds, so a
	                        		// failed feed id is looked up again for every item that names
	                        		// it.
	                        		curDupFeed = feedId;
	                        		
	                        		currentItem.setDupBookmark(feed.BookmarkId);
	                        		curDupBookmark = feed.BookmarkId;
	                	    	} else {
	                	    		Diagnostics.e(TAG, "Failed to find dup feed = " + feedId);
	                	    	}
                        	}
                    	} else {
                    		Diagnostics.e(TAG, "DUP FEED missing for item id="+currentItem.getId());
                    	}
                	}
                }
            }

        } else if (name.equals(tagEnclosure)) {
            // A missing u attribute becomes an empty URL, which the enclosure's text may replace
            // at its end tag.
            String	url = atts.getValue(UVALUE);
            if (url == null) {
                url = "";
            }
            sbToken = new StringBuilder();

            if (currentItem != null) {
                // Without a current item no enclosure is created, and the end tag then skips it.
                currentEnclosure = new Enclosure(atts.getValue(TVALUE), url, currentItem.getId());	// Tagged content
            } else {
                Diagnostics.w(TAG, "startElement - enclosure, currentItem is null!");
            }

        } else if (name.equals(tagTitle)) {
            // The h hash becomes the title id only for items in non-exact bookmark items that are
            // not sports content.
            sbToken = new StringBuilder();

            if (bookmarkItem != null &&
                currentItem != null &&
                !bookmarkItem.isExact() && 
                !currentItem.isSportsContent()) {
                String hash = atts.getValue(HVALUE);
                if (hash != null ) {
                   currentItem.setTitleId(hash);
                }
            }

        } else if (name.equals(tagError)) {
        	// An auth value of "1" clears the stored auth token and opens the subscription screen;
        	// FLAG_ACTIVITY_NEW_TASK is needed because it starts from the application context, not
        	// from an activity.
        	String sauth = atts.getValue(auth);
        	if (sauth != null) {
	        	if (sauth.equals("1")) {
	        		// authentication failure
	                Diagnostics.w(TAG, "authentication token is invalid or corrupt");
	        		AppSettings.getInstance().setAuthToken("");
	
	        		Context appContext = Configuration.getApplicationContext();
	                if (appContext != null) {
	                	Intent intent = new Intent();
	                	
	                	intent.setAction("com.example.newsapp.MANAGE_SUBSCRIPTION");
	                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                	
	                	appContext.startActivity(intent);
	                }
	        	}
        	}
        	
        	// A recreate action also sets accountChanged, so later channels look up feeds in the
        	// temporary cache.
        	String actionValue = atts.getValue(action);
        	if (actionValue != null) {
	        	if (actionValue.equals(recreate)) {	        	
	        		actionRecreate = true;
	        		accountChanged = true;
	        	}
        	}

        	// Each error element overwrites this value, and a missing resources attribute sets it
        	// to null.
        	outdatedResources = atts.getValue(resources);
        	if (outdatedResources != null) {
        		Diagnostics.i(TAG, "resources are out of date for: " + outdatedResources);
        		actionRefreshResources = true; 
        	}
        	
            sbToken = new StringBuilder();

        } else if (name.equals(tagBehavior)) {
        	// Behavior attributes go straight to the current bookmark; without one they are copied
        	// into a new wrapper, which replaces any earlier wrapper.
        	if (currentBookmark != null) {
        		currentBookmark.handleBehaviorAttributes(atts);
        	} else {
        		behaviorAttributes = new saxAttributesWrapper();
        		
	            int count = atts.getLength();
	            for (int i = 0; i < count; i++) {
	                String key = atts.getLocalName(i);
	                String value = atts.getValue(i);
	                
	                behaviorAttributes.setAttribute(key,  value);
	            }
        	}
        	
        } else if (name.equals(tagAuth)) {
        	// The buffer is opened here, but only a token end tag saves text; text directly inside
        	// authorization is discarded when any child closes.
        	sbToken = new StringBuilder();
        	inAuth = true;
        	
        } else if (name.equals(tagDesc)) {
        	// These elements only open a buffer; their text is used in endElement.
        	sbToken = new StringBuilder();

        } else if (name.equals(tagAuthor)) {
        	sbToken = new StringBuilder();

        } else if (name.equals(tagLink)) {
        	sbToken = new StringBuilder();

        } else if (name.equals(tagDate)) {
        	sbToken = new StringBuilder();

        } else if (name.equals(tagWeb)) {
        	sbToken = new StringBuilder();

        } else if (name.equals(tagToken)) {
        	sbToken = new StringBuilder();

        } else if (name.equals(tagArticles)) {
        	sbToken = new StringBuilder();

        } else if (name.equals(tagRemain)) {
        	sbToken = new StringBuilder();

        }

    }

    @Override
    public void endElement(String uri, String name, String qName)
            throws SAXException {
        // The error text goes to whichever owner was set. Recreate takes precedence over a
        // resource refresh, so at most one background thread starts per error element.
        if (name.equals(tagError)) {
            if (sbToken != null) {
                Diagnostics.e(TAG,sbToken.toString() );
                if (mMppRSS != null) {
                	mMppRSS.setErrorResponse(sbToken);
                } else if (mMppSearch != null) {
                	mMppSearch.setErrorResponse(sbToken);
                }
            }
            if (actionRecreate) {
            	// User data is cleared, then the new user request runs on its own thread with a
            	// 5000 ms connect timeout and 3 retries.
            	MppNewUser ps = new MppNewUser(null, false, true);            	
            	ps.ClearUserData();
            	ps.setConnectTimeout(5000);
            	ps.setRetryCount(3);
            	new Thread(ps).start();
            } else if (actionRefreshResources) {
        		Diagnostics.i(TAG, "resources are out of date, scheduling update for: " + outdatedResources);
            	MppResource updateRes = new MppResource(null, outdatedResources);
            	new Thread(updateRes).start();
            }
            
            if (inAuth) {
                AppSettings.getInstance().setAuthWL("0");
            }

        } else if (name.equals(tagToken)) {
            if (sbToken != null) {
                // The whitelist value "1" and the token text are saved together.
                AppSettings.getInstance().setAuthWL("1");
            	AppSettings.getInstance().setAuthToken(sbToken.toString());
            }

        } else if (name.equals(tagBookmark)) {
            if(Diagnostics.getInstance().isEnabled(4))
            	Diagnostics.d(TAG, "End Bookmark:" + currentBookmark);

            // The bookmark item keeps only feeds still in this bookmark's content, which holds the
            // feed ids and child bookmark ids added during the element.
            BookmarkItem bItem = iCache.getBookmarkItemById(currentBookmark.Id);
            if (bItem != null) {
            	bItem.purgeInvalidFeeds( currentBookmark.getContent() );
            }

            // pop this bookmark off the stack by assigning current to parent
            currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());                            
            
        } else if (name.equals(tagFeed)) {
            if (currentFeed != null) {
                if(Diagnostics.getInstance().isEnabled(4))
                	Diagnostics.d(TAG, "End Feed:" + currentFeed.toString());
                // The feed is registered as content of its bookmark. A missing bookmark item is
                // created, marked dirty and given the bookmark's label. A feed outside any
                // bookmark has neither.
                if (currentBookmark != null) {
                    currentBookmark.addElement(currentFeed.Id);
                    BookmarkItem bItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
                    if (bItem == null) {
                    	BookmarkItem newBookmarkItem = new BookmarkItem(currentFeed.BookmarkId);
                    	iCache.AddBookmarkItem(newBookmarkItem);
                    	newBookmarkItem.SetDirty();
                    	newBookmarkItem.Label = currentBookmark.Label;
                    }
                }
                // Reset so titles and links that follow outside a feed element do not change this
                // feed.
                currentFeed = null;
            }

        } else if (name.equals(tagChannel)) {
        	if (bookmarkItem != null) {
				// The bookmark item is timestamped and sorted once per channel, after all its
				// items have been added.
				bookmarkItem.setLastUpdatedNow();
				
				bookmarkItem.Sort();
			}
            currentFeed = null;
            inChannel = false;

        } else if (name.equals(tagItem)) {
            // A dup item whose dup bookmark equals its own bookmark is logged and dropped; every
            // other item is added to the current bookmark item.
            if (bookmarkItem != null && currentItem != null) {
                // Don't add ourselves to our own list of dups
            	if (!currentItem.isDupItem() ||
            		(!currentItem.getBookmarkId().equals(currentItem.getDupBookmark()))) {
            		if(Diagnostics.getInstance().isEnabled(5))
	                	Diagnostics.v(TAG, bookmarkItem.toString() + " - AddItem " + currentItem.toString());

	                bookmarkItem.AddItem(currentItem);

            	} else {
            		Diagnostics.e(TAG, "INVALID DUP item, Bookmark=DupBookmark, " + currentItem.toString());
            	}
            }

            // Cleared even when the item was not added, so later titles and links do not go to it.
            currentItem = null;

        } else if (name.equals(tagEnclosure)) {
            if (currentItem != null && currentEnclosure != null) {
                String content = sbToken.toString();

            	if (content.startsWith(HTTPVALUE)) {
                    currentEnclosure.setUrl(content);
                } else {
                    currentEnclosure.setContent(content);	// Tagged content
                }

            	// The enclosure is tagged with the item's bookmark and added to the item only when
            	// both exist.
            	currentEnclosure.setBookmark(currentItem.getBookmarkId());
            	currentItem.addEnclosure(currentEnclosure);
            	currentEnclosure = null;
            }

        } else if (name.equals(tagTitle)) {
            // Title text goes first to the current item, then to the feed (only outside a
            // channel), then to the bookmark; a feed title "_World_News_ " becomes "WorldNews".
            if (currentItem != null && sbToken != null) {
                currentItem.setTitleRaw(sbToken.toString());
            } else if (sbToken != null ) {
            	if (currentFeed != null) {
            		if (!inChannel) {
            			currentFeed.Label = sbToken.toString().replaceAll(UNDERSCORE, "").trim();
            		}
            	} else if (currentBookmark != null) {
                    currentBookmark.Label = sbToken.toString().trim();
            	}
            }

        } else if (name.equals(tagWeb)) {
            if (currentFeed != null && sbToken != null ) {
                // Web text is kept only on a current feed and is ignored inside items that have no
                // feed.
                currentFeed.Web = sbToken.toString();
            }
        } else if (name.equals(tagLink)) {
            // An item link takes precedence; otherwise the text becomes the feed's link and
            // replaces any url attribute.
            if (currentItem != null && sbToken != null) {
                currentItem.setItemLink(sbToken.toString());
            } else if (currentFeed != null && sbToken != null) {
            	currentFeed.Link = sbToken.toString();
            }

        } else if (name.equals(tagDesc)) {
            if (currentItem != null && sbToken != null) {
                // The builder itself is passed, not a string copy of its text.
                currentItem.setAbstract(sbToken);
            }

        } else if (name.equals(tagAuthor)) {
            if (currentItem != null && sbToken != null) {
                currentItem.setAuthor(sbToken.toString());
            }

        } else if (name.equals(tagDate)) {
            if (currentItem != null && sbToken != null) {
                // This end tag comes after the item's start, so date text overrides a timestamp
                // taken from the t attribute.
                currentItem.setTimestamp( sbToken.toString() );
            }

        } else if (name.equals(tagArticles)) {
            if (bookmarkItem != null && currentFeed != null) {
                // Removes articles of this feed that are absent from the listed text.
                bookmarkItem.purgeInvalidArticles(currentFeed.Id, sbToken.toString());
            }

        } else if (name.equals(tagRemain) ) { 
        	// The remain text builder goes to whichever owner was set.
        	if (mMppRSS != null) {
        		mMppRSS.setResponseString(sbToken);
        	} else if (mMppSearch != null) {
	        	mMppSearch.setResponseString(sbToken);
        	}
        	
        } else if (name.equals(tagFreenews) ) {
        	// Behavior attributes saved before any bookmark are applied to app settings with the
        	// temporary cache once the whole response has been read.
        	if (behaviorAttributes != null) {
        		AppSettings.getInstance().handleBehaviorAttributes(gCacheTemp, behaviorAttributes);
        	}
        	
        }
        // Clearing after every end tag means text between a child's end and its parent's end is
        // not captured.
        sbToken = null;
    }

    /**
     * SAX may split one text node across several calls, so pieces are appended to the open buffer.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (sbToken != null) {
            sbToken.append(ch, start, length);
        }
    }
}
