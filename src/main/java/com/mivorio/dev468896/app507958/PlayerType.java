package com.mivorio.dev468896.app507958;

/**
 * How the podcast screens play a remote episode that is not in the download cache: STREAM plays it
 * from its URL, DOWNLOAD queues it for download first (PodcastPreferences.getPlayerType).
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
