/*
 * Runs a scripted tutorial on top of PlayActivity. The constructor loads the step list from a .tl
 * script and prepares a blink-and-scale highlight and a looping colour animator. Each
 * showCurrentStep call clears the previous highlight and advances one step. Button steps highlight
 * a view and return, and text steps show their text and continue at once. Move steps and plain
 * steps set activity.running and schedule MSG_DISPLAY_TUTORIAL_BACKGROUND. update then reschedules
 * that message every 20 ms until the camera move or panel fade completes, and calls
 * showCurrentStep again.
 */
package de.veltelin.viadroid;

import android.animation.AnimatorInflater;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.veltelin.geometry.Vector3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TutorialOverlay {
	PlayActivity activity;
	private ArrayList<TutorialStep> steps = null;	
	/**
	 * -1 means no step yet; nextStep increments before reading, so the first call returns index 0.
	 */
	private int stepIndex = -1;
	
	TutorialOverlay(PlayActivity host, String script) 
	{
		activity = host;
		loadSteps(script);
		highlightAnimation = new AnimationSet (false);
		AlphaAnimation blinkAnimation = new AlphaAnimation(1.0f, 0.1f);
		blinkAnimation.setDuration(800);    
		blinkAnimation.setInterpolator(new LinearInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		
		// ArgbEvaluator makes the animator interpolate its values as ARGB colours; the resource's
		// own duration and repeat settings are overridden here.
		colorAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(activity, R.animator.bgcoloranim);
		colorAnimator.setEvaluator(new ArgbEvaluator());
		colorAnimator.setDuration(800);
		colorAnimator.setInterpolator(new LinearInterpolator());
		colorAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		colorAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		
		nextButton = (Button) activity.findViewById(R.id.tutorialTextViewButton);
		tutorialText = (TextView) activity.findViewById(R.id.tutorialTextView);
		nextButton.setVisibility(View.INVISIBLE);
		tutorialText.setVisibility(View.INVISIBLE);
		
		
		highlightAnimation.addAnimation(blinkAnimation);
		
		ScaleAnimation scaleAnimation = new ScaleAnimation(
                0.8f, 1.2f, 0.8f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
		
		highlightAnimation.addAnimation(scaleAnimation);
		
		scaleAnimation.setDuration(500);    
		scaleAnimation.setInterpolator(new LinearInterpolator());
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		scaleAnimation.setRepeatMode(Animation.REVERSE);
	}
	
	public TutorialStep nextStep() 
	{
		stepIndex++;
		// Past the last step this returns null, and stepIndex keeps growing with each call, so
		// currentStep stays null too.
		return stepIndex >= steps.size()? null : steps.get(stepIndex);
	}
	
	void loadSteps(String file) {
		steps = new ArrayList<TutorialStep>();
		try {
			file = file + ".tl";

			InputStream fileInput = GameApplication.assetLoader.openAsset(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
			String line = reader.readLine();
			int lineIndex = 0;
			
			while(line != null) {
				lineIndex++;
				String[] args = line.split("/");
				
				line = reader.readLine();
				if (args[0].compareTo("ST")== 0) {
					
					String text = "missing text on line " + lineIndex;
					if (args.length > 1) {
						text = args[1];
					}
					steps.add(new TextStep(text.replace("\\n","\n")));
				}else
				if (args[0].compareTo("MT")== 0) {
					int faceX = Integer.parseInt(args[1]);
					int faceY = Integer.parseInt(args[2]);
					int locX = Integer.parseInt(args[3]);
					int locY = Integer.parseInt(args[4]);
					int moves = Integer.parseInt(args[5]);
					steps.add(new MoveStep(faceX, faceY,locX, locY, moves));
				}else
				if (args[0].compareTo("WB")== 0) {
					// Button names map to resource ids, except sub4 and sub2, which give
					// Program.columns times 4 and times 2; unknown names give 0.
					int buttonID;
					
					if (args[1].compareTo("forward") == 0)
						buttonID = R.id.forwardButton;
					else
					if (args[1].compareTo("turn_left") == 0)
						buttonID = R.id.leftButton;
					else
					if (args[1].compareTo("turn_right") == 0)
						buttonID = R.id.rightButton;
					else							
					if (args[1].compareTo("next") == 0)
						buttonID = R.id.tutorialTextViewButton;
					else
					if (args[1].compareTo("execute") == 0)
						buttonID = R.id.executeButton;
					else
					if (args[1].compareTo("sub4") == 0)
						buttonID = Program.columns * 4;
					else
					if (args[1].compareTo("sub2") == 0)
						buttonID = Program.columns * 2;
					else
					if (args[1].compareTo("return") == 0)
						buttonID = R.id.returnButton;
					else
					if (args[1].compareTo("call2") == 0)
						buttonID = R.id.call1tButton;
					else
					if (args[1].compareTo("call4") == 0)
						buttonID = R.id.call2Button;
					else
					if (args[1].compareTo("jmp4") == 0)
						buttonID = R.id.jmp2tButton;
					else
					if (args[1].compareTo("if_not") == 0)
						buttonID = R.id.ifNotFrontButton;
					else						
						buttonID = 0;						
					steps.add(new ButtonStep(buttonID, args[2]));
				}else
				if (args[0].compareTo("BC")== 0) {
					steps.add(new TutorialStep());
				}
			}			
			reader.close();
		}catch(IOException e) {
			e.printStackTrace();
		}

	}
	
	public TutorialStep currentStep() 
	{
		// Returns null before the first nextStep call and after the last step.
		return (stepIndex >= 0 && stepIndex < steps.size()) ? steps.get(stepIndex) : null;
	}
	
	Button nextButton;
	TextView tutorialText;
	private AnimationSet highlightAnimation;
	private ObjectAnimator colorAnimator;
	
	void showCurrentStep()
	{		
		if (nextButton.getVisibility() == View.VISIBLE) {
			nextButton.setVisibility(View.INVISIBLE);
			tutorialText.setVisibility(View.INVISIBLE);					
		}
		
		// Ends the previous highlight by stopping both animations and restoring the background.
		// Views whose grandparent is programButtons get a transparent background; all other views
		// get the saved drawable.
		if (highlightedView != null) {
			colorAnimator.cancel();
			highlightedView.clearAnimation();
			if (((View)highlightedView.getParent().getParent()).getId() == R.id.programButtons)
				highlightedView.setBackgroundColor(Color.TRANSPARENT);
			else 
				highlightedView.setBackgroundDrawable(savedBackground);
			highlightedView = null;
		}
		TutorialStep step = nextStep(); 
		if (step == null) {
			tutorialText.setVisibility(View.INVISIBLE);
		}else
		if (step instanceof ButtonStep) {					
			int buttonId = ((ButtonStep)step).getButtonId();
			highlightedView = activity.findViewById(buttonId);
			if (buttonId == R.id.tutorialTextViewButton)
				highlightedView.setVisibility(View.VISIBLE);
			
			savedBackground = highlightedView.getBackground();			
			highlightedView.startAnimation(highlightAnimation);
			colorAnimator.setTarget(highlightedView);
			colorAnimator.start();
	
		}else
		if (step instanceof MoveStep) {
			activity.running = true;					
			MoveStep ms = (MoveStep)step;
			// With cellSize 10, cameraY 1 gives a camera height of -15, and the drive target
			// always sits at height -5.
			activity.cameraTarget = new Vector3(ms.cameraX*MazeModels.cellSize,-(ms.cameraY+0.5f)*MazeModels.cellSize,ms.cameraZ*MazeModels.cellSize);					
			activity.driveTarget = new Vector3(ms.driveX*MazeModels.cellSize,-(0.5)*MazeModels.cellSize,ms.driveZ*MazeModels.cellSize);
			activity.handler.sendEmptyMessageDelayed(GameHandler.MSG_DISPLAY_TUTORIAL_BACKGROUND, 20);					
		} else
		if (step instanceof TextStep) {
			TextStep ts = (TextStep)step;
			tutorialText.setText(ts.text);					
			tutorialText.setVisibility(View.VISIBLE);
			tutorialText.setAlpha(1.0f);
			// Text steps do not wait: the next step runs at once. Two ST lines in a row leave only
			// the second text, and text at the end of the script is hidden again.
			showCurrentStep();
		}else {
			// Plain steps fade the control panel in from transparent through update.
			activity.controlPanelView.setAlpha(0.0f);
			activity.controlPanelView.setVisibility(View.VISIBLE);
			activity.running = true;
			activity.handler.sendEmptyMessageDelayed(GameHandler.MSG_DISPLAY_TUTORIAL_BACKGROUND, 20);
		}
	}
	View highlightedView = null;
	private Drawable savedBackground;
	
	/**
	 * Advances one 20 ms tick. For a move step, the look-at point moves 0.2 units toward
	 * driveTarget per tick until within 0.1, so a 10-unit gap takes 50 ticks; the step ends only
	 * when that is done and moveCameraToward reports finished. Otherwise the control panel's alpha
	 * rises by 0.02 per tick, roughly 50 ticks from 0 to full.
	 */
	void update() 
	{
		if (currentStep() instanceof MoveStep)	{
			boolean finished = activity.moveCameraToward(activity.cameraTarget, 20);
			if (activity.driveTarget.distanceTo(activity.lookAtPoint) > 0.1) {
				Vector3 direction = activity.driveTarget.subtract(activity.lookAtPoint);
				direction = direction.normalize();
				direction.scale(0.2f);
				activity.lookAtPoint.add(direction);
			}else if (finished){
				activity.running = false;
				showCurrentStep();
				return;
			}
		}
		else {
			float alpha = activity.controlPanelView.getAlpha();
			if (alpha < 1.0f)
				alpha += 0.02;
			activity.controlPanelView.setAlpha(alpha);
			if (alpha >= 1.0f){
				activity.running = false;
				activity.controlView.invalidate();
				showCurrentStep();
				return;
			}
		}
		activity.handler.sendEmptyMessageDelayed(GameHandler.MSG_DISPLAY_TUTORIAL_BACKGROUND, 20);
	}
	
}
