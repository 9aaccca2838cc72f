/*
 * Receives fetch results for one item: metadata is passed to the owner's showTrackInfo with that
 * item. On error codes -3 and -1 the error text is kept in lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev627090.app652671;

final class AudioMetadataListener implements MetadataFetchTask.ResultListener
  {
    final Audio178147 owner;

    final AudioItem item;

    AudioMetadataListener(Audio178147 activity,
        AudioItem i)
      {
        this.owner = activity;
        this.item = i;
      }

    @Override
    public final void onMetadata(TrackMetadata meta)
      {
        owner.showTrackInfo(item, meta);
      }

    @Override
    public final void onError(String error,
        int code)
      {
        switch (code)
          {
          case -3:
          case -1:
            owner.lastBadHtml = error;
            break;
          }
      }
  }
