/*
 * Callback that a song list implements so it can be told to reload its songs.
 */
package com.lordevik.shake.bbshake.playlist;

public interface SongListLisener {
	 void reloadSong();
}
