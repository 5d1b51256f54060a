/*
 * Runs one playable maze section: it loads the level named by the intent action, builds the 3D
 * scene and camera, and lays a command-button panel and program grid over an OpenGL view that
 * redraws only on request. Touch gestures add to pan, zoom and spin velocities, and the buttons
 * edit the program, change the speed level or start and stop the program runner. Two timed state
 * machines drive the scripted camera work: stepCamera for the intro and stepDrive for the outro,
 * which scores stars and returns the result. Both reschedule themselves on handler at absolute
 * times kept in nextTickTime. The running flag is shared between them and blocks touch input while
 * either one plays.
 */
package de.veltelin.viadroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltelin.geometry.Attributes;
import com.veltelin.geometry.Camera;
import com.veltelin.geometry.Config;
import com.veltelin.geometry.Engine;
import com.veltelin.geometry.Matrix4;
import com.veltelin.geometry.Vector3;
import com.veltelin.geometry.Viewport;

/**
 * The activity listens to clicks from every program button, the execute and speed buttons and the
 * tutorial text button, and routes all of them through onClick by view id.
 */
public class PlayActivity extends Activity implements View.OnClickListener {
    GLSurfaceView glView;
    private LinearLayout buttonRows;
    private View sidePanel;
    /**
     * startExecution resets elapsedTime to zero, and the outro reads it as milliseconds before
     * converting it to seconds in place for scoring.
     */
    long startTime;
    long elapsedTime;
    private TextView speedLabel;
    private WaitDialog messageDialog;
    /**
     * These hold the current phase of the intro (stepCamera) and the outro (stepDrive) state
     * machines.
     */
    IntroStep cameraPhase;
    OutroStep drivePhase;
    RelativeLayout controlPanelView;
    RelativeLayout controlView;
    ImageView controlPanelBackground;
    Button executeButton;
    TextView tutorialTextView;
    /**
     * cameraTarget is where moveCameraToward steers the camera, and driveTarget is the point the
     * outro's look-at point slides toward.
     */
    Vector3 cameraTarget;
    Vector3 driveTarget;
    /**
     * This is the absolute uptime in milliseconds of the next scheduled animation tick. Each phase
     * adds its delay to the previous value rather than to the current clock, so the step timing
     * does not drift with handler latency.
     */
    long nextTickTime;
    /**
     * The camera speed in world units per millisecond, raised and lowered by moveCameraToward
     * across calls.
     */
    float moveSpeed;
    Viewport viewport = null;
    Engine scene = null;
    private GameRenderer renderer = null;
    Camera camera = null;
    Attributes clearColor = new Attributes(0, 0, 0);
    Vector3 lookAtPoint = new Vector3(0.0f, 0.0f, 0.0f);
    Matrix4 touchHelper = new Matrix4();
    Program programState = null;
    CommandGrid programView = null;
    ProgramRunner programRunner = null;
    /**
     * This is the robot's snapped pose taken right after the section loads.
     */
    Pose checkpoint = null;
    String sectionPath = null;
    TutorialOverlay tutorial = null;
    View fadeOverlay = null;
    /**
     * Counts ticks of the intro's final spin phase, which ends after 100 ticks.
     */
    int frameCounter = 0;
    /**
     * The value 300 is only a default, because onCreate overwrites it with the control panel's
     * width.
     */
    int viewWidth = 300;

    /**
     * The speed level ranges from 0 to 4 and is clamped by onClick; 2 is labelled "realtime".
     */
    int speedLevel = 2;
    /**
     * The velocities are volatile, so writes made by the touch handler and the intro on the UI
     * thread become visible to any other thread that reads them.
     */
    volatile float spinVelocity = 0;
    volatile float zoomVelocity = 0;
    volatile float panVelocityX = 0;
    volatile float panVelocityY = 0;
    /**
     * These hold the last seen positions of the first and second finger; -1 means no touch has
     * been recorded yet.
     */
    private float touchX = -1;
    private float touchY = -1;
    private float touchX2 = -1;
    private float touchY2 = -1;
    Level level = null;
    volatile boolean running = false;    // true while an intro or outro animation runs
    boolean restartOnResume = false;    // a tutorial's run stopped by onPause
    GameHandler handler = new GameHandler(this);

    /**
     * Enables or disables every command image button in the two button rows, tinting disabled ones
     * gray. The execute and speed buttons are not in these rows, so Abort stays usable while a
     * program runs.
     */
    private void setControlsEnabled(boolean enabled) {
        // Grayscale filter for disabled buttons
        ColorMatrix grayscaleColorMatrix = new ColorMatrix();
        // Saturation 0 turns the matrix into a grayscale conversion.
        grayscaleColorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(grayscaleColorMatrix);

        ImageButton b;
        for (int row = 0; row < 2; ++row) {
            LinearLayout l = (LinearLayout) buttonRows.getChildAt(row);
            for (int col = 0; col < l.getChildCount(); ++col) {
                b = (ImageButton) l.getChildAt(col);
                // Slots without a drawable are skipped entirely, so they are neither disabled nor
                // tinted.
                if (b.getDrawable() == null) {
                    continue;
                }
                // mutate gives this button its own drawable state, so the color filter does not
                // spread to other views that share the same drawable resource.
                b.getDrawable().mutate();
                b.setEnabled(enabled);
                if (enabled) {
                    b.getDrawable().clearColorFilter();
                } else {
                    b.getDrawable().setColorFilter(colorFilter);
                }
            }
        }
    }

    /**
     * Goes back to the main screen by reusing the incoming intent, extras included, retargeted to
     * MainActivity without a transition animation, and finishes this activity.
     */
    final void returnToMain() {
        Intent i = getIntent();
        i.setClass(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    long lastTouchTime = 0;
    long fpsWindowStart = 0;
    long touchCount = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action;
        boolean relevant = false;

        // touchCount counts touch events inside a one-second window that restarts whenever at
        // least 1000 ms have passed since it began.
        if (SystemClock.uptimeMillis() - fpsWindowStart >= 1000) {
            touchCount = 0;
            fpsWindowStart = SystemClock.uptimeMillis();
        }
        touchCount++;

        // While an intro or outro animation runs, the event is reported as not consumed and the
        // camera velocities are left alone.
        if (running) {
            return relevant;
        }
        try {
            action = event.getAction() & MotionEvent.ACTION_MASK;

            // With one finger, each move adds the drag distance divided by -100 to the pan
            // velocities. For example, dragging 50 px to the right adds -0.5 to panVelocityX.
            if (event.getPointerCount() < 2) // Controling position
            {
                if (action == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                    relevant = true;
                } else if (action == MotionEvent.ACTION_UP) {
                    relevant = true;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float dx = event.getX() - touchX;
                    float dy = event.getY() - touchY;
                    touchX = event.getX();
                    touchY = event.getY();
                    panVelocityX += dx / -100;
                    panVelocityY += dy / -100;
                    relevant = true;
                }
            } else if (event.getPointerCount() == 2) // Controling zoom and rotation
            {
                // Both finger positions are recorded so the first two-finger move has a baseline
                // to compare against.
                if (action == MotionEvent.ACTION_POINTER_DOWN) // Detect second touch
                {
                    touchX = event.getX(0);
                    touchY = event.getY(0);
                    touchX2 = event.getX(1);
                    touchY2 = event.getY(1);
                    relevant = true;
                } else if (action == MotionEvent.ACTION_POINTER_UP) // Detect end of second touch
                {
                    // Detect, which touch was released
                    if (event.getActionIndex() == 0) {
                        touchX = event.getX(1);
                        touchY = event.getY(1);
                    } else {
                        touchX = event.getX(0);
                        touchY = event.getY(0);
                    }
                    relevant = true;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // The zoom change is the change in finger spacing divided by 100. For example,
                    // spreading the fingers from 200 px to 300 px apart adds 1.0 to zoomVelocity.
                    float oldDist = (float) Math.sqrt((touchX2 - touchX) * (touchX2 - touchX) + (touchY2 - touchY) * (touchY2 - touchY));
                    float newDist = (float) Math.sqrt((event.getX(1) - event.getX(0)) * (event.getX(1) - event.getX(0)) + (event.getY(1) - event.getY(0)) * (event.getY(1) - event.getY(0)));
                    zoomVelocity += (newDist - oldDist) / 100;

                    // Spin
                    float oldVecX = (touchX2 - touchX) / oldDist;
                    float oldVecY = (touchY2 - touchY) / oldDist;
                    float newVecX = (event.getX(1) - event.getX(0)) / newDist;
                    float newVecY = (event.getY(1) - event.getY(0)) / newDist;
                    // The spin change is the signed angle from the old to the new finger-to-finger
                    // vector in radians, within -pi..pi.
                    spinVelocity += (float) Math.atan2(oldVecX * newVecY - oldVecY * newVecX, oldVecX * newVecX + oldVecY * newVecY);

                    // The current positions become the baseline for the next move event.
                    touchX = event.getX(0);
                    touchY = event.getY(0);
                    touchX2 = event.getX(1);
                    touchY2 = event.getY(1);
                    relevant = true;
                }
            }

            // The GL view renders only when dirty, so a redraw is requested for the new velocities
            // to take effect.
            if (relevant) {
                glView.requestRender();
                return relevant;
            }
        } catch (Throwable t) {
        }
        // Events that were not handled, including those that threw, are still reported as
        // consumed.
        return true;
    }

    @Override
    public void onClick(View view) {

        // If tutorial is running check the correct button of the control panel was used
        if (view.getId() == R.id.tutorialTextViewButton) {
            tutorialTextView.setVisibility(View.GONE);
        } else if (tutorial != null) {
            // During a tutorial, any step that is not a ButtonStep ignores all clicks except the
            // tutorial text button.
            if (!(tutorial.currentStep() instanceof ButtonStep)) {
                return;
            }
            // A wrong button shows the step's command text as a hint and is otherwise ignored.
            if (view.getId() != ((ButtonStep) tutorial.currentStep()).getButtonId()) {
                Toast.makeText(this, ((ButtonStep) tutorial.currentStep()).getCommand(), Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (view.getId() == R.id.executeButton) {
            // The execute button toggles between starting and aborting, depending on the runner's
            // state.
            if (!programRunner.isRunning()) {
                startExecution();
            } else {
                stopExecution();
            }
        } else if (view.getId() == R.id.speedDownButton || view.getId() == R.id.speedUpButton) {
            if (view.getId() == R.id.speedDownButton) {
                --speedLevel;
            } else {
                ++speedLevel;
            }
            // The level is clamped to 0..4, so pressing speed-up at 4 leaves it at 4 and the label
            // unchanged.
            if (speedLevel > 4) {
                speedLevel = 4;
            }
            if (speedLevel < 0) {
                speedLevel = 0;
            }
            String speedString = "";
            switch (speedLevel) {
                case 0:
                    speedString = "very slow";
                    break;
                case 1:
                    speedString = "slow";
                    break;
                case 2:
                    speedString = "realtime";
                    break;
                case 3:
                    speedString = "fast";
                    break;
                case 4:
                    speedString = "very fast";
                    break;

            }
            speedLabel.setText(speedString);
        } else if (view.getId() != R.id.tutorialTextViewButton) {
            programView.placeCommand(view.getId());
        }

        // After any accepted click the tutorial re-shows its current step. While a program runs,
        // the tutorial text is made visible again, because the tutorial text button hides it.
        if (tutorial != null) {
            tutorial.showCurrentStep();
            if (programRunner.isRunning()) {
                tutorialTextView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The game views stay hidden while the section loads; startCameraIntro makes them visible
        // again.
        controlView.setVisibility(View.GONE);
        glView.setVisibility(View.GONE);
        sectionPath = intent.getAction();
        // A section counts as a tutorial whenever its path contains "tutorial".
        boolean isTutorial = sectionPath.contains("tutorial");

        // Show a loading screen while the section is loading
        String sectionName = intent.getStringExtra("SectionTitle");
        WaitDialog waitDialog = new WaitDialog(this, "Loading " + (isTutorial ? "\n'" + sectionName + "'" : "section\n'" + sectionName + "'"), new PlayResultHandler(this), true);
        waitDialog.show();

        handler.postDelayed(new TaskRunner(this, waitDialog), 5000);
        level.load(getApplication(), sectionPath);
        Config.maxVertices = 20000;
        Config.maxObjects = 50;

        // Build level scene in graphics framework
        scene = level.buildScene();
        // These values set the near and far clipping distances of the scene to 0.01 and 300.
        scene.setClippingPlanes(0.01f, 300);

        // Create a camera pointing into the level
        camera = scene.createCamera();

        // Load all models
        scene.prepareScene();
        scene.applyLights();

        // Load saved commands
        programView.loadProgram(sectionPath);

        // Remember this starting position
        checkpoint = level.getRobot().getSnappedPose();

        // Initialize tutorial overlay for tutorials
        tutorialTextView = (TextView) findViewById(R.id.tutorialTextView);
        tutorialTextView.setTextSize(GameApplication.textSize);
        tutorialTextView.setTypeface(GameApplication.typeface);

        // The tutorial script path is derived from the section path, for example "sections/a1"
        // becomes "tutorials/a1".
        if (!isTutorial) {
            tutorialTextView.setVisibility(View.GONE);
            ((Button) findViewById(R.id.tutorialTextViewButton)).setVisibility(View.GONE);
        } else {
            tutorial = new TutorialOverlay(this, sectionPath.replace("sections/", "tutorials/"));
            programView.setTutorial(tutorial);
            ((Button) findViewById(R.id.tutorialTextViewButton)).setOnClickListener(this);

            // Hide all the controls to only show the tutorial message
            controlPanelView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar, keep the screen on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The program and level are created together only when no program exists yet.
        if (programState == null) {
            programState = new Program();
            level = new Level();
        }

        // Inflate layout containing action-buttons
        View controlView = View.inflate(this, R.layout.game_control_layout, null);
        {    // Add a logo to the control view
            View logoImage = controlView.findViewById(R.id.controlPanelLogo);
            ViewGroup.LayoutParams logoLayoutParams = logoImage.getLayoutParams();
            logoLayoutParams.width = 10 * GameApplication.textSize;
            logoLayoutParams.height = 3 * GameApplication.textSize;
            logoImage.setLayoutParams(logoLayoutParams);
        }
        controlPanelView = (RelativeLayout) controlView.findViewById(R.id.controlPanelView);
        this.controlView = (RelativeLayout) controlView.findViewById(R.id.controlView);
        controlPanelBackground = (ImageView) controlView.findViewById(R.id.controlPanelViewBackground);
        controlPanelBackground.setAlpha(0.4f);
        buttonRows = (LinearLayout) controlView.findViewById(R.id.programButtons);
        glView = new GLSurfaceView(getApplication());
        glView.setEGLConfigChooser(new EglConfigChooser(this));

        // Buttons are a twelfth of the screen height
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The button size is a twelfth of the screen height, capped at 75 px. For example, 720 px
        // gives 60, while 1080 px gives 90, which is capped to 75.
        int buttonSize = dm.heightPixels / 12;
        // Cap the button size on large displays
        if (buttonSize > 75) {
            buttonSize = 75;
        }

        LinearLayout gameLayout = new LinearLayout(this);
        gameLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout programViewParent = (LinearLayout) controlView.findViewById(R.id.programViewParent);
        programView = new CommandGrid(programState, this, buttonSize, GameApplication.typeface);
        programViewParent.addView(programView);
        LinearLayout l;
        ImageButton b;

        // Initialize program buttons
        for (int row = 0; row < 2; ++row) {
            l = (LinearLayout) buttonRows.getChildAt(row);
            buttonRows.setPadding(1, 1, 1, 1);
            for (int col = 0; col < l.getChildCount(); ++col) {
                b = (ImageButton) l.getChildAt(col);
                b.setOnClickListener(this);
                b.setBackgroundColor(Color.TRANSPARENT);
                b.setPadding(1, 1, 1, 1);
                b.setScaleType(ImageView.ScaleType.FIT_CENTER);
                b.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
            }
        }
        executeButton = (Button) controlView.findViewById(R.id.executeButton);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonSize);
        executeButton.setLayoutParams(lp);
        executeButton.setText("Execute");
        executeButton.setTypeface(GameApplication.typeface);
        // Text is a fifth of the button size, so a 60 px button gets size 12. setTextSize takes
        // this value in scaled pixels.
        executeButton.setTextSize(buttonSize / 5);
        executeButton.setOnClickListener(this);
        // This local label and the field assigned below both look up the same SpeedLabel view.
        TextView speedLabel = (TextView) controlPanelView.findViewById(R.id.SpeedLabel);
        speedLabel.setTypeface(GameApplication.typeface);
        speedLabel.setTextSize(buttonSize / 5);

        Button speedUpButton = (Button) controlView.findViewById(R.id.speedUpButton);
        speedUpButton.setTextSize(buttonSize / 5);
        speedUpButton.setTypeface(GameApplication.typeface);
        speedUpButton.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        Button speedDownButton = (Button) controlView.findViewById(R.id.speedDownButton);
        speedDownButton.setTextSize(buttonSize / 5);
        speedDownButton.setTypeface(GameApplication.typeface);
        speedDownButton.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        this.speedLabel = (TextView) controlView.findViewById(R.id.SpeedLabel);
        this.speedLabel.setTypeface(GameApplication.typeface);
        speedUpButton.setOnClickListener(this);
        speedDownButton.setOnClickListener(this);

        touchHelper.setIdentity();
        renderer = new GameRenderer(this);
        glView.setRenderer(renderer);
        // In this mode a frame is drawn only after requestRender, which the touch handler calls.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Initialize and show the side panel
        sidePanel = new TextView(this);
        // The side panel sits to the left of the GL view; startCameraIntro later shrinks it to
        // zero width.
        sidePanel.setLayoutParams(new LinearLayout.LayoutParams(controlPanelView.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
        gameLayout.addView(sidePanel);
        gameLayout.addView(glView);
        setContentView(gameLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The control view is added on top of the game layout, so it covers the GL view and both
        // fill the window.
        addContentView(controlView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The runner is given the same level and program objects that the grid and scene use.
        programRunner = new ProgramRunner(level.getRobot(), programState, programView, level);
        viewWidth = controlPanelView.getWidth();

        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back on key down returns to the main activity and consumes the key, so it takes
        // precedence over onBackPressed's plain finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            returnToMain();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onPause() {
        // Stop the simulation so the program is not running in background; a tutorial, whose
        // Execute button takes no click out of its turn, runs it again from the start on resume
        if (programRunner.isRunning()) {
            restartOnResume = tutorial != null;
            stopExecution();
        }
        // The program is saved under the current section path on every pause, whether or not it
        // was running.
        programView.saveProgram(sectionPath);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before restarting, so a single pause causes at most one restart.
        if (restartOnResume) {
            restartOnResume = false;
            startExecution();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Starts the intro. The lights go out, the views become visible, the camera is placed behind
     * the exit door facing the start tile, the door starts moving and the first stepCamera tick is
     * scheduled 20 ms ahead.
     */
    final void startCameraIntro() {
        // Setting running blocks touch input until the intro clears it.
        running = true;
        cameraPhase = IntroStep.lightUp;
        // The panel starts fully transparent and is faded in during the cameraUpAndBlendControl
        // phase.
        controlPanelView.setAlpha(0);

        // Hide the side pane so that it does not take up any place
        sidePanel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));

        // Turn out the light
        scene.setAmbient(0, 0, 0);
        level.tickMarkers(0);

        // Show control and level view
        controlView.setVisibility(View.VISIBLE);
        glView.setVisibility(View.VISIBLE);

        // Put the camera behind the exit gate
        float x, y;
        // The camera is placed 1.5 cells beyond the exit door, on the far side from the start tile,
        // along whichever axis the door and start do not share. For example, door at y=5 and start
        // at y=4 gives y = 5 + 1.5 = 6.5.
        if (level.exitDoor.gridX == level.startTile.gridX) {
            x = level.exitDoor.gridX;
            y = level.exitDoor.gridY + 1.5f * (level.exitDoor.gridY - level.startTile.gridY);
        } else {
            x = level.exitDoor.gridX + 1.5f * (level.exitDoor.gridX - level.startTile.gridX);
            y = level.exitDoor.gridY;
        }
        // The camera height of -0.5 cellSize is the same as the look-at point's, so the camera
        // starts level with the maze.
        camera.setPosition(MazeModels.cellSize * x, -0.5f * MazeModels.cellSize, MazeModels.cellSize * y);

        // Set camera target
        frameCounter = 0;
        lookAtPoint.x = level.startTile.gridX * MazeModels.cellSize;
        lookAtPoint.z = level.startTile.gridY * MazeModels.cellSize;
        lookAtPoint.y = -0.5f * MazeModels.cellSize;
        camera.lookAt(lookAtPoint);

        // The door is reset before it is toggled, so the openDoor phase, which updates it until
        // isOpen, starts from the same state each time.
        level.exitDoor.reset();
        level.exitDoor.updateWings();
        level.exitDoor.toggle();

        // Schedule the next step for a future time
        nextTickTime = SystemClock.uptimeMillis() + 20;
        handler.sendEmptyMessageAtTime(GameHandler.MSG_CAMERA, nextTickTime);

    }

    /**
     * Advances the intro by one tick and reschedules itself at nextTickTime. It stops rescheduling
     * in the done phase and when a tutorial ends the intro early.
     */
    final void stepCamera() {
        switch (cameraPhase) {
            case lightUp:    // Phase 1: fade the lights in
                // Ambient light rises by 1 every 20 ms, so going from 0 to 180 takes 180 ticks,
                // about 3.6 seconds.
                int light = scene.getAmbient()[0] + 1;    // get ambient
                scene.setAmbient(light, light, light);

                if (light >= 180) {
                    // Phase 2: Open Door
                    cameraPhase = IntroStep.openDoor;
                    nextTickTime = nextTickTime + 500;  // wait half a second
                } else {
                    nextTickTime = nextTickTime + 20;
                }
                break;
            case openDoor:
                // The door advances 33 ms per tick, matching the 33 ms reschedule below.
                level.exitDoor.update(33);
                level.exitDoor.updateWings();
                if (level.exitDoor.isOpen()) {
                    level.getRobot().clearStopped();
                    // Phase 3: Let markers light
                    cameraPhase = IntroStep.enlight;
                    nextTickTime = nextTickTime + 500;  // wait half a second
                } else {
                    nextTickTime = nextTickTime + 33;
                }
                break;
            case enlight:
                level.tickMarkers(200);
                // Phase 4: Flight up and put UI on
                cameraPhase = IntroStep.cameraUpAndBlendControl;
                // The camera rises straight up to -2.5 cellSize, keeping its x and z positions.
                cameraTarget = new Vector3(camera.getPosition().x, -2.5 * MazeModels.cellSize, camera.getPosition().z);
                nextTickTime = nextTickTime + 500;  // wait half a second
                break;
            case cameraUpAndBlendControl:
                float alpha = controlPanelView.getAlpha();
                boolean arrived = moveCameraToward(cameraTarget, 33);
                // Alpha grows by 0.01 per 20 ms tick, so the panel fades in over about 100 ticks,
                // roughly two seconds.
                if (alpha < 1) {
                    alpha += (0.01);
                }
                controlPanelView.setAlpha(alpha);

                // A tutorial does not wait for the fade. It ends the intro as soon as the camera
                // arrives and skips the spin phase.
                if (alpha >= 1 || tutorial != null) {
                    if (arrived) {
                        if (tutorial != null) {
                            cameraPhase = IntroStep.done;
                            running = false;
                            tutorial.showCurrentStep();
                            return;
                        }

                        // Phase 5: Turn around 3D user input
                        cameraPhase = IntroStep.cameraAroundAndMove3D;
                    }
                }

                nextTickTime = nextTickTime + 20;
                break;
            case cameraAroundAndMove3D:
                // Short automatic camera spin and zoom
                spinVelocity = -0.05f;
                zoomVelocity = -0.005f;
                ++frameCounter;
                if (frameCounter > 100) {
                    cameraPhase = IntroStep.done;
                    running = false;
                } else {
                    nextTickTime = nextTickTime + 10;
                }

                break;
            // The done phase returns without rescheduling, which ends the tick chain.
            case done:
                fadeOverlay = new View(this);
                return;
        }

        handler.sendEmptyMessageAtTime(GameHandler.MSG_CAMERA, nextTickTime);
    }

    /**
     * Moves the camera one step of dt milliseconds toward target while keeping it aimed at
     * lookAtPoint, and returns true once it has arrived. Within 0.1 it snaps onto the target.
     */
    boolean moveCameraToward(Vector3 target, long dt) {
        float dist = target.distanceTo(camera.getPosition());
        if (dist == 0) {
            return true;
        }
        else if (dist < 0.1) {
            camera.setPosition(target);
            camera.lookAt(lookAtPoint);
            return true;
        }

        // Calculate and apply acceleration
        if (dist < 0.5 * moveSpeed * moveSpeed / 0.0000185f) {
            moveSpeed -= 0.0000185f * dt;
        } else if (moveSpeed < 0.2f) {
            moveSpeed += 0.00001f * dt;
        }

        // The step is the unit direction to the target scaled by speed times dt, added to the
        // current position.
        Vector3 d = target.subtract(camera.getPosition()).normalize();
        d.scale(moveSpeed * dt);
        d.add(camera.getPosition());

        camera.setPosition(d);
        camera.lookAt(lookAtPoint);
        return false;
    }

    /**
     * Starts the outro once the goal is reached. It chooses a camera spot two cells beyond the
     * goal marker on the side of the first neighboring door whose symbol is not 'z', checking +y,
     * -y, +x, and otherwise using -x. For example, a goal at (4,6) with such a door at (4,7) gives
     * (4,8).
     */
    final void startDriveToTarget() {
        running = true;
        nextTickTime = SystemClock.uptimeMillis() + 20;
        handler.sendEmptyMessageDelayed(GameHandler.MSG_RUNNER, 20);

        Tile m = level.goalMarker;
        int x, y;
        if (level.tiles[m.gridX][m.gridY + 1] instanceof Door && ((Door) level.tiles[m.gridX][m.gridY + 1]).getSymbol() != 'z') {
            x = m.gridX;
            y = m.gridY + 2;
        } else if (level.tiles[m.gridX][m.gridY - 1] instanceof Door && ((Door) level.tiles[m.gridX][m.gridY - 1]).getSymbol() != 'z') {
            x = m.gridX;
            y = m.gridY - 2;
        } else if (level.tiles[m.gridX + 1][m.gridY] instanceof Door && ((Door) level.tiles[m.gridX + 1][m.gridY]).getSymbol() != 'z') {
            x = m.gridX + 2;
            y = m.gridY;
        } else {
            x = m.gridX - 2;
            y = m.gridY;
        }
        cameraTarget = new Vector3(MazeModels.cellSize * x, -2.5 * MazeModels.cellSize, MazeModels.cellSize * y);
        // The drive target is the robot's snapped cell at floor-eye height; stepDrive slides the
        // look-at point toward it.
        driveTarget = new Vector3(MazeModels.cellSize * level.getRobot().getSnappedPose().x, -0.5f * MazeModels.cellSize, MazeModels.cellSize * level.getRobot().getSnappedPose().y);

        nextTickTime = SystemClock.uptimeMillis() + 20;
        drivePhase = OutroStep.driveToTargetAndBlendControl;
        handler.sendEmptyMessageDelayed(GameHandler.MSG_DRIVE, 20);
        if (fadeOverlay != null) {
            fadeOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the program from the first command. It resets the timers, switches the button to
     * Abort, grays out the command buttons and posts the first runner message right away.
     */
    void startExecution() {
        programView.setSelected(0);
        programView.setHighlighted(0);
        programRunner.start(level, programState);
        startTime = SystemClock.uptimeMillis();
        elapsedTime = 0;
        tutorialTextView.setVisibility(View.VISIBLE);
        executeButton.setText("  Abort  ");
        setControlsEnabled(false);
        handler.sendEmptyMessage(GameHandler.MSG_RUNNER);
    }

    /**
     * Advances the outro by one tick: fade the panel and move the camera, sink to eye height,
     * close the doors, dim the light, then score. It reschedules itself at nextTickTime except in
     * the done phase.
     */
    final void stepDrive() {
        switch (drivePhase) {
            case driveToTargetAndBlendControl:
                boolean arrived = moveCameraToward(cameraTarget, 20);
                // The look-at point moves 0.2 per tick toward the robot until it is within 0.1.
                if (driveTarget.distanceTo(lookAtPoint) > 0.1) {
                    Vector3 d = driveTarget.subtract(lookAtPoint).normalize();
                    d.scale(0.2f);
                    lookAtPoint.add(d);
                }

                float alpha = controlPanelView.getAlpha();
                // The panel fades by 0.02 per tick, about 50 ticks. The sink starts only after the
                // panel is fully transparent and the camera has arrived.
                if (alpha > 0) {
                    controlPanelView.setAlpha(alpha - 0.02f);
                } else if (arrived) {
                    // Drive is finished, step down now
                    drivePhase = OutroStep.sinkTarget;
                    // Lowering the target to -0.5 cellSize brings the camera down to the same
                    // height the intro started from.
                    cameraTarget.y = -MazeModels.cellSize * 0.5f;
                }

                nextTickTime += 20;
                break;
            case sinkTarget:
                arrived = moveCameraToward(cameraTarget, 20);
                if (arrived) {
                    drivePhase = OutroStep.closeDoors;

                    // Close open doors
                    for (int d2 = 0; d2 < this.level.doorCount; ++d2) {
                        if (this.level.doors[d2].isOpen()) {
                            this.level.doors[d2].toggle();
                        }
                    }
                }

                nextTickTime = nextTickTime + 20;
                break;
            case closeDoors:
                // Hide tutorial text
                tutorialTextView.setVisibility(View.GONE);

                // Wait until all Doors are closed
                arrived = this.level.updateDoors(33);
                this.level.exitDoor.update(33);
                this.level.updateDoorWings();
                this.level.exitDoor.update(33);
                nextTickTime = nextTickTime + 33;

                if (!arrived) {
                    nextTickTime += 200; // Short pause after the doors are closed
                    drivePhase = OutroStep.blendLight;
                }
                break;

            case blendLight:
                int ambient = scene.getAmbient()[0];
                // Light drops by 1 every 20 ms, so dimming from 180 takes about 3.6 seconds, with
                // the markers dimmed in step.
                if (ambient > 0) {
                    --ambient;
                    scene.setAmbient(ambient, ambient, ambient);    // set ambient
                    this.level.tickMarkers(ambient);
                    nextTickTime += 20;
                } else {
                    // We are finished now
                    drivePhase = OutroStep.done;
                    nextTickTime += 3000;

                    // Determine the ammount of stars gained
                    Intent result = getIntent();    // Will contain the result Data
                    int t = this.level.getTimeLimit();
                    int stars = 1;
                    // Integer division truncates, for example 58999 ms becomes 58 seconds.
                    elapsedTime = elapsedTime / 1000;    // convert to seconds
                    String message = getText(R.string.good).toString();
                    // With a limit t = 60: 58 s or less gives 4 stars, 59 to 61 s gives 3, 62 to
                    // 66 s gives 2 (up to t times 1.1), and 67 s or more gives 1.
                    if (elapsedTime + 1 < t) {
                        stars = 4;
                        message = getText(R.string.awesome).toString();
                    } else if (elapsedTime - 1 <= t) {
                        stars = 3;
                        message = getText(R.string.great).toString();
                    } else if (elapsedTime <= t * 1.1F) {
                        stars = 2;
                        message = getText(R.string.veryGood).toString();
                    }

                    message += "\n";
                    // The score is stored on the incoming intent, which the ResultReturner of the
                    // dialog receives.
                    result.putExtra("Stars", stars);
                    result.putExtra("TargetTime", t);
                    result.putExtra("Time", elapsedTime);

                    messageDialog = new WaitDialog(this, message + getText(R.string.finishedSection) + "\n'" + this.level.name + "'.", new ResultReturner(this, result), false);
                    messageDialog.show();
                }
                break;
            // Reached 3 seconds after the dialog opens. It shows the proceed button, releases
            // touch input and stops the tick chain.
            case done:
                messageDialog.showProceedButton();
                running = false;
                return;
        }

        handler.sendEmptyMessageAtTime(GameHandler.MSG_DRIVE, nextTickTime);
    }

    /**
     * Reverses the UI changes of startExecution and stops the runner.
     */
    void stopExecution() {
        tutorialTextView.setVisibility(View.GONE);
        programRunner.stop();
        executeButton.setText("Execute");

        setControlsEnabled(true);
    }
}
