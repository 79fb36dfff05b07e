package com.ralnevan.sdk.alarm;

import android.content.Context;

import com.ralnevan.sdk.Preferences;

 /**
  * Walks a delay table in minutes that the subclass supplies. The index is saved in Preferences as
  * "<className>_Index", so it survives restarts, and each subclass needs a distinct class name.
  */
 public abstract class BackOff {
	
	private Context context;
	
	BackOff(Context context){
		this.context = context;
	}
	
	private String getPrefKey(){
		return getClassName() + "_Index" ;
	}
	
	private int getBackoffIndex(){
		return Preferences.getInt(context, getPrefKey(), 0);
	}
	
	/** This return the current backoff in ms **/
	public long getBackoffInMs(){
		int incrementIndex = getBackoffIndex();
		// Example: with the table {1, 5, 30} and index 1, this returns 5 * 60 * 1000 = 300000 ms.
		return getBackOffTimeInMin()[incrementIndex] * 60 * 1000;
	}
	
	/** This will increate the backoff to next level **/
	public void increaseBackoff(){
		int incrementIndex = getBackoffIndex();
		// The index stops at the last entry, so further failures keep the longest delay.
		if(incrementIndex < (getBackOffTimeInMin().length -1)){
			incrementIndex++;
		}
		Preferences.setInt(context, getPrefKey(), incrementIndex);
	}
	
	/** This reset the index to beginning of backoff array**/
	public void resetBackOff(){
		Preferences.setInt(context, getPrefKey(), 0);
	}
	
	public abstract long[] getBackOffTimeInMin();
	
	public abstract String getClassName();
}
