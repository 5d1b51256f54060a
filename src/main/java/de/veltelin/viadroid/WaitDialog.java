package de.veltelin.viadroid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/** Dialog displaying a waiting message */
public class WaitDialog extends Dialog implements View.OnClickListener
{
	/** Placeholder view */
	View placeholder = null;
	
	/** Button allowing the user to proceed */
	Button proceedButton;
	
	/** Callback notified when the dialog is cancelled or the user proceeds */
	CancelCallback listener;
	
	/** Initialize dialog with given message, callback, 
	 *  and indicator if the progress indicator shall be displayed */
	public WaitDialog(Context context, String msg, CancelCallback callback, boolean showProgress)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater li = LayoutInflater.from(context);
		// The proceed button starts invisible; showProceedButton reveals it.
		View v = li.inflate(R.layout.addialog_layout, null);
		setContentView(v);
		proceedButton = (Button)v.findViewById(R.id.dialogProceedButton);
		proceedButton.setTypeface(GameApplication.typeface);
		proceedButton.setVisibility(View.INVISIBLE);
		proceedButton.setOnClickListener(this);
		
		if(!showProgress)
			v.findViewById(R.id.progressBar).setVisibility(View.GONE);
		
		TextView view = (TextView)v.findViewById(R.id.waitForText);
		view.setTypeface(GameApplication.typeface);
		// Messages longer than 120 characters use two thirds of the normal text size.
		view.setTextSize(msg.length() > 120 ? GameApplication.textSize*2/3 : GameApplication.textSize);
		view.setTextColor(Color.WHITE);
		view.setVisibility(View.VISIBLE);
		// Literal backslash-n sequences in the message become real line breaks.
		view.setText(msg.replace("\\n", "\n"));
		
		listener = callback;
		// A cancel listener is only set when a callback exists, so without one cancelling notifies
		// nobody.
		if(listener != null)		setOnCancelListener(new CancelListener(this));
		setOnDismissListener(new DismissListener(this));
		
		placeholder = new View(context);
	}
	
	/** Show button allowing user to proceed with loading, and make progress indicator invisible */
	public void showProceedButton()
	{
		proceedButton.setVisibility(View.VISIBLE);
		View v = findViewById(R.id.progressBar);
		// The progress bar may already be GONE when it was not requested; it is only hidden if it
		// is currently visible.
		if(v.getVisibility() == View.VISIBLE)
			v.setVisibility(View.INVISIBLE);
		invalidateOptionsMenu();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		// The dialog is dismissed before the callback runs; the callback receives false for
		// proceeding.
		dismiss();
		if(listener != null)
			listener.onResult(false);
	}
}
