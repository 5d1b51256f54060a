/*
 * Instruction screen with an overview of tappable images and a detail panel over it, showing one
 * picture and scrollable text. Tapping an image fills the panel from a fixed table of ids and
 * resources and fades it in. Tapping the panel, or pressing Back while it shows, fades it out.
 * state records which view is wanted, and onAnimationEnd hides the panel at the end of any
 * animation unless state is showDetail.
 */
package de.veltelin.viadroid;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Instruction extends Activity implements
	View.OnClickListener, Animation.AnimationListener{

	LinearLayout overviewLayout;
	LinearLayout detailLayout;
	ImageView detailImage;
	TextView detailText;
	Animation fadeIn;
	Animation fadeOut;
	/**
	 * Null until the first click; onAnimationEnd and onKeyDown treat null the same as
	 * showOverview.
	 */
	ViewMode state;
	
	/**
	 * Walks nested LinearLayouts recursively and registers this activity on every ImageView; other
	 * view types and their children are skipped.
	 */
	void attachClickListeners(View v) {
		if(v instanceof ImageView) 
			((ImageView)v).setOnClickListener(this);
		else if(v instanceof LinearLayout) {
			LinearLayout group = ((LinearLayout) v);
			for(int i = 0; i < group.getChildCount(); i++) {
				attachClickListeners(group.getChildAt(i));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		int textId = 0;
		int imageId = 0;
		// The detail panel's own id closes it; any other id opens it.
		if(id == R.id.instrDetailView) {
			state = ViewMode.showOverview;
			detailLayout.startAnimation(fadeOut);
		}else {
			state = ViewMode.showDetail;
			switch(id) {
			case R.id.instrRobot:
				textId = R.string.instrRobot;
				imageId = R.drawable.instr_robot;
			break;
			case R.id.instrTerminal:
				textId = R.string.instrTerminal;
				imageId = R.drawable.instr_terminal;
			break;
			case R.id.instrWall:
				textId = R.string.instrWall;
				imageId = R.drawable.instr_wall;
			break;
			case R.id.instrDoors:
				textId = R.string.instrDoors;
				imageId = R.drawable.instr_doors;
			break;
			case R.id.instrButtons:
				textId = R.string.instrButtons;
				imageId = R.drawable.instr_buttons;
			break;
			case R.id.instrMemory:
				textId = R.string.instrMemory;
				imageId = R.drawable.instr_memory;
			break;
			case R.id.instrCommands:
				textId = R.string.instrCommands;
				imageId = R.drawable.instr_commands;
			break;
			case R.id.instrExecute:
				textId = R.string.instrExecute;
				imageId = R.drawable.instr_execute;
			break;
			case R.id.instrAbout:
				textId = R.string.instrAbout;
				imageId = R.drawable.instr_about;
			break;
			}
			// A textId of 0 means the id matched no case, so the panel is left as it is.
			if(textId != 0) {
				detailImage.setImageResource(imageId);
				String s = (String)getResources().getText(textId);
				// Resource text may hold a backslash followed by n; each such pair becomes a real
				// line break, so a\nb shows as two lines.
				s = s.replace("\\n", "\n");
				detailText.setText(s);
				// Scrolling back to the top stops new text from opening where the previous text
				// was left.
				detailText.scrollTo(0, 0);
				// The panel is made visible before fadeIn starts; onAnimationEnd then leaves it
				// visible because state is showDetail.
				detailLayout.setVisibility(View.VISIBLE);
				detailLayout.invalidate();
				detailLayout.startAnimation(fadeIn);
			}
		}		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.instruction_overview_layout);
	    
        // The panel is inflated separately and added over the overview with addContentView, so
        // both share the window and visibility decides which one is seen.
        detailLayout = (LinearLayout) View.inflate(this, R.layout.instruction_detail_layout, null);
		overviewLayout = (LinearLayout) findViewById(R.id.instructionOverview);
        detailLayout.setOnClickListener(this);
        addContentView(detailLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // Starts hidden, with the robot entry preloaded so the panel has content before any click.
        detailLayout.setVisibility(View.GONE);
		detailImage = (ImageView)detailLayout.findViewById(R.id.instrDetailImage);
		detailText = (TextView)detailLayout.findViewById(R.id.instrDetailText);
		detailText.setTypeface(GameApplication.typeface);
		detailText.setTextSize(GameApplication.textSize);
		detailText.setMovementMethod(new ScrollingMovementMethod());
		detailImage.setImageResource(R.drawable.instr_robot);
		detailText.setText(R.string.instrRobot);
		
		attachClickListeners(overviewLayout);
		
		fadeIn = new AlphaAnimation(0, 1);
		fadeOut =  new AlphaAnimation(1, 0);
		fadeOut.setDuration(800);
		fadeIn.setDuration(800);
		fadeIn.setAnimationListener(this);
		fadeOut.setAnimationListener(this);
        // Runs with state still null, so when it ends onAnimationEnd keeps the panel gone.
        detailLayout.startAnimation(fadeOut);
        
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Both fades end here: after fadeIn state is showDetail and the panel stays, after fadeOut
		// it is hidden.
		if(state != ViewMode.showDetail)
			detailLayout.setVisibility(View.GONE);		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
	        // Back while the panel shows only closes the panel and consumes the key; otherwise the
	        // key goes to the Activity's default handling.
	        if (event.getAction() == KeyEvent.ACTION_DOWN &&  state == ViewMode.showDetail) {
	        	state = ViewMode.showOverview;
	        	detailLayout.startAnimation(fadeOut);
	        	return true;
	        }
			result = super.onKeyDown(keyCode, event);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
        return result;
	}

}
