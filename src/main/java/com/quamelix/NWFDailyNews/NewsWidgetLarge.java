/*
 * Renders the large home-screen news widget and clears its state when the last instance is
 * removed. buildUpdate reads the widget's group and position from the shared WidgetDataCache and
 * asks getNextItem for the item in the requested direction. It then picks a layout: a soccer or
 * football scoreboard when the parsed event has exactly two participants, otherwise a headline
 * view with thumbnail, age, title and summary. Taps on the story open a viewer, and the arrow,
 * refresh and play buttons send actions to UpdateService. When no item comes back it shows a
 * loading or empty layout, or the initial setup layout if the group's bookmark cannot be found.
 */
package com.quamelix.NWFDailyNews;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.util.Date;

public class NewsWidgetLarge extends NewsWidget {

  static final private String TAG = "NewsWidgetLarge";
  
  @Override
  public void onDisabled(Context ctx) {
    // Stops UpdateService, then drops the scheduled updates and cached widget entries stored under
    // this class's name.
    Diagnostics.w(TAG, "OnDisabled()");
    
    ctx.stopService(new Intent(ctx, UpdateService.class));

    UpdateService.removeUpdate(NewsWidgetLarge.class.getName());
    WidgetDataCache.getInstance().removeAllWidgets(NewsWidgetLarge.class.getName());
  }

  /**
   * Builds the large widget views for the item at the widget's current position,
   * moved in the given direction.
   */
  public static RemoteViews buildUpdate(Context ctx, int widgetId, int direction, boolean refresh) {
    Diagnostics.d(TAG, "Building update: " + widgetId);

    // Configuration gets the context and is initialized before any cache or settings lookup below.
    Configuration.setApplicationContext(ctx);
    Configuration.InitializeProperties(); 
    
    WidgetDataCache   dCache    = WidgetDataCache.getInstance();  
    String            groupId   = dCache.getCategoryId(widgetId);
    // The bookmark may be null when the group id is unknown; that case ends in the initial setup
    // layout at the bottom.
    Bookmark          bmark     = GroupDataCache.getInstance().getBookmarkById(groupId);
    Resources         res       = ctx.getResources();
    RemoteViews       views     = null;

    Intent            configIntent    =     new Intent(ctx, WidgetConfigureActivity.class);
                      configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                      configIntent.putExtra("widgetId", widgetId);
    // Request code widgetId gives each widget instance its own PendingIntent, and
    // FLAG_UPDATE_CURRENT replaces the extras of one that already exists.
    PendingIntent     pendingConfig   =     PendingIntent.getActivity(ctx, widgetId,
                                                                      configIntent,
                                                                      PendingIntent.FLAG_UPDATE_CURRENT);
    int               position  = dCache.getPosition(widgetId);
    
    Diagnostics.d(TAG, "Bookmark is at position: " + position + " direction:" + direction);

    // A null result means there is nothing to show at this position, which leads to the loading or
    // empty branch.
    BaseItem nItem = getNextItem(ctx, widgetId, groupId,  position, direction, refresh);
    
    if (nItem != null) {
      String  originalItemId = nItem.getId();  // We need to save the real item id to bring up the correct page

      // A duplicate is swapped for the item it resolves to for display, while originalItemId still
      // addresses the viewer.
      if (nItem.isDupItem()) {
        nItem = nItem.resolveDupItem();
      }
      // The scoreboard layouts are used only for two-participant events; with any other count or
      // no parsed event, views stays null and the headline layout below is built instead.
      if (nItem.isSoccerContent())
      {
        SoccerEvent soccerEvent = (SoccerEvent)nItem.getParsedContent();
        if (soccerEvent != null && soccerEvent.getParticipantCount() == 2)
        {
          views = new RemoteViews(ctx.getPackageName(), R.layout.widget_soccer_large); 
          views = getSoccerViews(ctx, views, nItem, widgetId);
        }
      }else if (nItem.isFootballContent())
      {
        FootballEvent footballEvent = (FootballEvent)nItem.getParsedContent();
        if (footballEvent != null && footballEvent.getParticipantCount() == 2)
        {
          views = new RemoteViews(ctx.getPackageName(), R.layout.widget_football_large); 
          views = getFootballViews(ctx, views, nItem, widgetId);
        }
      }
      if(views ==null)
      {
        views = new RemoteViews(ctx.getPackageName(), R.layout.widget_news_large);

        Enclosure       thumb  = null;
        
        // The thumbnail is consulted only when image downloads are enabled, so with downloads off
        // the placeholder drawable below is always used.
        if (AppSettings.getInstance().getDownloadImages() == true) {
          thumb  = nItem.getThumbnail();
        }
  
        if (thumb != null) {
          Bitmap  bitmap = thumb.getBitmap();
          if (bitmap != null) {
            views.setImageViewBitmap(R.id.headline_image, bitmap);
            views.setViewVisibility(R.id.headline_image, View.VISIBLE);
          } else {
            int     iconId     = Utils.getDrawableResource(ctx, groupId, true);

            views.setImageViewResource(R.id.headline_image, iconId);
            views.setViewVisibility(R.id.headline_image, View.VISIBLE);
            
            thumb.setImageReadyListener(new WidgetImageListener(ctx, widgetId), null);
          }
        } else {
          // Without a thumbnail, feed items get the RSS placeholder and all other items the
          // generic one.
          if (nItem.isFeed()) {
            views.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);       
          } else {
            views.setImageViewResource(R.id.headline_image, R.drawable.thumb);
          }
          views.setViewVisibility(R.id.headline_image, View.VISIBLE);
        }
  
        // Dated items show their age relative to now; undated items get an empty timestamp.
        if (nItem.isUndated() == false) {
          long now =  new Date().getTime();
          
          String formated_time = Utils.formatTimeSince(ctx, now, nItem.getTimestampLong());
          
          views.setTextViewText(R.id.timestamp, formated_time);
        } else {
          views.setTextViewText(R.id.timestamp, "");
        }

        // The span covers the whole title: normal weight once the story has been read, bold while
        // it is unread.
        SpannableString s = new SpannableString(nItem.getTitle());
        if (nItem.isStoryRead() == true) {
          s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nItem.getTitle().length(), 0);
        } else {
          s.setSpan(new StyleSpan(Typeface.BOLD), 0, nItem.getTitle().length(), 0);          
        }
        
        views.setTextViewText(R.id.headline_title, s);
        
        String story_text = nItem.getAbstractText(); 
        if (story_text != null && story_text.length() > 0) {
          // Line breaks are converted before the tags are stripped; in the other order every <br/>
          // would be lost. For example, "a<br/><b>b</b>" becomes "a", a newline, then "b". Null or
          // empty text passes through unchanged.
          story_text = story_text.replaceAll("\\<br/>", "\n");
          story_text = story_text.replaceAll("\\<.*?>", "");
        }
        views.setTextViewText(R.id.story_summary, story_text);
      }
      Intent  updateIntent;
      // Photo items open the image viewer and all other items the item viewer, with the same
      // extras either way.
      if (nItem.isPhoto()) {
        updateIntent  =  new Intent(ctx, ImageViewerActivity.class);
      } else {
        updateIntent  =  new Intent(ctx, ItemViewerActivity.class);
      }

      updateIntent.putExtra("restoreState", false);
      updateIntent.putExtra("BOOKMARKID", groupId);
      updateIntent.putExtra("STORY_ID", originalItemId);
      updateIntent.putExtra("widgetId", widgetId);

      
      Diagnostics.d(TAG, "UpdateIntent:" + originalItemId);
      
      // This shares request code widgetId with the config intent but targets a different activity,
      // so the two PendingIntents stay distinct.
      PendingIntent pending = PendingIntent.getActivity(ctx, widgetId,
          updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.story_layout, pending);

      //Previous Button
      int               pos  = dCache.getPosition(widgetId);
      // At the first item the button gets the disabled icon and an ACTION_DISABLED intent with no
      // widget id. The service intents here share one request code and differ only by action.
      if (pos > 0) {
        Intent  update  = new Intent("com.quamelix.NWFDailyNews.ACTION_PREV");

        update.setClass(ctx, UpdateService.class);
        update.putExtra("widgetId", widgetId);
        
        views.setOnClickPendingIntent(R.id.left,
            PendingIntent.getService(ctx, widgetId, update, PendingIntent.FLAG_UPDATE_CURRENT));  
        views.setImageViewResource(R.id.left, R.drawable.widget_previous);
      } else {
        Intent  update  = new Intent("com.quamelix.NWFDailyNews.ACTION_DISABLED");

        update.setClass(ctx, UpdateService.class);
        views.setOnClickPendingIntent(R.id.left,
            PendingIntent.getService(ctx, widgetId, update, PendingIntent.FLAG_UPDATE_CURRENT));  
        views.setImageViewResource(R.id.left, R.drawable.widget_previous_disabled);
      }

      //Next Button
      if (pos < (dCache.getCount(widgetId) - 1)) {
        Intent  update = new Intent("com.quamelix.NWFDailyNews.ACTION_NEXT");

        update.setClass(ctx, UpdateService.class);
        update.putExtra("widgetId", widgetId);
        
        views.setOnClickPendingIntent(R.id.right,
                PendingIntent.getService(ctx, widgetId, update, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setImageViewResource(R.id.right, R.drawable.widget_next);
      } else {
        Intent  update = new Intent("com.quamelix.NWFDailyNews.ACTION_DISABLED");

        update.setClass(ctx, UpdateService.class);

        views.setOnClickPendingIntent(R.id.right,
            PendingIntent.getService(ctx, widgetId, update, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setImageViewResource(R.id.right, R.drawable.widget_next_disabled);
      }

      //Refresh Button
      if (refresh) {
        Intent  update = new Intent("com.quamelix.NWFDailyNews.ACTION_DISABLED");

        update.setClass(ctx, UpdateService.class);
        views.setOnClickPendingIntent(R.id.refresh,
            PendingIntent.getService(ctx, widgetId, update, PendingIntent.FLAG_UPDATE_CURRENT));  
        views.setImageViewResource(R.id.refresh, R.drawable.widget_stop_dark);
      } else {
        Intent  update = new Intent("com.quamelix.NWFDailyNews.ACTION_REFRESH");

        update.setClass(ctx, UpdateService.class);
        update.putExtra("widgetId", widgetId);
        
        views.setOnClickPendingIntent(R.id.refresh,
            PendingIntent.getService(ctx, widgetId, update, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setImageViewResource(R.id.refresh, R.drawable.widget_refresh);
      }

      //Play Button
      Intent  update = new Intent("com.quamelix.NWFDailyNews.ACTION_PLAY");
      update.setClass(ctx, UpdateService.class);
      update.putExtra("widgetId", widgetId);
      
      // The play button always sends ACTION_PLAY; only its icon follows the cached play mode,
      // showing pause while playing.
      views.setImageViewResource(R.id.play, (dCache.isPlayMode(widgetId))
          ? R.drawable.widget_pause : R.drawable.widget_play);
      views.setOnClickPendingIntent(R.id.play,
          PendingIntent.getService(ctx, widgetId, update, PendingIntent.FLAG_UPDATE_CURRENT));

      // The category label is blank when the bookmark is null, and tapping the title area opens
      // configuration.
      views.setTextViewText(R.id.category, (bmark != null) ? bmark.Label : "");
      views.setOnClickPendingIntent(R.id.title_layout, pendingConfig);
    } else {
      if (bmark !=null) 
      {
        int             count      = dCache.getCount(widgetId);
        boolean         updating   = dCache.getServerUpdating(widgetId);
 
        views = new RemoteViews(ctx.getPackageName(), R.layout.widget_loading_large);
        views.setTextViewText(R.id.category, bmark.Label);
         
        // The "no stories" or "no scores" text appears only when the cache holds zero items and
        // the server is not updating. A count of 0 during an update, or any nonzero count, shows
        // the loading text.
        if (count == 0 && updating == false) {
          if (bmark.isSportsScore()) {
            views.setTextViewText(R.id.loading, res.getString(R.string.no_scores));
          } else {
            views.setTextViewText(R.id.loading, res.getString(R.string.no_stories));
          }
        } else {
          views.setTextViewText(R.id.loading, res.getString(R.string.loading_headlines));
        }
      
        Diagnostics.w(TAG, "buildUpdate couldn't find data - count: " + count + " server updating? " + updating);
        
        views.setOnClickPendingIntent(R.id.title_layout, pendingConfig);
      } else {
        Diagnostics.w(TAG, "buildUpdate bookmark is null - category not found");

        // With no bookmark, the initial layout is shown and its button opens widget configuration.
        views = new RemoteViews(ctx.getPackageName(), R.layout.widget_initial);
        views.setOnClickPendingIntent(R.id.widget_config, pendingConfig);        
      }
    }
    
    return views;
  }
}
