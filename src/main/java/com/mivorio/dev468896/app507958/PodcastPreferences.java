package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast screens' preferences: the play mode, i.e. whether an episode that is not downloaded
 * yet is streamed or downloaded first (PlayerType).
 */
public class PodcastPreferences extends AppCompatActivity {
    static final String KEY_PLAYER_TYPE = "podcast_player_type";

    /** The play mode chosen in the preferences; STREAM until one is chosen. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.podcast_preferences_title);

        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        fragment.addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
