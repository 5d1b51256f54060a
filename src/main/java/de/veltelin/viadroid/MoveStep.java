package de.veltelin.viadroid;

/**
 * Moves the camera: the view turns to the drive point and the camera flies to the camera point,
 * moves cells above the ground.
 */
public class MoveStep extends TutorialStep {
	int driveX, driveZ;
	int cameraX, cameraY, cameraZ;
	/**
	 * moves becomes the camera height, while faceY and locY become z coordinates.
	 */
	public MoveStep(int faceX, int faceY, int locX, int locY, int moves) {
		driveX = faceX;
		driveZ = faceY;
		cameraX = locX;
		cameraZ = locY;
		cameraY = moves;
	}
}
