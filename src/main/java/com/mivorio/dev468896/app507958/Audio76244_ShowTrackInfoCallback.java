package com.mivorio.dev468896.app507958;

final class Audio76244_ShowTrackInfoCallback implements InfoTask.Callback
{
    final /* synthetic */ Audio76244 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio76244_ShowTrackInfoCallback(final Audio76244 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the returned text in lastBadHtml; any other code leaves it
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onInfoReady(final StreamMetadata streamMetadata) {
        this.this$0.showShoutcastInfo(this.val$item, streamMetadata);
    }
}
