/*
 * Shows the shared Playlist in a RecyclerView and reads it afresh on every bind, so changes need a
 * notify call, which setPlaylist makes. Rows show title, description and, for the current track
 * only, the play state. A view missing from the row layout is null and skipped by setText.
 * RowHolder forwards taps and context-menu creation. The menu receives the screen's own entries
 * first, then the common entries in groups 11 to 19, whose item id is the row position.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row per track in the screen's row layout. A row layout
 * holds a TextView @id/row_title and may hold TextViews @id/row_description and @id/row_state
 * (the play state of the current track). Row taps and row context menus go to the screen; the
 * row menu then offers the cache and player entries that every screen handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface AdapterClickListener {
		void onItemClick(int position);
	}

	public interface AdapterItemListener {
		/** Menu items use the position as their id. */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final AdapterClickListener clickListener;
	private final AdapterItemListener itemListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterItemListener itemListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.itemListener = itemListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	public Object getItem(int position) {
		// Returns null when there is no playlist or the position is out of range.
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Positions bound here come from getItemCount, so the item exists as long as the playlist
		// hasn't changed since the last notify.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// The activated state lets the row's background mark the current track.
		holder.itemView.setActivated(current);
		setText(holder.title, item.title);
		setText(holder.description, item.description);
		// Only the current track has a play state; Stopped shows nothing.
		AudioService.PlaybackState state = playlist.playerState;
		// Shows the constant's name as written in the enum; any other row, or a null or Stopped
		// state, hides the view.
		setText(holder.state, current && state != null && state != AudioService.PlaybackState.Stopped ? state.name() : null);
	}

	/**
	 * Groups 11 to 19 of the screens' onContextItemSelected, each where its handler acts (14 and 15
	 * play alike, so Play is offered once). Cancel and delete need the running cache's state.
	 */
	private void addCacheAndPlayerEntries(ContextMenu menu, int position) {
		AudioItem item = (AudioItem) getItem(position);
		if (item == null)
			return;
		// Read from the static field each time the menu opens. It is null while the cache service
		// isn't running; then no cancel or delete entries appear.
		CacheManager cache = AudioCacheService.running;
		if (item.isDownloadable()) {
			// The group is the handler's case, the item id is the row position so the handler
			// knows which track, and order 0 keeps insertion order.
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		CacheItem.CacheState state = cache == null ? null : cache.getStatus(item.uri);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		// Pause, stop and rewind are offered only on the current track's row.
		if (playlist.isCurrentIndex(position)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
		if (cache != null && cache.hasFile(item.uri))
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
	}

	private static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
			// Null or empty text hides the view as GONE, so it takes no space in the row.
			view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the data is changing, and
			// the listener then receives -1.
			if (clickListener != null)
				clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (itemListener != null)
				itemListener.onCreateItemContextMenu(menu, getAdapterPosition());
			// Runs after the screen's items, so the common entries come last. At position -1,
			// getItem returns null and nothing is added.
			addCacheAndPlayerEntries(menu, getAdapterPosition());
		}
	}
}
