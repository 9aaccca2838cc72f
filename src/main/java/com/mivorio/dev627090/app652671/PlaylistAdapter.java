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
 * (the play state of the current track). Row taps and row context menus go to the screen.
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
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		setText(holder.title, item.title);
		setText(holder.description, item.description);
		// Only the current track has a play state; Stopped shows nothing.
		AudioService.PlaybackState state = playlist.playerState;
		setText(holder.state, current && state != null && state != AudioService.PlaybackState.Stopped ? state.name() : null);
	}

	private static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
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
			if (clickListener != null)
				clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (itemListener != null)
				itemListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
