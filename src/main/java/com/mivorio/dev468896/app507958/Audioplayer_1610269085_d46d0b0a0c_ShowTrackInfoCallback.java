/*
 * Hands the metadata found for item to the owner's showTrackInfo.
 */
package com.mivorio.dev468896.app507958;

// Receives the results of a stream metadata lookup
final class Audioplayer_1610269085_d46d0b0a0c_ShowTrackInfoCallback implements InfoTask.Callback {
	final AudioItem item;
    
    Audioplayer_1610269085_d46d0b0a0c_ShowTrackInfoCallback(Audioplayer_1610269085_d46d0b0a0c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfoReady(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store s in lastHtml; for any other code the call does nothing
        // and the previous value remains.
        if(i == -3 || i == -1)
            owner.lastHtml = s;
    }
    
    final Audioplayer_1610269085_d46d0b0a0c owner;
}
