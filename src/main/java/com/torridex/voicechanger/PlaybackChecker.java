/*
 * Runnable that polls the home screen's native playback. While playState is 1 and audio is still
 * playing, it reposts the activity's progressUpdater after 300 ms. Once playback has stopped, it
 * finishes play, clears the effect selection and resets playState to 0.
 */
package com.torridex.voicechanger;

import com.almefen.change.voicechanger2.activitys.HomeActivity;

public class PlaybackChecker implements Runnable
{
	
	protected final HomeActivity activity;
	
	public PlaybackChecker(HomeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run() 
	{
		if(activity.voiceEngine != null)
		{
			if(activity.playState == 1)
			{
				
				System.out.println(activity.voiceEngine.isPlaying());
				if(activity.voiceEngine.isPlaying())
				{
					activity.handler.postDelayed(activity.progressUpdater, 300);
					
				}
				else
				{
					activity.voiceEngine.finishPlay();//释放流、
					
					activity.effectsAdapter.setSelected(-1);
					
					activity.playState = 0;
					
				}
			}
		}
	}		

	
}
