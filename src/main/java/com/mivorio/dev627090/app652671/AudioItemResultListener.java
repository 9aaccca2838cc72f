/*
 * Passes the result of a metadata fetch for one audio item back to its Audio178145 screen.
 * Metadata goes to showTrackInfo. On error, only the HTML that comes with codes -3 and -1 is kept,
 * in the owner's lastBadHtml; every other code is ignored.
 */
package com.mivorio.dev627090.app652671;

final class AudioItemResultListener
        implements
            MetadataFetchTask.ResultListener {
    
    final Audio178145 owner;
    final AudioItem item;
    
    AudioItemResultListener(Audio178145 owner,
            AudioItem item
    )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        Audio178145.showTrackInfo(owner, item, metadata);
    }
    
    @Override
    public final void onError(String html, int fetchStatusCode)
    {
        // Keep the HTML that came with these status codes
        switch (fetchStatusCode) {
            case -3:
                // Fall through to...
            case -1:
                // Overwrites any HTML kept from an earlier failed fetch.
                owner.lastBadHtml = html;
                break;
            
            default:
                break;
        }
    }
}
