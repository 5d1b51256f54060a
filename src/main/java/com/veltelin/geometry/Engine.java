package com.veltelin.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The scene: objects, camera, lights and ambient colour. renderScene finds the visible faces,
 * draw hands them to the GL10 of the viewport: each object's triangles as a vertex array with the
 * object-to-camera matrix, in one flat colour per texture (no lighting, no texture upload).
 */
public class Engine {
	/**
	 * Static: holds the thread of the last renderScene call on any Engine.
	 */
	static Thread renderThread;
	ArrayList<SceneObject> objects = new ArrayList<>();
	Camera camera = new Camera();
	LightList lights = new LightList(8);
	Transformer transformer = new Transformer();
	Direction defaultOwner;
	/**
	 * getAmbient returns this array itself, so a caller's writes change the scene's ambient.
	 */
	private int[] ambient = new int[3];

	/**
	 * Replaces the camera. Earlier references keep the old one, which no longer drives rendering.
	 */
	public Camera createCamera() {
		camera = new Camera();
		return camera;
	}

	public Camera getCamera() {
		return camera;
	}

	public void setAmbient(int r, int g, int b) {
		ambient[0] = r;
		ambient[1] = g;
		ambient[2] = b;
	}

	public int[] getAmbient() {
		return ambient;
	}

	public void addObject(SceneObject object) {
		object.world = this;
		objects.add(object);
	}

	public void removeObject(SceneObject object) {
		objects.remove(object);
	}

	public SceneObject getObject(String name) {
		for (SceneObject o : objects)
			if (o.getName().equals(name))
				return o;
		return null;
	}

	public void setClippingPlanes(float near, float far) {
		// These are static settings and so affect every Engine.
		Config.nearPlane = near;
		Config.farPlane = far;
	}

	/** Builds each object not yet built and compiles it. */
	public void prepareScene() {
		for (SceneObject o : objects) {
			if (!o.built)
				o.build(true);
			if (!o.compiled)
				o.applyTextureSet();
		}
	}

	public void applyLights() {
		lights.updateEyePositions(camera);
	}

	/** Finds the visible faces of the enabled objects for the next draw. */
	public void renderScene(Viewport viewport) {
		// Cleared each frame, so draw sees only the faces found here. Call renderScene before draw
		// in every frame.
		renderThread = Thread.currentThread();
		transformer.clear();
		// Sized before visibility so that xFactor and yFactor match the current screen.
		camera.setSize(viewport.screenWidth, viewport.screenHeight);
		applyLights();
		for (SceneObject o : objects)
			if (o.isEnabled() && !o.processVisibility(viewport))
				o.collectLights();
	}

	public void draw(Viewport viewport) {
		GL10 gl = viewport.gl;
		float n = Config.nearPlane;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The near-plane half width is n * xFactor, matching the camera's tan factor: n = 1,
		// xFactor 0.7 gives -0.7..0.7.
		gl.glFrustumf(-n * camera.xFactor, n * camera.xFactor, -n * camera.yFactor, n * camera.yFactor, n, Config.farPlane);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		AtlasRegistry registry = AtlasRegistry.getInstance();
		float[] glMatrix = new float[16];
		for (int k = 0; k < transformer.objects.size(); k++) {
			SceneObject o = transformer.objects.get(k);
			ArrayList<Face> faces = transformer.faces.get(k);
			// object to camera; GL's camera looks along -z with y up, so y and z change sign
			Matrix4 m = o.lastTransform.cloneMatrix();
			m.translate(-camera.x, -camera.y, -camera.z);
			m.matMul(camera.backMatrix);
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 4; j++)
					glMatrix[i * 4 + j] = j == 1 || j == 2 ? -m.mat[i][j] : m.mat[i][j];
			gl.glLoadMatrixf(glMatrix, 0);
			Frame mesh = o.mesh;
			// A face takes 3 corners × 3 floats × 4 bytes = 36 bytes. GL needs a direct buffer in
			// native byte order.
			FloatBuffer vertices = ByteBuffer.allocateDirect(faces.size() * 36).order(ByteOrder.nativeOrder()).asFloatBuffer();
			for (Face f : faces)
				for (int c : mesh.polygonCorners[f.polygonIndex]) {
					int v = mesh.cornerVertex[c];
					vertices.put(mesh.xCoords[v]).put(mesh.yCoords[v]).put(mesh.zCoords[v]);
				}
			// Rewound so GL reads from the first vertex.
			vertices.position(0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
			// one draw call for each run of faces with the same texture
			for (int start = 0, end; start < faces.size(); start = end) {
				int texture = textureOf(o, faces.get(start));
				for (end = start + 1; end < faces.size() && textureOf(o, faces.get(end)) == texture; end++)
					;
				AtlasRegion region = registry.getRegion(texture);
				int c = 0xff808080;
				if (region != null) {
					if (!region.prepared)
						region.prepare();
					c = region.color;
				}
				// c is ARGB. The >>> keeps alpha from being sign-extended.
				gl.glColor4f((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, (c >>> 24) / 255f);
				// Face k occupies vertices 3k..3k+2 of the buffer.
				gl.glDrawArrays(GL10.GL_TRIANGLES, start * 3, (end - start) * 3);
			}
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private static int textureOf(SceneObject o, Face f) {
		// A single id applies to every polygon; otherwise there is one id per polygon.
		return o.textureIds.length > 1 ? o.textureIds[f.polygonIndex] : o.textureIds[0];
	}
}
