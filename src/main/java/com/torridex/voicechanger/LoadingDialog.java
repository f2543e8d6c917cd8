/*
 * Modal progress dialog that shows a spinning image and a text line, centred over a dimmed window.
 * show restarts the spin animation each time. cancel forwards to the PlayControlListener field
 * with onStart and dismiss forwards to it with onStop, in each case only when it is non-null. A
 * DialogKeyListener consumes the Home and Search keys, and exceptions from the framework show and
 * dismiss are swallowed.
 */
package com.torridex.voicechanger;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.almefen.change.voicechanger2.R;
import com.almefen.change.voicechanger2.moduls.PlayControlListener;

public class LoadingDialog extends Dialog implements DialogInterface.OnCancelListener 
{
	private ImageView progressBar;
	private TextView messageView;
	
	private PlayControlListener task = null;
	private Animation spinAnimation = null;
	
	private Context context = null;
	
	private DialogInterface.OnKeyListener keyListener = new DialogKeyListener(this);

	public LoadingDialog(Context context) 
	{
		super(context, R.style.common_process_dialog_style);
		
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_process_dialog);
		WindowManager.LayoutParams lp = getWindow().getAttributes();       
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		lp.gravity = Gravity.CENTER;  			    		    			        
		// dimAmount 0.45 darkens what lies behind the dialog by just under half, and it only takes
		// effect because FLAG_DIM_BEHIND is added above.
		lp.dimAmount=0.45f;      	       
		getWindow().setAttributes(lp);
		
		messageView = findViewById(R.id.loading_text);
		progressBar = findViewById(R.id.loading_process_dialog_progressBar);
		
		this.context = context;
		spinAnimation = AnimationUtils.loadAnimation(this.context, R.anim.common_anim_rounding);
		
		setOnKeyListener(keyListener);
	}

	/**
	 * dismissable controls whether the back key can cancel the dialog. When true, the dialog also
	 * registers itself as cancel listener, and that onCancel does nothing.
	 */
	public LoadingDialog(Context context, String message, boolean dismissable) 
	{
		this(context);
		setMessage(message);
		setCancelable(dismissable);
		if (dismissable)
		{
			setOnCancelListener(this);
		}
	}

	public void setMessage(String message) 
	{		
			messageView.setText(message);		
		
	}


	@Override
	public void cancel() 
	{
		// The task hears of the cancel before super.cancel closes the dialog, and the close runs
		// dismiss. A cancel therefore reaches the task as onStart followed by onStop.
		cancelTask();
		super.cancel();
		
	}
	
	public void cancelTask()
	{
		if(task != null)
		{
			task.onStart();
		}		
		
	}

	@Override
	public void onCancel(DialogInterface arg0) 
	{	
		
	}

	@Override
	public void dismiss() 
	{
		if(task != null)
		{
			task.onStop();
		}

		// Any exception from the framework dismiss is dropped, so callers need no guard.
		try 
		{

			super.dismiss();
		} 
		catch (Exception e) 
		{

		}
	}


	@Override
	protected void onStop() 
	{
		super.onStop();
		
	}


	@Override
	public void show() 
	{
		
		if (progressBar!= null)
		{
			// clearAnimation comes first so that a dialog shown again starts the spin from the
			// beginning.
			progressBar.clearAnimation();
			progressBar.startAnimation(spinAnimation);
		}
		
		try
		{				
			super.show();			
		} 
		catch (Exception e) 
		{		
			
		}
	}

	
	
}
