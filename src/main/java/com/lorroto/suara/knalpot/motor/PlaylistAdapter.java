/*
 * Binds a playlist to RecyclerView rows. getItemCount and getItem read the playlist, and a null
 * playlist gives an empty list. onBindViewHolder fills each row from its AudioItem and marks the
 * playlist's current index, which is also the only row that gets a playing or paused label. Each
 * RowHolder passes taps to the click listener. It builds context menus by letting the screen's
 * menu listener add entries first and then appending download and playback entries chosen from the
 * cache state and playback state. setPlaylist swaps the data and redraws every row.
 */
package com.lorroto.suara.knalpot.motor;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's list. A position is a playlist index. Each row shows the track's title
 * and description, and the current track is marked along with whether it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
   /**
    * The screen implements this and receives the adapter position of the tapped row.
    */
   public interface ItemClickListener {
      void onTrackSelected(int position);
   }

   /**
    * The screen adds its own entries here, before the adapter appends the track entries.
    */
   public interface ContextMenuListener {
      void onCreateTrackContextMenu(ContextMenu menu, int position);
   }

   private final Context context;
   private final ContextMenuListener menuListener;
   private final ItemClickListener clickListener;
   private final int rowLayoutId;
   /**
    * Not final because setPlaylist replaces it; null is allowed and gives zero rows.
    */
   private Playlist playlist;

   public PlaylistAdapter(Context context, ContextMenuListener menuListener, ItemClickListener clickListener, Playlist playlist, int rowLayoutId) {
      this.context = context;
      this.menuListener = menuListener;
      this.clickListener = clickListener;
      this.playlist = playlist;
      this.rowLayoutId = rowLayoutId;
   }

   public AudioItem getItem(int position) {
      return this.playlist != null ? this.playlist.itemAt(position) : null;
   }

   /**
    * notifyDataSetChanged rebinds every row, since no per-item difference is worked out.
    */
   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      this.notifyDataSetChanged();
   }

   @Override
   public int getItemCount() {
      return this.playlist != null ? this.playlist.size() : 0;
   }

   @Override
   public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView attaches the row itself; the parent only
      // supplies the layout params.
      return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutId, parent, false));
   }

   @Override
   public void onBindViewHolder(RowHolder holder, int position) {
      AudioItem item = this.getItem(position);
      // A missing item writes empty text, so a recycled row does not keep the previous track's
      // text.
      holder.title.setText(item != null ? item.title : "");
      holder.description.setText(item != null ? item.description : "");
      boolean current = position == this.playlist.currentIndex();
      // Setting the transparent background clears the highlight from a recycled row that was the
      // current one before.
      holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(this.context, R.color.row_current) : Color.TRANSPARENT);
      AudioService.PlaybackState state = this.stateAt(position);
      // stateAt is null for every row except the current one, so only that row gets a label. For
      // example, if the current index is 3 and it is playing, row 3 shows row_playing and the
      // others show "".
      holder.state.setText(state == AudioService.PlaybackState.Playing ? this.context.getString(R.string.row_playing)
              : state == AudioService.PlaybackState.Paused ? this.context.getString(R.string.row_paused) : "");
   }

   /** The playlist's playback state for its current track, null for any other row. */
   private AudioService.PlaybackState stateAt(int position) {
      return this.playlist != null && position == this.playlist.currentIndex() ? this.playlist.playbackState : null;
   }

   /**
    * The download and playback entries (groups 11 to 19 of the screens' onContextItemSelected)
    * that fit the row, with the position as item id.
    */
   private void addTrackEntries(ContextMenu menu, int position) {
      AudioItem item = this.getItem(position);
      if(item == null) {
         return;
      }

      // Download entries appear only for cacheable, non-live items. A null cache counts as nothing
      // queued and nothing cached, so it leads to the two download entries.
      if(item.isCacheable() && !item.source.isLive()) {
         AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
         CacheItem.CacheState cacheState = cache != null ? cache.getState(item.uri) : null;
         // A queued or running download offers only cancel (13), a finished one only delete (19),
         // and anything else offers download-and-play (11) and download (12).
         if(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
         } else if(cache != null && cache.isCached(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
         } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
         }
      }

      AudioService.PlaybackState state = this.stateAt(position);
      // The current row gets pause (16) when playing or play (15) when paused, plus stop (17) and
      // restart (18). Any other row, or the current row in another state, gets play in group 14,
      // so the screen can tell starting a track from resuming one.
      if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
         if(state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
         } else {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
         }

         menu.add(17, position, 0, R.string.audio_context_menu_stop);
         menu.add(18, position, 0, R.string.audio_context_menu_restart);
      } else {
         menu.add(14, position, 0, R.string.audio_context_menu_play);
      }
   }

   /**
    * An inner class, so its listeners can reach the adapter's listeners and addTrackEntries.
    */
   class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView title;
      final TextView description;
      final TextView state;

      RowHolder(View view) {
         super(view);
         this.title = view.findViewById(R.id.row_title);
         this.description = view.findViewById(R.id.row_description);
         this.state = view.findViewById(R.id.row_state);
         view.setOnClickListener(this);
         view.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view) {
         // getAdapterPosition gives the row's position at tap time, not at bind time.
         PlaylistAdapter.this.clickListener.onTrackSelected(this.getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
         // The position is read once, so the screen's entries and the track entries use the same
         // id.
         int position = this.getAdapterPosition();
         PlaylistAdapter.this.menuListener.onCreateTrackContextMenu(menu, position);
         PlaylistAdapter.this.addTrackEntries(menu, position);
      }
   }
}
