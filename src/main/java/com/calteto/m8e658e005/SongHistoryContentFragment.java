/*
 * Shows the song history as a list. Each onResume fetches the "History" endpoint on a background
 * thread and splits every track title into song and artist. It builds a Song for each track,
 * keeping the artwork URL only in live mode, then swaps them into the adapter's list on the UI
 * thread. The adapter is bound once to the songs list in onCreateView, and that list is changed in
 * place and never reassigned, so the adapter keeps seeing it.
 */
package com.calteto.m8e658e005;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View rootView;
    /**
     * The same instance the adapter holds; it is changed only on the UI thread, right before
     * notifyDataSetChanged.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * Kept from onAttach for runOnUiThread; stays null when the context is not an Activity.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");

        // Fetching on every resume refreshes the list each time the screen returns to view.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView myListView = rootView.findViewById(R.id.lvMain);

        myListView.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        // The new list is built on this worker thread and replaces the adapter's list on the UI
        // thread, where the adapter is notified at once.
        new Thread() {
            @Override
            public void run() {
                JSONObject result = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if (result != null) {
                    try {

                        JSONArray tracks = result.getJSONArray("tracks");
                        final ArrayList<Song> history = new ArrayList<>();
                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject currentTrack = tracks.getJSONObject(i);

                            String artist = "";
                            String songName;
                            // Same rule as the now-playing updater: "Artist - Song" gives artist
                            // "Artist" and song "Song", a third part is dropped, and a title that
                            // is exactly " - " gives an empty song.
                            if (!currentTrack.getString("title").contains(" - ")) {
                                songName = currentTrack.getString("title");
                            } else {
                                String[] splitTitle = currentTrack.getString("title").split(" - ");
                                if (splitTitle.length == 0) {
                                    songName = "";
                                } else if (splitTitle.length == 1) {
                                    songName = splitTitle[0];
                                } else {
                                    songName = splitTitle[1];
                                    artist = splitTitle[0];
                                }
                            }

                            // The small artwork URL is kept only in live mode; the large image URL
                            // and the time are always left empty.
                            if (config.getLive()) {
                                history.add(new Song(songName, artist, currentTrack.getString("artwork_url"), "", ""));
                            } else {
                                history.add(new Song(songName, artist, "", "", ""));

                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(history);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        // On a JSON error nothing is swapped in, so the list keeps its previous
                        // contents and the tracks parsed so far are discarded.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
