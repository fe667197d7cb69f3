/*
 * Plays a door-open sound on a background thread and picks the clip from the default locale's
 * country. A single static MediaPlayer and a static playing flag are shared between StartOpenDoor
 * and StopWait: starting releases any earlier player before creating a new one, and StopWait stops
 * the player only if the flag is set and then releases it.
 */
package com.seldelio.easyBlue;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Locale;

public class RingPlayerDoor {

	static MediaPlayer mp;
	/**
	 * Set true before the new player is created, and read by StopWait to decide whether stop() is
	 * called before release().
	 */
	static boolean isPalying = false;
	public static void StopWait(){
		try {
			if (mp != null){
				if (isPalying) mp.stop();
				mp.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		isPalying = false;
	} 
	public static void  StartOpenDoor(final Context context){
		new Thread() {
			public void run() {
				Log.d("SendMessage"," StartOpenDoor BuildingActivity RingPlayer to--> StartOpenDoor ");  
				try {
				    isPalying = true;
				    // Releases the previous player before it is replaced, so only one player holds
				    // audio resources.
				    if (mp != null){
						mp.release();
					}

					Log.d("SendMessage"," StartOpenDoor RingPlayer Locale.getDefault().getDisplayCountry(): "+Locale.getDefault().getCountry()); 
					// The country code is lowercased and matched with contains: "IL" selects the
					// Hebrew clip, "RU" the Russian one, and any other country, including an empty
					// one, the English clip.
					if (Locale.getDefault().getCountry().toLowerCase().contains("il")
							|| Locale.getDefault().getCountry().toLowerCase().contains("iw")
							|| Locale.getDefault().getCountry().toLowerCase().contains("he")
							)
					{
						mp = MediaPlayer.create(context.getApplicationContext(), R.raw.door_open_heb);
					}
					else if(Locale.getDefault().getCountry().toLowerCase().contains("ru") 
							)
					{
						mp = MediaPlayer.create(context.getApplicationContext(), R.raw.door_open_ru);
					}
					else
					{
						mp = MediaPlayer.create(context.getApplicationContext(), R.raw.door_open_en);
					}
					mp.start();
				
				} catch (Exception e) {
					Log.e("StartOpenDoor"," RingPlayer error"+e); 
					e.printStackTrace();
				}
			}
		}.start();
	}
	public static void  StopOpenDoor(){
		// Only clears the flag, so a later StopWait releases the player without calling stop().
		try {
			isPalying = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
