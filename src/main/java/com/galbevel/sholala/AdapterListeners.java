/*
 * Builds each podcast row's subtitle from the episode's publication date. When a cache is set and
 * holds the episode's uri, its cache status is added too. Swapping the cache redraws all rows at
 * once.
 */
package com.galbevel.sholala;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * The listeners of the list adapters, and the podcast screen's list adapter, which shows each
 * episode with its date and its status in the download cache.
 */
public class AdapterListeners extends PlaylistAdapter {

    /** Told of a tap on a row; a negative position means none. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Builds a row's context menu; a negative position means none. */
    public interface ContextMenuListener {
        void onCreateContextMenu(android.view.ContextMenu menu, int position);
    }

    private AudioCache cacheService;

    public AdapterListeners(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, AudioCacheService cacheService) {
        super(context, clickListener, menuListener, playlist, R.layout.podcast_list_row);
        this.cacheService = cacheService;
    }

    /** The cache whose status the rows show; null shows none. */
    public void setCacheService(AudioCache cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    @Override
    protected CharSequence describe(AudioItem item) {
        // A date the parser cannot read gives null here, so the date part is left empty instead of
        // failing.
        Date date = DateParser.parse(item.pubDate);
        String text = date == null ? "" : DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE);
        if (cacheService != null && cacheService.hasItem(item.uri)) {
            String status = cacheService.getStatus(item.uri).getText(context);
            // An empty status text is left out. Otherwise it follows the date after a middle dot:
            // date D and status S give "D · S", and no date gives just "S".
            if (status.length() > 0)
                text = text.length() > 0 ? text + " · " + status : status;
        }
        return text;
    }
}
