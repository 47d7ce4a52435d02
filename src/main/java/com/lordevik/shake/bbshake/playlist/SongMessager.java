/*
 * Lazily created singleton that holds one SongListLisener and forwards reloadSong to it; release
 * drops the instance so the next getInstance builds a fresh one with no listener.
 */
package com.lordevik.shake.bbshake.playlist;

public class SongMessager{

	private static SongMessager _instance;
	private SongListLisener _songListLisener;
	
	public static SongMessager getInstance(){
		
		if(_instance==null)
			_instance=new SongMessager();
		
		return _instance;
	}
	
	public void putSongListLisener(SongListLisener songLL){
		_songListLisener = songLL;
	}
	
	public void reloadSong(){
		_songListLisener.reloadSong();
	}	
	
	public static void release(){
		_instance=null;
	}
}
