/*
 * Background job that on the worker thread renders selectedFilePath to the intermediate
 * savedFilePath, using pendingSaveIndex as the code, and then encodes that file with SimpleLame to
 * savePath. onFinish runs through the task's handler. It resets playState, closes the progress
 * dialog, deletes the intermediate file, asks for a media scan of the result and opens
 * SaveFileSoundActivity.
 */
package com.torridex.voicechanger;

import android.content.Intent;

import com.torridex.voicechanger.lame.SimpleLame;
import com.almefen.change.voicechanger2.activitys.HomeActivity;
import com.almefen.change.voicechanger2.activitys.SaveFileSoundActivity;
import com.almefen.change.voicechanger2.recordsound.RecordUtils;

import java.io.File;

public class SaveTask extends BackgroundTask
{
	final HomeActivity activity;
	
	public SaveTask(HomeActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void runTask() 
	{
		int result = activity.voiceEngine.saveSound(activity.selectedFilePath, activity.savedFilePath, activity.pendingSaveIndex);
		
		if(result == 0)
		{
			
			result = activity.voiceEngine.finishSave();//释放流、
			
			SimpleLame.encodeFile(activity.savedFilePath, activity.savePath);
			

		}
		
	}
	
	/**
	 * Runs even when saveSound failed, but not when stop() ended the task, because TaskThread then
	 * skips posting the finish runnable.
	 */
	@Override
	protected void onFinish()
	{
		
		activity.playState = 0;
		
		if(activity.selectedFilePath != null)
		{								

			activity.progressDialog.dismiss(); 
			
			activity.progressDialog = null;
			
		}
		File file = new File(activity.savedFilePath);
		file.delete();	
		File savedFile = new File(activity.savePath);
		if (savedFile.exists())
		{
			try {
				RecordUtils.scanMediaFile(activity, activity.savePath);
			} catch (Exception e) {
				
				
			}
		
		}	
		
		Intent intent = new Intent(activity,SaveFileSoundActivity.class);					
		
		activity.startActivity(intent);
		
		super.onFinish();
	}

	
}
