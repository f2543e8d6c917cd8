/*
 * Key listener for a LoadingDialog that consumes Home and Search key presses by reporting them
 * handled; every other key falls through to the dialog's default handling.
 */
package com.torridex.voicechanger;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class DialogKeyListener implements DialogInterface.OnKeyListener 
{

	final LoadingDialog dialog;
	
	DialogKeyListener(LoadingDialog dlg) 
	{
		dialog = dlg;
	}

	@Override
	public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH) 
		{
			
			
			return true;
		}
		return false;
	}

}
