/*
 * Supplies song rows to an Android list: the adapter holds the caller's song list, and getView
 * reuses or inflates a song_item row, fills its title, artist and time, and passes the image URL
 * to its ImageLoader with an avatar drawable.
 */
package com.calteto.m8e658e005;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter
{
  Context ctx;
  LayoutInflater lInflater;
  ArrayList<Song> objects;
  public ImageLoader imageLoader;

  SongHistoryListAdapter(Context context, ArrayList<Song> songs)
  {
    this.ctx = context;
    // The list is stored by reference, so later changes to it show in getCount and getView.
    this.objects = songs;
    this.lInflater = (LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.imageLoader = new ImageLoader();
    this.imageLoader.clearCache();
  }

  public int getCount()
  {
    return this.objects.size();
  }

  public Object getItem(int position)
  {
    return this.objects.get(position);
  }

  public long getItemId(int position)
  {
    // Positions serve as ids, so an item's id shifts when earlier items are removed.
    return position;
  }

  Song getSong(int position)
  {
    return (Song)getItem(position);
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = convertView;
    // Recycled rows are refilled; inflating with attachToRoot false leaves adding the row to the
    // list itself.
    if (view == null)
      view = this.lInflater.inflate(R.layout.song_item, parent, false);
    // For a position past the end, or a null song, the row is returned unchanged.
    if (position < getCount())
    {
      Song song = getSong(position);
      if (song != null)
      {
        ((TextView)view.findViewById(R.id.songTitle)).setText(song.title);
        ((TextView)view.findViewById(R.id.songArtist)).setText(song.artist);
        ((TextView)view.findViewById(R.id.songTime)).setText(song.time);
        ImageView imageView = view.findViewById(R.id.songImage);
        this.imageLoader.DisplayImage(song.imageUrl, imageView, R.drawable.avatar);
      }
    }
    return view;
  }
}
