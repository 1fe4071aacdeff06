package com.mivorio.dev468896.app507958;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks: finds a track's StreamMetadata in the background and hands it to
 * the callback on the main thread. Nothing is handed on once the task is cancelled.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Callback {
        void onInfoReady(StreamMetadata info);

        /** The lookup for url failed (StreamInfoTask: -1 no status page, -3 no SHOUTcast page); onInfoReady follows. */
        default void onError(String url, int errorCode) {
        }
    }

    final Callback callback;

    protected InfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        if (callback != null) {
            callback.onInfoReady(info);
        }
    }

    /** The title, artist, album and year tags of the retriever's data source. */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        StreamMetadata tags = new StreamMetadata();

        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
