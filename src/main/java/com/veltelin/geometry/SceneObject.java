/*
 * Holds a triangle mesh (a Frame with per-corner texture coordinates in VertexData) together with
 * per-polygon texture ids, optional extra texture layers, a transform made of position, rotation,
 * translation, pivot and scale, and a chain of child objects whose transforms are folded into the
 * world matrix. Polygons are added with addPolygon, then build centres the object, sets its
 * bounding box and calls setupRender, which creates the face list once and picks static or dynamic
 * handling. Each frame, processVisibility builds the object-to-camera matrix, culls against the
 * bounding box and queues faces on the world's transformer with a sort value, while collectLights
 * fills lightBuffer with the nearest lights. The static scratch buffers and matrices are shared by
 * every instance, and non-render threads get their own scratch matrices keyed by thread id.
 */
package com.veltelin.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SceneObject implements Serializable {
    /**
     * Used by collectLights instead of the world's lights whenever lighting is false.
     */
    private static final LightList noLights = new LightList(0);
    /**
     * Next serial number; allocate hands out the current value and increments it, so objects get
     * serials 0, 1, 2 in creation order.
     */
    private static int globalSerial = 0;
    static int sharedCounter = 0;
    /**
     * Reused by every collectLights call and cleared at its start; holds rows of distanceBuffer as
     * [distance, light index] pairs.
     */
    private static ArrayList<float[]> sortBuffer = new ArrayList<>();
    /**
     * One row per light index, grown to the light count when a world has more than the current
     * number of rows; rows are stored by reference in sortBuffer.
     */
    private static float[][] distanceBuffer;
    /**
     * Six scratch matrices for the render thread, or for every thread while Engine.renderThread is
     * null; index 0 and 1 serve computeWorldMatrix, 2 applyChildrenTransform and 3 to 5
     * applyInverseTransform.
     */
    private static transient Matrix4[] matrixPool;
    /**
     * Per-thread sets of six scratch matrices, keyed by thread id, for threads other than the
     * render thread.
     */
    private static transient ConcurrentHashMap<Long, Matrix4[]> matrixCache;
    /**
     * Receives the transformed centre in collectLights.
     */
    private static Vector3 tmpVector;
    private static Matrix4 identityMatrix;
    /**
     * Scratch output for the world matrix computed by transformCenter.
     */
    private static Matrix4 tmpMatrix;
    /**
     * Lazily created scratch for the scaled inverse frame matrix in processVisibility's useInverse
     * path.
     */
    private static Matrix4 cachedMatrix;
    private static transient float[] scratchX;
    private static transient float[] scratchY;
    /**
     * Together with worldX and worldY, the mesh centre set by updateFromMesh; used as the light
     * distance origin and for depth sorting.
     */
    float worldZ;
    /**
     * True once setBounds has added the eight box corners; processVisibility only culls when it is
     * set.
     */
    boolean hasBounds;
    boolean locked;
    /**
     * Set by processVisibility when the object is not culled; allocate resets it.
     */
    boolean wasVisible;
    /**
     * With posY and posZ, the point the rotation turns around: the world matrix first moves by
     * minus this point, rotates, then moves back by this point plus translation and pivot.
     */
    float posX;
    float posY;
    float posZ;
    /**
     * Its sortGroup adds 1000 per group to the texture sort value, and its convertMeshes flag
     * makes build process the mesh; getOwner falls back to the world's default owner when this is
     * null.
     */
    transient Direction owner;
    boolean lit;
    boolean shadowed;
    /**
     * A non-null animation makes build treat the object as animated and adds 500 to the texture
     * sort value.
     */
    AnimationSequence animation;
    private int animFrame;
    /**
     * Accumulated uniform scale; scale() multiplies both this value and the rotation matrix, so
     * the rotation carries the scale too.
     */
    private float scale;
    /**
     * When true, the rotation step uses the camera frame matrix, transposed in computeWorldMatrix
     * or inverted in processVisibility, scaled by scale.
     */
    private boolean useInverse;
    /**
     * When active, processVisibility restricts faces to the sectors it reports visible.
     */
    private ObjectEffect effect;
    /**
     * When true, computeWorldMatrix returns cachedWorld instead of recomputing.
     */
    boolean matrixCached;
    /**
     * With maxVertexIndex, the range of vertex indices used by non-degenerate triangles added
     * through addPolygon; copyFrom carries both over.
     */
    private int minVertexIndex;
    private int maxVertexIndex;
    private int animStart;
    private int animEnd;
    /**
     * True when setLayer received a non-negative layer; layered objects are sorted by depth rather
     * than by texture.
     */
    boolean hasLayer;
    boolean selected;
    boolean enabled;
    boolean lighting;
    boolean mirrored;
    boolean hidden;
    boolean alwaysVisible;
    boolean smooth;
    /**
     * Per-corner u/v, optional colours and extra texture coordinate sets; null for objects
     * allocated with size 0 or -1.
     */
    VertexData vertexData;
    /**
     * Vertex coordinates, normals, corner-to-vertex table and polygon corner table; copy() shares
     * one Frame between objects.
     */
    Frame mesh;
    /**
     * Supplies the lights, camera and transformer used during a frame.
     */
    Engine world;
    /**
     * One texture id per polygon slot, sized by allocate; applyTextureSet may shrink it to a
     * single entry shared by all polygons, which processVisibility checks for.
     */
    int[] textureIds;
    /**
     * Indexed [layer][polygon] with Config.maxTextureLayers - 1 layers; -1 marks a layer a polygon
     * does not use.
     */
    int[][] layerTextures;
    int[][] layerModes;
    /**
     * Sized Config.maxChildren; only the first childCount entries are chained into the world
     * matrix after this object's own transform.
     */
    SceneObject[] children;
    int layer;
    float worldX;
    float worldY;
    int groupId;
    /**
     * Initialised to 0 here and not changed by the shown methods.
     */
    float alpha;
    /**
     * Taken from globalSerial in allocate; the default name is "object" followed by this number.
     */
    int serial;
    /**
     * setName refuses a name the world already holds, so names stay unique within one world.
     */
    String name;
    /**
     * Largest layer count seen in any TexCoords passed to addPolygon.
     */
    int maxTextureLayers;
    /**
     * True once extra coordinate sets exist; addPolygon only writes extra layers while it is set.
     */
    boolean hasUvSets;
    int childCount;
    /**
     * Created by setupRender; a non-null list makes later setupRender calls do nothing.
     */
    transient ArrayList<Face> polygons;
    /**
     * Dynamic objects that report a change are registered with the transformer in collectLights.
     */
    boolean dynamic;
    boolean changed;
    /**
     * Chosen in setupRender from dynamic mode, viewport mode, polygon count and modifiers, unless
     * forceBuffers overrides it.
     */
    boolean useBuffers;
    boolean forceBuffers;
    int sortKey;
    /**
     * Together with a false dynamic flag, makes applyTextureSet compact the vertex data and
     * compile the mesh.
     */
    boolean staticMode;
    /**
     * Eight rows of seven floats: attenuation, eye x, negated eye y and z, then red, green and
     * blue in 0 to 1; a first value of -9999 marks an empty slot.
     */
    transient float[][] lightBuffer;
    boolean pendingCompile;
    transient RenderData renderData;
    boolean reusable;
    /**
     * Object whose face list processVisibility iterates and whose changed flag collectLights
     * raises and registers.
     */
    SceneObject shareSource;
    /**
     * Object-to-world matrix saved by processVisibility before the camera translation and frame
     * matrix are applied.
     */
    Matrix4 lastTransform;
    ArrayList listeners;
    boolean registered;
    private int[] indices;
    private int texCount;
    private int cachedTexture;
    /**
     * Rotation and accumulated scale; setRotation stores the caller's matrix itself, so later
     * rotations and scaling change that matrix.
     */
    private Matrix4 rotation;
    /**
     * Only row 3, the translation part, is read when composing matrices.
     */
    private Matrix4 translation;
    /**
     * Only row 3 is read; it is added to the move-back step and, for children, also subtracted
     * before rotating.
     */
    private Matrix4 pivot;
    /**
     * Replaced by the camera's back matrix in processVisibility, then used by the useInverse
     * paths.
     */
    private Matrix4 frameMatrix;
    /**
     * Reused output of processVisibility; it ends as the object-to-camera matrix.
     */
    private Matrix4 worldMatrix;
    private Matrix4 cacheMatrix;
    /**
     * When true, addPolygon skips the search for equal vertices and uses vertexIds or appends new
     * vertices.
     */
    private boolean indexLocked;
    /**
     * World matrix returned while matrixCached is set; cacheMatrices clears it to force a
     * recompute.
     */
    private Matrix4 cachedWorld;
    private Matrix4 prevCache;
    /**
     * Spare matrix handed over by cacheMatrices so the next cached world matrix is written into it
     * instead of a new clone.
     */
    private Matrix4 pendingCache;
    private Matrix4 pendingCache2;
    private boolean zOrdered;
    private float sortDepth;
    private transient RenderHandle handle;
    private int selectionId;
    private Object userData;
    boolean frozen;
    boolean solid;
    boolean built;
    boolean compiled;
    boolean visibleFlag;
    boolean singleTextureSet;
    /**
     * copyFrom assigns the source's instance, so a copy and its source share one Attributes
     * object.
     */
    private Attributes extraData;
    /**
     * Sector ids reported visible by the effect during the last processVisibility call.
     */
    private transient HashSet<Integer> visibleSectorIds;
    /**
     * Upper bound on lights written to lightBuffer; its value of 8 equals the number of
     * lightBuffer rows.
     */
    private int maxVisible;
    Matrix4 baseMatrix;
    /**
     * While true, updateFromMesh leaves posX, posY and posZ alone; applyTransform clears it.
     */
    boolean matrixDirty;
    transient AttachmentData attachment;
    private transient Vector3 scratchPos;
    private transient Vector3 scratchPos2;
    private transient Vector3 scratchPos3;
    private transient HitTester hitTest;
    private transient float[] cachedPoints;
    private Attributes animState;

    static {
        // Eight rows cover the usual case; collectLights grows the array for worlds with more
        // lights.
        distanceBuffer = new float[8][2];
        matrixPool = null;
        matrixCache = null;
        tmpVector = new Vector3();
        identityMatrix = new Matrix4();
        tmpMatrix = new Matrix4();
        cachedMatrix = null;
        scratchX = null;
        scratchY = null;
    }

    /**
     * Sets every field to its default before allocate, because allocate calls setIdentity on the
     * rotation, translation and pivot matrices created here.
     */
    public SceneObject(int size) {
        this.groupId = 0;
        this.alpha = 0.0f;
        this.serial = 0;
        this.name = "";
        this.maxTextureLayers = 0;
        this.hasUvSets = false;
        this.childCount = 0;
        this.polygons = null;
        this.dynamic = false;
        this.changed = false;
        this.useBuffers = true;
        this.forceBuffers = false;
        this.sortKey = -1;
        this.staticMode = true;
        this.lightBuffer = null;
        this.pendingCompile = false;
        this.renderData = null;
        this.reusable = false;
        this.shareSource = null;
        this.lastTransform = new Matrix4();
        this.listeners = null;
        this.registered = false;
        this.indices = null;
        this.texCount = 0;
        this.cachedTexture = -1;
        this.rotation = new Matrix4();
        this.translation = new Matrix4();
        this.pivot = new Matrix4();
        this.frameMatrix = new Matrix4();
        this.worldMatrix = new Matrix4();
        this.cacheMatrix = new Matrix4();
        this.indexLocked = false;
        this.cachedWorld = null;
        this.prevCache = null;
        this.pendingCache = null;
        this.pendingCache2 = null;
        this.zOrdered = false;
        this.sortDepth = -1.0f;
        this.handle = null;
        this.selectionId = 0;
        this.userData = null;
        this.frozen = false;
        this.built = false;
        this.compiled = false;
        this.visibleFlag = true;
        this.singleTextureSet = false;
        this.extraData = new Attributes();
        this.visibleSectorIds = null;
        this.maxVisible = 8;
        this.baseMatrix = null;
        this.matrixDirty = false;
        this.attachment = null;
        this.scratchPos = null;
        this.scratchPos2 = null;
        this.scratchPos3 = null;
        this.hitTest = null;
        this.cachedPoints = null;
        this.animState = null;
        this.allocate(size);
    }

    /**
     * Allocates eight polygon slots more than the source holds, e.g. 100 source polygons give
     * allocate(108) and 332 corner slots, then copies the source only when it has polygon slots; a
     * null source or one without textureIds yields an empty object with eight slots.
     */
    public SceneObject(SceneObject source, boolean shareMesh) {
        int sourcePolygons = 0;
        this.groupId = 0;
        this.alpha = 0.0f;
        this.serial = 0;
        this.name = "";
        this.maxTextureLayers = 0;
        this.hasUvSets = false;
        this.childCount = 0;
        this.polygons = null;
        this.dynamic = false;
        this.changed = false;
        this.useBuffers = true;
        this.forceBuffers = false;
        this.sortKey = -1;
        this.staticMode = true;
        this.lightBuffer = null;
        this.pendingCompile = false;
        this.renderData = null;
        this.reusable = false;
        this.shareSource = null;
        this.lastTransform = new Matrix4();
        this.listeners = null;
        this.registered = false;
        this.indices = null;
        this.texCount = 0;
        this.cachedTexture = -1;
        this.rotation = new Matrix4();
        this.translation = new Matrix4();
        this.pivot = new Matrix4();
        this.frameMatrix = new Matrix4();
        this.worldMatrix = new Matrix4();
        this.cacheMatrix = new Matrix4();
        this.indexLocked = false;
        this.cachedWorld = null;
        this.prevCache = null;
        this.pendingCache = null;
        this.pendingCache2 = null;
        this.zOrdered = false;
        this.sortDepth = -1.0f;
        this.handle = null;
        this.selectionId = 0;
        this.userData = null;
        this.frozen = false;
        this.built = false;
        this.compiled = false;
        this.visibleFlag = true;
        this.singleTextureSet = false;
        this.extraData = new Attributes();
        this.visibleSectorIds = null;
        this.maxVisible = 8;
        this.baseMatrix = null;
        this.matrixDirty = false;
        this.attachment = null;
        this.scratchPos = null;
        this.scratchPos2 = null;
        this.scratchPos3 = null;
        this.hitTest = null;
        this.cachedPoints = null;
        this.animState = null;
        if (source != null && source.textureIds != null) {
            sourcePolygons = source.textureIds.length;
        }
        this.allocate(sourcePolygons + 8);
        if (sourcePolygons != 0) {
            this.copyFrom(source, shareMesh);
        }
    }

    /**
     * Capacity 1 keeps the empty list small until faces are added.
     */
    private void initPolygons() {
        if (this.polygons == null) {
            this.polygons = new ArrayList<>(1);
        }
    }

    public static SceneObject createEmpty() {
        return new SceneObject(0);
    }

    /**
     * Sizes the merged object to max(total polygons, total corners / 3) so every corner fits; e.g.
     * objects with 10 polygons and 30 corners and with 4 polygons and 12 corners give max(14, 14)
     * = 14 and 50 corner slots. Each object is appended in argument order, and the merged mesh
     * counts as prepared only when every input mesh was.
     */
    public static SceneObject merge(SceneObject... objects) {
        int polygonTotal = 0;
        int cornerTotal = 0;
        for (int i = 0; i < objects.length; i++) {
            SceneObject object = objects[i];
            polygonTotal += object.mesh.polygonCount;
            cornerTotal += object.mesh.cornerCount;
        }
        SceneObject merged = new SceneObject(Math.max(polygonTotal, cornerTotal / 3));
        boolean prepared = true;
        for (int i = 0; i < objects.length; i++) {
            prepared &= objects[i].mesh.prepared;
            objects[i].appendTo(merged);
            // The caller's array entry is cleared once its object has been appended.
            objects[i] = null;
        }
        merged.mesh.prepared = prepared;
        return merged;
    }

    /**
     * Copies this object's data into target at offsets equal to target's current counts, shifting
     * corner-to-vertex entries by the vertex offset and polygon corner references by the corner
     * offset; e.g. with 12 corners and 8 vertices already in target, polygon (0, 1, 2) becomes
     * (12, 13, 14) and a corner on vertex 3 points to vertex 11. Target counts are raised only at
     * the end so the offsets stay fixed while copying.
     */
    private final void appendTo(SceneObject target) {
        int cornerOffset = target.mesh.cornerCount;
        int vertexOffset = target.mesh.vertexCount;
        int polygonOffset = target.mesh.polygonCount;
        if (this.vertexData != null && this.vertexData.multiUCoords != null) {
            target.hasUvSets = true;
            target.maxTextureLayers = Math.max(target.maxTextureLayers, this.maxTextureLayers);
            target.vertexData.initMultiCoords();
            // One array per extra layer, Config.maxTextureLayers - 1 in all.
            int sets = Config.maxTextureLayers - 1;
            for (int set = 0; set < sets; set++) {
                float[] targetU = target.vertexData.multiUCoords[set];
                float[] targetV = target.vertexData.multiVCoords[set];
                float[] sourceU = this.vertexData.multiUCoords[set];
                float[] sourceV = this.vertexData.multiVCoords[set];
                for (int i = 0; i < this.mesh.cornerCount; i++) {
                    int index = i + cornerOffset;
                    targetU[index] = sourceU[i];
                    targetV[index] = sourceV[i];
                }
            }
        }
        if (this.layerTextures != null) {
            int sets = Config.maxTextureLayers - 1;
            for (int set = 0; set < sets; set++) {
                // Layer tables for target are created on first need, sized to target's polygon
                // slots.
                if (target.layerTextures == null) {
                    target.layerTextures = new int[Config.maxTextureLayers - 1][target.textureIds.length];
                    target.layerModes = new int[Config.maxTextureLayers - 1][target.textureIds.length];
                }
                // Only this object's polygonCount entries per layer are copied, placed after
                // target's existing polygons.
                System.arraycopy(this.layerTextures[set], 0, target.layerTextures[set], polygonOffset, this.mesh.polygonCount);
                System.arraycopy(this.layerModes[set], 0, target.layerModes[set], polygonOffset, this.mesh.polygonCount);
            }
        }
        if (this.vertexData != null) {
            float[] targetU = target.vertexData.uCoords;
            float[] targetV = target.vertexData.vCoords;
            int[] targetCorners = target.mesh.cornerVertex;
            float[] sourceU = this.vertexData.uCoords;
            float[] sourceV = this.vertexData.vCoords;
            int[] sourceCorners = this.mesh.cornerVertex;
            int corners = this.mesh.cornerCount;
            for (int i = 0; i < corners; i++) {
                int index = i + cornerOffset;
                targetU[index] = sourceU[i];
                targetV[index] = sourceV[i];
                // The vertex offset applies here because corners point at vertices, which are
                // renumbered by the vertices already in target.
                targetCorners[index] = sourceCorners[i] + vertexOffset;
            }
        }
        if (this.mesh != null) {
            int polygonTotal = this.mesh.polygonCount;
            int[][] targetPolygons = target.mesh.polygonCorners;
            int[][] sourcePolygons = this.mesh.polygonCorners;
            for (int i = 0; i < polygonTotal; i++) {
                int[] targetPolygon = targetPolygons[i + polygonOffset];
                int[] sourcePolygon = sourcePolygons[i];
                targetPolygon[0] = sourcePolygon[0] + cornerOffset;
                targetPolygon[1] = sourcePolygon[1] + cornerOffset;
                targetPolygon[2] = sourcePolygon[2] + cornerOffset;
            }
            // bounding box vertices at the end of the vertex list are not copied
            int vertices = this.mesh.vertexCount;
            // A non-zero bboxStart marks where the box corners begin, so only vertices before it
            // are copied.
            if (this.mesh.bboxStart != 0) {
                vertices = this.mesh.bboxStart;
            }
            float[] targetX = target.mesh.xCoords;
            float[] targetY = target.mesh.yCoords;
            float[] targetZ = target.mesh.zCoords;
            float[] targetNormalX = target.mesh.xNormals;
            float[] targetNormalY = target.mesh.yNormals;
            float[] targetNormalZ = target.mesh.zNormals;
            float[] sourceX = this.mesh.xCoords;
            float[] sourceY = this.mesh.yCoords;
            float[] sourceZ = this.mesh.zCoords;
            float[] sourceNormalX = this.mesh.xNormals;
            float[] sourceNormalY = this.mesh.yNormals;
            float[] sourceNormalZ = this.mesh.zNormals;
            for (int i = 0; i < vertices; i++) {
                int index = i + vertexOffset;
                targetX[index] = sourceX[i];
                targetY[index] = sourceY[i];
                targetZ[index] = sourceZ[i];
                targetNormalX[index] = sourceNormalX[i];
                targetNormalY[index] = sourceNormalY[i];
                targetNormalZ[index] = sourceNormalZ[i];
            }
            int polygonCount = this.mesh.polygonCount;
            if (this.textureIds != null) {
                System.arraycopy(this.textureIds, 0, target.textureIds, polygonOffset, polygonCount);
            }
            target.mesh.polygonCount += this.mesh.polygonCount;
            // Target grows only by the copied vertices, so appended box corners of earlier objects
            // never appear in the merged vertex list.
            target.mesh.vertexCount += vertices;
            target.mesh.cornerCount += this.mesh.cornerCount;
        }
    }

    /**
     * A shared mesh is the same Frame object, so later changes show in both objects; otherwise a
     * clone is made. A shared mesh without normals is refused with a log entry and the object
     * keeps the empty mesh from allocate. Rotation, translation and pivot are cloned, while
     * animation, userData, extraData and child references are shared with the source.
     */
    private void copyFrom(SceneObject source, boolean shareMesh) {
        if (shareMesh) {
            if (source.mesh.xNormals == null) {
                Log2.log("Can't use a mesh for a new object that has already been stripped!", 0);
                return;
            }
            this.mesh = source.mesh;
        } else {
            this.mesh = source.mesh.cloneMesh(true);
        }
        if (source.hasVertexColors()) {
            this.vertexData.initColors();
            System.arraycopy(source.vertexData.colors, 0, this.vertexData.colors, 0, source.vertexData.colors.length);
        }
        // Texture coordinates are copied for source.vertexData.count entries; the target arrays
        // were sized by the constructor from the source's polygon count plus eight.
        int count = source.vertexData.count;
        VertexData sourceData = source.vertexData;
        for (int i = 0; i < count; i++) {
            this.vertexData.uCoords[i] = sourceData.uCoords[i];
            this.vertexData.vCoords[i] = sourceData.vCoords[i];
        }
        if (source.vertexData.multiUCoords != null) {
            this.vertexData.initMultiCoords();
            // Only as many extra coordinate sets as both objects hold are copied.
            int sets = Math.min(sourceData.multiUCoords.length, this.vertexData.multiUCoords.length);
            for (int i = 0; i < sets; i++) {
                for (int j = 0; j < source.vertexData.count; j++) {
                    this.vertexData.multiUCoords[i][j] = sourceData.multiUCoords[i][j];
                    this.vertexData.multiVCoords[i][j] = sourceData.multiVCoords[i][j];
                }
            }
        }
        this.maxTextureLayers = source.maxTextureLayers;
        this.hasUvSets = source.hasUvSets;
        this.mesh.prepared = source.mesh.prepared;
        // Rebinding is needed because this.mesh was replaced above while vertexData still referred
        // to the Frame from allocate.
        this.vertexData.setMesh(this.mesh);
        this.hasLayer = source.hasLayer;
        this.groupId = source.groupId;
        this.selected = source.selected;
        this.enabled = source.enabled;
        this.smooth = source.smooth;
        this.world = source.world;
        this.minVertexIndex = source.minVertexIndex;
        this.maxVertexIndex = source.maxVertexIndex;
        this.matrixCached = source.matrixCached;
        this.zOrdered = source.zOrdered;
        this.sortDepth = source.sortDepth;
        this.useInverse = source.useInverse;
        this.matrixDirty = source.matrixDirty;
        if (source.layerTextures != null) {
            if (this.layerTextures == null) {
                this.layerTextures = new int[Config.maxTextureLayers - 1][this.textureIds.length];
                this.layerModes = new int[Config.maxTextureLayers - 1][this.textureIds.length];
            }
            // Only as many texture sets as both objects hold are copied; surplus target sets get
            // -1 in layerTextures.
            int sets = Math.min(source.layerTextures.length, this.layerTextures.length);
            for (int i = 0; i < sets; i++) {
                System.arraycopy(source.layerTextures[i], 0, this.layerTextures[i], 0, source.layerTextures[i].length);
                System.arraycopy(source.layerModes[i], 0, this.layerModes[i], 0, source.layerModes[i].length);
            }
            for (; sets < this.layerTextures.length; sets++) {
                int length = this.layerTextures[sets].length;
                for (int i = 0; i < length; i++) {
                    this.layerTextures[sets][i] = -1;
                }
            }
        }
        System.arraycopy(source.textureIds, 0, this.textureIds, 0, source.textureIds.length);
        // Copies child references, so both objects chain the same child objects.
        System.arraycopy(source.children, 0, this.children, 0, source.children.length);
        this.childCount = source.childCount;
        this.layer = source.layer;
        this.posX = source.posX;
        this.posY = source.posY;
        this.posZ = source.posZ;
        this.worldX = source.worldX;
        this.worldY = source.worldY;
        this.worldZ = source.worldZ;
        this.hasBounds = source.hasBounds;
        this.animStart = source.animStart;
        this.animEnd = source.animEnd;
        this.animFrame = source.animFrame;
        this.extraData = source.extraData;
        this.rotation = source.rotation.cloneMatrix();
        this.scale = source.scale;
        this.translation = source.translation.cloneMatrix();
        this.pivot = source.pivot.cloneMatrix();
        this.lit = source.lit;
        this.animation = source.animation;
        this.userData = source.userData;
        this.singleTextureSet = source.singleTextureSet;
    }

    /**
     * Sizes the mesh and vertex data to size * 3 + 8 slots, three corners per polygon plus eight
     * spare; e.g. size 10 gives 38 slots and 10 texture ids. Sizes 0 and -1 get a one-slot Frame
     * and no vertexData or textureIds. Per-object state such as layer, flags and extraData is
     * reset only for a non-zero size.
     */
    private void allocate(int size) {
        if (size != -1 && size != 0) {
            int capacity = size * 3 + 8;
            this.mesh = new Frame(capacity);
            this.vertexData = new VertexData(capacity, this.mesh);
            this.textureIds = new int[size];
        } else {
            this.mesh = new Frame(1);
        }
        this.children = new SceneObject[Config.maxChildren];
        this.childCount = 0;
        this.wasVisible = false;
        this.rotation.setIdentity();
        this.translation.setIdentity();
        this.pivot.setIdentity();
        this.posX = 0.0f;
        this.posY = 0.0f;
        this.posZ = 0.0f;
        this.worldX = 0.0f;
        this.worldY = 0.0f;
        this.worldZ = 0.0f;
        // Each allocation takes the next serial, which also forms the default name.
        this.serial = globalSerial;
        globalSerial++;
        this.name = "object" + this.serial;
        this.mesh.polygonCount = 0;
        this.mirrored = false;
        this.hidden = false;
        this.useInverse = false;
        this.locked = false;
        this.lighting = true;
        this.matrixCached = false;
        this.alwaysVisible = false;
        this.animation = null;
        this.effect = null;
        if (size != 0) {
            this.selected = false;
            this.layer = 0;
            this.hasLayer = false;
            this.smooth = false;
            this.enabled = true;
            this.lit = true;
            this.shadowed = false;
            this.animStart = 0;
            this.animEnd = 0;
            this.animFrame = 0;
            this.extraData = new Attributes();
            this.hasBounds = false;
        }
        this.scale = 1.0f;
    }

    /**
     * Projects the mesh centre through the full world matrix, using tmpMatrix as the matrix
     * buffer.
     */
    private void transformCenter(Vector3 target) {
        this.projectPoint(this.worldX, this.worldY, this.worldZ, target, null, tmpMatrix);
    }

    // Threads other than the render thread get their own set of scratch matrices.
    private Matrix4 getMatrixFromPool(int index) {
        Matrix4 matrix;
        // When no render thread is registered, all threads share matrixPool.
        if (Engine.renderThread != null && Thread.currentThread() != Engine.renderThread) {
            if (matrixCache == null) {
                Log2.log("Creating new matrix cache!");
                matrixCache = new ConcurrentHashMap<>();
            }
            Long threadId = Thread.currentThread().getId();
            Matrix4[] pool = matrixCache.get(threadId);
            if (pool == null) {
                // A new thread finding more than two pools clears them all first, so at most three
                // thread pools exist at once.
                if (matrixCache.size() > 2) {
                    Log2.log("Clearing matrix cache!");
                    matrixCache.clear();
                }
                pool = new Matrix4[]{new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4()};
                matrixCache.put(threadId, pool);
            }
            matrix = pool[index];
        } else {
            if (matrixPool == null) {
                matrixPool = new Matrix4[6];
                matrixPool[0] = new Matrix4();
                matrixPool[1] = new Matrix4();
                matrixPool[2] = new Matrix4();
                matrixPool[3] = new Matrix4();
                matrixPool[4] = new Matrix4();
                matrixPool[5] = new Matrix4();
            }
            matrix = matrixPool[index];
        }
        return matrix;
    }

    /**
     * Runs in the useInverse path when children exist. It keeps the incoming rotation in pool
     * matrix 3, chains the children, then moves by minus the chained translation, multiplies by
     * the inverse of the chained matrix with its translation zeroed, reapplies the kept rotation,
     * moves back and divides by the product of all scales; e.g. own scale 2 and one child of scale
     * 1.5 multiply by 1/3. Pool indices 3 to 5 differ from the 0 to 2 used by its callers, so
     * their scratch matrices are not overwritten.
     */
    private final Matrix4 applyInverseTransform(Matrix4 source) {
        Matrix4 rotationPart = this.getMatrixFromPool(3);
        rotationPart.setTo(source);
        Matrix4 shift = this.getMatrixFromPool(4);
        Matrix4 result = this.applyChildrenTransform(source);
        Matrix4 inverse = this.getMatrixFromPool(5);
        inverse.setTo(result);
        float totalScale = this.scaleChildren(this.getScale());
        shift.setIdentity();
        float shiftX = -result.mat[3][0];
        float shiftY = -result.mat[3][1];
        float shiftZ = -result.mat[3][2];
        shift.mat[3][0] = shiftX;
        shift.mat[3][1] = shiftY;
        shift.mat[3][2] = shiftZ;
        result.matMul(shift);
        // Inverse of the chained matrix lands in shift, whose translation row is then reset so
        // only the linear part is applied.
        inverse.invertInto(shift);
        shift.mat[3][0] = 0.0f;
        shift.mat[3][1] = 0.0f;
        shift.mat[3][2] = 0.0f;
        shift.mat[3][3] = 1.0f;
        result.matMul(shift);
        rotationPart.mat[3][0] = 0.0f;
        rotationPart.mat[3][1] = 0.0f;
        rotationPart.mat[3][2] = 0.0f;
        rotationPart.mat[3][3] = 1.0f;
        result.matMul(rotationPart);
        shift.setIdentity();
        shift.mat[3][0] = -shiftX;
        shift.mat[3][1] = -shiftY;
        shift.mat[3][2] = -shiftZ;
        result.matMul(shift);
        result.scalarMul(1.0f / totalScale);
        return result;
    }

    /**
     * For each child, moves by minus (child position + child pivot), applies the child's rotation,
     * then moves by child position + translation + pivot, recursing into grandchildren. The matrix
     * is changed in place and returned; e.g. child position (1, 0, 0), translation (0, 2, 0) and
     * zero pivot shift by (-1, 0, 0) before rotating and by (1, 2, 0) after.
     */
    private final Matrix4 applyChildrenTransform(Matrix4 matrix) {
        Matrix4 shift = this.getMatrixFromPool(2);
        for (int i = 0; i < this.childCount; i++) {
            SceneObject child = this.children[i];
            shift.setIdentity();
            float[] childOrigin = child.pivot.mat[3];
            float[] childTranslation = child.translation.mat[3];
            float originX = childOrigin[0];
            float originY = childOrigin[1];
            float originZ = childOrigin[2];
            float[] shiftRow = shift.mat[3];
            shiftRow[0] = -child.posX - originX;
            shiftRow[1] = -child.posY - originY;
            shiftRow[2] = -child.posZ - originZ;
            matrix.matMul(shift);
            matrix.matMul(child.rotation);
            shiftRow[0] = originX + (child.posX + childTranslation[0]);
            shiftRow[1] = child.posY + childTranslation[1] + originY;
            shiftRow[2] = originZ + (childTranslation[2] + child.posZ);
            matrix.matMul(shift);
            if (child.childCount != 0) {
                matrix = child.applyChildrenTransform(matrix);
            }
        }
        return matrix;
    }

    /**
     * Multiplies the factor by the scale of every child, depth first over the whole chain.
     */
    private final float scaleChildren(float factor) {
        for (int i = 0; i < this.childCount; i++) {
            SceneObject child = this.children[i];
            factor *= child.getScale();
            if (child.childCount != 0) {
                factor = child.scaleChildren(factor);
            }
        }
        return factor;
    }

    /**
     * Clears all eight light slots, then measures each enabled light from the transformed centre,
     * or takes its fixed distance when that is not -1. Lights within range, or with a negative
     * range under the default-distance rule, are collected and the first maxVisible written to
     * lightBuffer. It then flags a change from a modified modifier and registers changed dynamic
     * objects with the transformer.
     */
    final void collectLights() {
        LightList lights;
        if (!this.lighting) {
            lights = noLights;
        } else {
            lights = this.world.lights;
        }
        int lightCount = lights.count;
        Transformer transformer = this.world.transformer;
        if (this.lightBuffer == null) {
            this.lightBuffer = new float[8][7];
        }
        this.lightBuffer[0][0] = -9999.0f;
        this.lightBuffer[1][0] = -9999.0f;
        this.lightBuffer[2][0] = -9999.0f;
        this.lightBuffer[3][0] = -9999.0f;
        this.lightBuffer[4][0] = -9999.0f;
        this.lightBuffer[5][0] = -9999.0f;
        this.lightBuffer[6][0] = -9999.0f;
        this.lightBuffer[7][0] = -9999.0f;
        if (this.lighting && lightCount > 0) {
            ArrayList<float[]> sorted = sortBuffer;
            sorted.clear();
            if (distanceBuffer.length < lightCount) {
                distanceBuffer = new float[lightCount][2];
            }
            int fixedCount = 0;
            Vector3 center = null;
            for (int i = 0; i < lightCount; i++) {
                if (lights.enabled[i]) {
                    // The centre is transformed only once and only if at least one light is
                    // enabled.
                    if (center == null) {
                        this.transformCenter(tmpVector);
                        center = tmpVector;
                    }
                    float distance = lights.fixedDistance[i];
                    if (distance == -1.0f) {
                        float dx = center.x - lights.posX[i];
                        float dy = center.y - lights.posY[i];
                        float dz = center.z - lights.posZ[i];
                        distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    } else {
                        fixedCount++;
                    }
                    if (distance <= lights.range[i] || lights.range[i] < 0.0f
                            && (Config.defaultLightDistance < 0.0f || Config.defaultLightDistance > distance)) {
                        // keep the list ordered by distance when it may exceed the light limit
                        boolean inserted = false;
                        // With at most eight lights and no fixed distances every kept light fits
                        // in the eight slots, so entries are appended in light order; otherwise
                        // each is inserted before the first larger distance, e.g. distances 5, 2,
                        // 7 give [5], then [2, 5], then [2, 5, 7].
                        if (lightCount > 8 || fixedCount > 0) {
                            for (int j = 0; j < sorted.size(); j++) {
                                if (distance < sorted.get(j)[0]) {
                                    distanceBuffer[i][0] = distance;
                                    distanceBuffer[i][1] = i;
                                    sorted.add(j, distanceBuffer[i]);
                                    inserted = true;
                                    break;
                                }
                            }
                        }
                        if (!inserted) {
                            distanceBuffer[i][0] = distance;
                            distanceBuffer[i][1] = i;
                            sorted.add(distanceBuffer[i]);
                        }
                    }
                }
            }
            int maxLights = this.maxVisible;
            int used = maxLights > sorted.size() ? sorted.size() : maxLights;
            for (int i = 0; i < used; i++) {
                int index = (int) sorted.get(i)[1];
                float attenuation = lights.getAttenuation(index);
                // A negative attenuation other than -1 is replaced by the default when that is
                // enabled, e.g. -0.5 becomes Config.defaultAttenuation while -1 is kept.
                if (attenuation != -1.0f && attenuation < 0.0f && Config.useDefaultAttenuation) {
                    attenuation = Config.defaultAttenuation;
                }
                float[] entry = this.lightBuffer[i];
                entry[0] = attenuation;
                entry[1] = lights.eyeX[index];
                entry[2] = -lights.eyeY[index];
                entry[3] = -lights.eyeZ[index];
                // Colour channels are scaled to 0 to 1, e.g. 255 gives 1.0 and 128 about 0.502.
                entry[4] = lights.red[index] / 255.0f;
                entry[5] = lights.green[index] / 255.0f;
                entry[6] = lights.blue[index] / 255.0f;
            }
        }
        if (this.mesh.modifiers != null && this.dynamic) {
            List<Modifier> modifiers = this.mesh.modifiers;
            // Only the first modified modifier found is cleared per call; others keep their flag
            // for later calls.
            for (int i = 0; i < modifiers.size(); i++) {
                Modifier modifier = modifiers.get(i);
                if (modifier.modified) {
                    modifier.modified = false;
                    this.changed = true;
                    break;
                }
            }
        }
        if (this.dynamic && this.changed) {
            transformer.register(this);
            // Marking the share source changed lets the block below register it in this same call.
            if (this.shareSource != null) {
                this.shareSource.changed = true;
            }
        }
        if (this.dynamic && this.shareSource != null && this.shareSource.changed) {
            transformer.register(this.shareSource);
        }
    }

    /**
     * Marks the object compiled and, for static non-dynamic objects, compacts the vertex data
     * before compiling the mesh. With Config.reduceTextureSets and a face list, it checks whether
     * every face uses the same base texture and the same layer textures; if so the tables shrink
     * to one entry, e.g. faces all on texture 4 leave textureIds as [4], which processVisibility
     * reads through its length check.
     */
    void applyTextureSet() {
        this.pendingCompile = false;
        this.compiled = true;
        if (!this.dynamic && this.staticMode) {
            this.vertexData.compact();
            this.mesh.compile(this.world, this);
        }
        if (this.polygons != null && Config.reduceTextureSets) {
            this.singleTextureSet = true;
            int length;
            if (this.layerTextures != null) {
                length = this.layerTextures.length;
            } else {
                length = 0;
            }
            length++;
            // -111 marks a slot that has not been assigned yet
            int[] sets = new int[length];
            for (int i = 0; i < sets.length; i++) {
                sets[i] = -111;
            }
            for (Face face : this.polygons) {
                int index = face.polygonIndex;
                int texture = this.textureIds[index];
                // sets[0] holds the base texture and sets[i + 1] layer i; a mismatch against an
                // already assigned slot clears singleTextureSet.
                if (texture != sets[0] && sets[0] != -111) {
                    this.singleTextureSet = false;
                    break;
                }
                sets[0] = texture;
                if (this.layerTextures != null) {
                    for (int i = 0; i < this.layerTextures.length; i++) {
                        if (sets[i + 1] != this.layerTextures[i][index] && sets[i + 1] != -111) {
                            this.singleTextureSet = false;
                            break;
                        }
                        sets[i + 1] = this.layerTextures[i][index];
                    }
                }
            }
            if (!this.singleTextureSet) {
                Log2.log("Object '" + this.getName() + "' uses multiple texture sets!");
                return;
            }
            Log2.log("Object '" + this.getName() + "' uses one texture set!");
            // A single shared combination collapses textureIds and layerTextures to one entry each;
            // layerModes keeps its full size.
            this.textureIds = new int[1];
            this.textureIds[0] = sets[0];
            if (this.layerTextures != null) {
                this.layerTextures = new int[this.layerTextures.length][1];
                for (int i = 0; i < this.layerTextures.length; i++) {
                    this.layerTextures[i][0] = sets[i + 1];
                }
            }
        }
    }

    /**
     * Adds one textured triangle with flags 0 and optimize false and returns the new polygon
     * index.
     */
    public final int addPolygon(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3, int texture) {
        return this.addPolygon(x1, y1, z1, u1, v1, x2, y2, z2, u2, v2, x3, y3, z3, u3, v3, texture, 0, false);
    }

    final int addPolygon(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3, int texture, int flags, boolean optimize) {
        return this.addPolygon(x1, y1, z1, u1, v1, x2, y2, z2, u2, v2, x3, y3, z3, u3, v3, texture, flags, optimize, null);
    }

    final int addPolygon(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3, int texture, int flags, boolean optimize, int[] vertexIds) {
        return this.addPolygon(x1, y1, z1, u1, v1, x2, y2, z2, u2, v2, x3, y3, z3, u3, v3, texture, flags, optimize, vertexIds, null);
    }

    /**
     * Writes three corners, each reusing a vertex with equal coordinates unless indices are
     * locked, and stores their u/v and extra-layer coordinates. Corners are consumed even for
     * degenerate triangles, but only a triangle with three distinct vertices gets its third
     * corner, texture and layers and raises polygonCount. The return value is polygonCount - 1, so
     * a rejected or degenerate triangle returns the previous polygon's index, or -1 on an empty
     * mesh.
     */
    final int addPolygon(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3, int texture, int flags, boolean optimize, int[] vertexIds,
            TexCoords texCoords) {
        try {
            if (texCoords != null) {
                // Extra texture sets are created on first use for more than one layer; all
                // layerTextures entries start at -1 to mark unused layers.
                if (this.layerTextures == null && texCoords.layerCount > 1) {
                    this.layerTextures = new int[Config.maxTextureLayers - 1][this.textureIds.length];
                    this.layerModes = new int[Config.maxTextureLayers - 1][this.textureIds.length];
                    for (int polygon = 0; polygon < this.textureIds.length; polygon++) {
                        for (int set = 0; set < Config.maxTextureLayers - 1; set++) {
                            this.layerTextures[set][polygon] = -1;
                        }
                    }
                    this.vertexData.initMultiCoords();
                    this.hasUvSets = true;
                }
                // Layer 0 of texCoords becomes the base u/v and texture; layers 1 and up go to the
                // extra sets at index layer - 1.
                u1 = texCoords.firstU[0];
                v1 = texCoords.firstV[0];
                u2 = texCoords.secondU[0];
                v2 = texCoords.secondV[0];
                u3 = texCoords.thirdU[0];
                v3 = texCoords.thirdV[0];
                texture = texCoords.textures[0];
                if (this.maxTextureLayers < texCoords.layerCount) {
                    this.maxTextureLayers = texCoords.layerCount;
                }
            }
            boolean multiLayer = this.hasUvSets && texCoords != null;
            // A texture of -1 is stored as 0.
            int textureId = texture == -1 ? 0 : texture;
            // The strict test keeps room for three corners; e.g. with 38 corner slots a triangle
            // is accepted at cornerCount 34 and rejected at 35.
            if (this.mesh.cornerCount + 3 < this.mesh.maxCorners) {
                int corner1 = this.mesh.cornerCount;
                int polygon = this.mesh.polygonCount;
                int vertex1 = -1;
                // With locked indices and no vertexIds, each corner gets a newly appended vertex.
                if (!this.indexLocked) {
                    vertex1 = this.vertexData.findVertex(x1, y1, z1);
                } else if (vertexIds != null) {
                    vertex1 = vertexIds[0];
                }
                if (vertex1 == -1) {
                    vertex1 = this.vertexData.addVertex(x1, y1, z1);
                }
                this.mesh.cornerVertex[corner1] = vertex1;
                if (multiLayer) {
                    for (int i = 0; i < texCoords.layerCount - 1; i++) {
                        this.vertexData.multiUCoords[i][corner1] = texCoords.firstU[i + 1];
                        this.vertexData.multiVCoords[i][corner1] = texCoords.firstV[i + 1];
                    }
                }
                this.vertexData.uCoords[corner1] = u1;
                this.vertexData.vCoords[corner1] = v1;
                this.mesh.cornerCount++;
                this.mesh.polygonCorners[polygon][0] = corner1;
                int corner2 = this.mesh.cornerCount;
                int vertex2 = -1;
                if (!this.indexLocked) {
                    vertex2 = this.vertexData.findVertex(x2, y2, z2);
                } else if (vertexIds != null) {
                    vertex2 = vertexIds[1];
                }
                if (vertex2 == -1) {
                    vertex2 = this.vertexData.addVertex(x2, y2, z2);
                }
                this.mesh.cornerVertex[corner2] = vertex2;
                if (multiLayer) {
                    for (int i = 0; i < texCoords.layerCount - 1; i++) {
                        this.vertexData.multiUCoords[i][corner2] = texCoords.secondU[i + 1];
                        this.vertexData.multiVCoords[i][corner2] = texCoords.secondV[i + 1];
                    }
                }
                this.vertexData.uCoords[corner2] = u2;
                this.vertexData.vCoords[corner2] = v2;
                this.mesh.cornerCount++;
                this.mesh.polygonCorners[polygon][1] = corner2;
                int corner3 = this.mesh.cornerCount;
                int vertex3 = -1;
                if (!this.indexLocked) {
                    vertex3 = this.vertexData.findVertex(x3, y3, z3);
                } else if (vertexIds != null) {
                    vertex3 = vertexIds[2];
                }
                if (vertex3 == -1) {
                    vertex3 = this.vertexData.addVertex(x3, y3, z3);
                }
                this.mesh.cornerVertex[corner3] = vertex3;
                if (multiLayer) {
                    for (int i = 0; i < texCoords.layerCount - 1; i++) {
                        this.vertexData.multiUCoords[i][corner3] = texCoords.thirdU[i + 1];
                        this.vertexData.multiVCoords[i][corner3] = texCoords.thirdV[i + 1];
                    }
                }
                this.vertexData.uCoords[corner3] = u3;
                this.vertexData.vCoords[corner3] = v3;
                this.mesh.cornerCount++;
                // vertexIds also serves as output, receiving the vertex indices actually used so a
                // caller can reuse them for the next triangle.
                if (vertexIds != null) {
                    vertexIds[0] = vertex1;
                    vertexIds[1] = vertex2;
                    vertexIds[2] = vertex3;
                }
                // degenerate triangles are not counted as polygons
                if (vertex3 != vertex1 && vertex3 != vertex2 && vertex2 != vertex1) {
                    if (vertex3 < this.minVertexIndex) {
                        this.minVertexIndex = vertex3;
                    }
                    if (vertex2 < this.minVertexIndex) {
                        this.minVertexIndex = vertex2;
                    }
                    if (vertex1 < this.minVertexIndex) {
                        this.minVertexIndex = vertex1;
                    }
                    if (vertex3 > this.maxVertexIndex) {
                        this.maxVertexIndex = vertex3;
                    }
                    if (vertex2 > this.maxVertexIndex) {
                        this.maxVertexIndex = vertex2;
                    }
                    if (vertex1 > this.maxVertexIndex) {
                        this.maxVertexIndex = vertex1;
                    }
                    // A degenerate triangle leaves corners 0 and 1 in this slot, but polygonCount
                    // is not raised, so the next triangle overwrites them.
                    this.mesh.polygonCorners[polygon][2] = corner3;
                    this.textureIds[polygon] = textureId;
                    if (multiLayer) {
                        for (int i = 0; i < texCoords.layerCount - 1; i++) {
                            this.layerTextures[i][polygon] = texCoords.textures[i + 1];
                            this.layerModes[i][polygon] = texCoords.modes[i + 1];
                        }
                    }
                    this.mesh.polygonCount++;
                }
            } else {
                Log2.log("Polygon index out of range - object is too large!", 0);
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            Log2.log("Polygon index out of range - object is too large!", 0);
        }
        return this.mesh.polygonCount - 1;
    }

    public void rotateY(float angle) {
        this.rotation.rotateY(angle);
    }

    public void translate(float x, float y, float z) {
        this.translation.translate(x, y, z);
    }

    /**
     * Drops any earlier box by rewinding vertexCount to its start, then appends the eight corners
     * of the given box and records their range in bboxStart and bboxEnd. Without vertexData
     * nothing is added and hasBounds stays unchanged.
     */
    public void setBounds(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        if (this.mesh.bboxStart != 0) {
            this.mesh.vertexCount = this.mesh.bboxStart;
            this.mesh.bboxStart = 0;
            this.mesh.bboxEnd = 0;
        }
        if (this.vertexData != null) {
            this.mesh.bboxStart = this.vertexData.addVertex(minX, minY, minZ);
            this.vertexData.addVertex(minX, minY, maxZ);
            this.vertexData.addVertex(maxX, minY, minZ);
            this.vertexData.addVertex(maxX, minY, maxZ);
            this.vertexData.addVertex(maxX, maxY, minZ);
            this.vertexData.addVertex(maxX, maxY, maxZ);
            this.vertexData.addVertex(minX, maxY, minZ);
            this.mesh.bboxEnd = this.vertexData.addVertex(minX, maxY, maxZ);
            this.hasBounds = true;
        }
    }

    /**
     * Builds the world matrix into matrix, or into a new one when null, and transforms the point
     * as a row vector with row 3 as translation; either output may be null.
     */
    final void projectPoint(float x, float y, float z, Vector3 target, float[] result, Matrix4 matrix) {
        Matrix4 transform = this.computeWorldMatrix(matrix);
        float m00 = transform.mat[0][0];
        float m10 = transform.mat[1][0];
        float m11 = transform.mat[1][1];
        float m21 = transform.mat[2][1];
        float m20 = transform.mat[2][0];
        float m01 = transform.mat[0][1];
        float m22 = transform.mat[2][2];
        float m12 = transform.mat[1][2];
        float m02 = transform.mat[0][2];
        float m30 = transform.mat[3][0];
        float m31 = transform.mat[3][1];
        float m32 = transform.mat[3][2];
        float resultX = m00 * x + m10 * y + z * m20 + m30;
        float resultY = x * m01 + m11 * y + z * m21 + m31;
        float resultZ = m32 + (x * m02 + y * m12 + z * m22);
        if (target != null) {
            target.x = resultX;
            target.y = resultY;
            target.z = resultZ;
        }
        if (result != null) {
            result[0] = resultX;
            result[1] = resultY;
            result[2] = resultZ;
        }
    }

    /**
     * A negative layer turns layering off, so faces are sorted by texture again.
     */
    public void setLayer(int layer) {
        this.layer = layer;
        if (layer >= 0) {
            this.hasLayer = true;
        } else {
            this.hasLayer = false;
        }
    }

    /**
     * Stores the given matrix itself, not a copy.
     */
    public void setRotation(Matrix4 rotation) {
        this.rotation = rotation;
    }

    /**
     * Vertex data, when present, is rebound so its coordinates follow the new mesh.
     */
    public void setMesh(Frame mesh) {
        this.mesh = mesh;
        if (this.vertexData != null) {
            this.vertexData.setMesh(this.mesh);
        }
    }

    public void setPosition(Vector3 position) {
        this.posX = position.x;
        this.posY = position.y;
        this.posZ = position.z;
    }

    public void rotateAround(Vector3 axis, float angle) {
        this.rotation.rotateAxis(axis, angle);
    }

    /**
     * The face list exists only after setupRender has run.
     */
    final void addFace(Face face) {
        this.polygons.add(face);
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Duplicates are checked only when the object belongs to a world; a refused name is logged and
     * the old one kept.
     */
    public void setName(String name) {
        if (this.world != null && this.world.getObject(name) != null) {
            Log2.log("Object with name '" + name + "' already exists!", 0);
        } else {
            this.name = name;
        }
    }

    /**
     * Builds the object; if neither animation, morph data nor an animated modifier exists and
     * optimize is set, it is set up as static, otherwise as dynamic. Any exception is printed and
     * logged, not thrown.
     */
    public void build(boolean optimize) {
        try {
            boolean animated = true;
            this.built = true;
            // An unprepared mesh gets its centre and a fresh box before being prepared; a prepared
            // mesh keeps an existing box and computes one only when none exists.
            if (!this.mesh.prepared) {
                this.updateFromMesh();
                this.updateBounds();
                this.prepareMesh();
            } else {
                this.updateFromMesh();
                if (this.mesh.bboxStart != 0) {
                    this.hasBounds = true;
                } else {
                    this.updateBounds();
                }
            }
            if (this.owner != null && this.owner.convertMeshes && !this.mesh.processed) {
                this.mesh.process(this.vertexData);
            }
            if (this.animation == null && this.mesh.morphData == null) {
                animated = false;
            }
            if (!animated && this.mesh.modifiers != null) {
                for (int i = 0; i < this.mesh.modifiers.size() && !animated; i++) {
                    animated |= this.mesh.modifiers.get(i).isAnimated();
                }
            }
            // refresh sets the object up as static with staticMode true; otherwise it becomes
            // dynamic, with optimize passed as staticMode.
            if (!animated && optimize) {
                this.refresh();
            } else {
                this.setupRender(true, optimize);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Log2.log("Couldn't build() object (" + this.name
                    + ")! Check if the object is assigned to a world and if the TextureManager has all required textures loaded.",
                    0);
        }
    }

    /**
     * Acts only before the face list exists, so later build calls do not change the mode. Buffers
     * are used when the object is dynamic, the viewport mode is 2 or more, or it has at least 1000
     * polygons, and staticMode is set and no modifiers exist, or when forced; e.g. a static
     * 1500-polygon object without modifiers uses buffers.
     */
    public void setupRender(boolean dynamic, boolean staticMode) {
        if (this.polygons == null) {
            this.dynamic = dynamic;
            this.useBuffers = (dynamic || Viewport.mode >= 2 || this.mesh.polygonCount >= 1000) && staticMode
                    && (this.mesh.modifiers == null || this.mesh.modifiers.size() == 0) || this.forceBuffers;
            this.staticMode = staticMode;
            this.sortKey = -1;
            if (Config.animateOnBuild && this.animation != null && this.animation.autoApply) {
                this.animation.interpolate(this, 0, 0.0f);
            }
            this.initPolygons();
        }
    }

    // Returns true if the object lies completely outside the view frustum.
    final boolean processVisibility(Viewport viewport) {
        int rightCount = 0;
        int leftCount = 0;
        int topCount = 0;
        int bottomCount = 0;
        int nearCount = 0;
        int farCount = 0;
        float xFactor = this.world.camera.xFactor;
        float yFactor = this.world.camera.yFactor;
        float nearPlane = Config.nearPlane;
        Matrix4 transform = this.worldMatrix;
        float[][] values = transform.mat;
        // The camera's back matrix is taken here because the useInverse paths and the final view
        // transform read it.
        this.frameMatrix = this.world.camera.backMatrix;
        float[] zCoords = this.mesh.zCoords;
        float[] xCoords = this.mesh.xCoords;
        float[] yCoords = this.mesh.yCoords;
        // Outside the cached non-inverse case the world matrix is rebuilt here the same way
        // computeWorldMatrix does, but the useInverse step inverts the frame matrix instead of
        // transposing it.
        if (this.matrixCached && !this.useInverse) {
            this.computeWorldMatrix(transform);
        } else {
            Matrix4 scaled = cachedMatrix;
            transform.setIdentity();
            float[] row = values[3];
            float[] translationRow = this.translation.mat[3];
            float[] originRow = this.pivot.mat[3];
            row[0] = -this.posX;
            row[1] = -this.posY;
            row[2] = -this.posZ;
            if (!this.useInverse) {
                transform.matMul(this.rotation);
            } else {
                if (scaled == null) {
                    scaled = new Matrix4();
                    cachedMatrix = scaled;
                }
                this.frameMatrix.invertInto(scaled);
                scaled.scalarMul(this.scale);
                transform.matMul(scaled);
            }
            float shiftX = this.posX + translationRow[0] + originRow[0];
            float shiftY = this.posY + translationRow[1] + originRow[1];
            transform.translate(shiftX, shiftY, translationRow[2] + this.posZ + originRow[2]);
            if (this.childCount != 0) {
                if (this.useInverse) {
                    transform = this.applyInverseTransform(transform);
                } else {
                    transform = this.applyChildrenTransform(transform);
                }
            }
        }
        this.lastTransform.setTo(transform);
        // Camera translation and frame matrix are appended so the bounding box corners below come
        // out in camera space.
        transform.translate(-this.world.camera.x, -this.world.camera.y, -this.world.camera.z);
        transform.matMul(this.frameMatrix);
        float m00 = values[0][0];
        float m01 = values[0][1];
        float m02 = values[0][2];
        float m10 = values[1][0];
        float m11 = values[1][1];
        float m12 = values[1][2];
        float m21 = values[2][1];
        float m22 = values[2][2];
        float m20 = values[2][0];
        float m30 = values[3][0];
        float m31 = values[3][1];
        float m32 = values[3][2];
        int visibleSectors = 0;
        boolean usePortals = this.effect != null && this.effect.isActive();
        if (usePortals) {
            visibleSectors = this.effect.computeVisible(transform, xFactor, yFactor);
            // No visible sector culls the object at once, before any box test and without setting
            // wasVisible.
            if (visibleSectors == 0) {
                return true;
            }
        }
        boolean culled;
        if (this.hasBounds) {
            int start = this.mesh.bboxStart;
            int end = this.mesh.bboxEnd;
            // When the mesh has no more vertices than box corners, the mesh vertices themselves
            // are tested; e.g. bboxStart 5, bboxEnd 12 gives 5 <= 8 and tests vertices 0 to 4,
            // while bboxStart 20 tests the eight corners 20 to 27.
            if (start <= end + 1 - start) {
                end = start - 1;
                start = 0;
            }
            // test the bounding box corners against the frustum planes
            for (int vertex = start; vertex <= end; vertex++) {
                float z = zCoords[vertex];
                float x = xCoords[vertex];
                float y = yCoords[vertex];
                float viewX = x * m00 + y * m10 + z * m20 + m30;
                float viewY = x * m01 + y * m11 + z * m21 + m31;
                float viewZ = z * m22 + (x * m02 + y * m12) + m32;
                boolean outside = false;
                if (viewZ < nearPlane) {
                    nearCount++;
                    outside = true;
                } else if (viewZ > Config.farPlane) {
                    farCount++;
                    outside = true;
                }
                // Side planes are |x| <= z * xFactor and |y| <= z * yFactor, so the allowed width
                // grows with depth.
                float xLimit = viewZ * xFactor;
                if (viewX < -xLimit) {
                    leftCount++;
                    outside = true;
                } else if (viewX > xLimit) {
                    rightCount++;
                    outside = true;
                }
                float yLimit = viewZ * yFactor;
                if (viewY < -yLimit) {
                    topCount++;
                    outside = true;
                } else if (viewY > yLimit) {
                    bottomCount++;
                    outside = true;
                }
                // A single vertex inside all planes ends the test; no count can then reach the
                // total, so the object is kept.
                if (!outside) {
                    break;
                }
            }
            end++;
            int total = end - start;
            // Culled only when every tested vertex lies outside the same plane, e.g. all eight
            // corners nearer than the near plane.
            if (bottomCount == total || rightCount == total || topCount == total || leftCount == total
                    || nearCount == total || farCount == total) {
                culled = true;
            } else {
                culled = false;
            }
        } else {
            culled = false;
        }
        if (!culled) {
            this.wasVisible = true;
            if (usePortals) {
                if (this.visibleSectorIds == null) {
                    this.visibleSectorIds = new HashSet<>(1);
                }
                this.visibleSectorIds.clear();
                Sector[] sectors = this.effect.getVisible();
                for (int i = 0; i < visibleSectors; i++) {
                    this.visibleSectorIds.add(IntegerCache.boxed(sectors[i].getId()));
                }
            }
            // A shared object iterates its share source's faces, assumed to match its own face
            // list in size.
            int size = this.polygons.size();
            for (int i = 0; i < size; i++) {
                Face face;
                if (this.shareSource != null) {
                    face = this.shareSource.polygons.get(i);
                } else {
                    face = this.polygons.get(i);
                }
                boolean include = true;
                // Faces with sector -1 are always drawn; others only when their sector was
                // reported visible.
                if (usePortals && face.getSector() != -1) {
                    include = this.visibleSectorIds.contains(IntegerCache.boxed(face.getSector()));
                }
                if (include) {
                    if (!this.hasLayer && Config.sortByTexture) {
                        int key;
                        if (this.textureIds.length > 1) {
                            key = this.textureIds[face.polygonIndex];
                        } else {
                            key = this.textureIds[0];
                        }
                        // Texture ids are offset by 10000 so sort keys stay positive before the
                        // group and animation offsets are added; texture 5 in sort group 2 with an
                        // animation yields 10000 + 5 + 2000 + 500 = 12505.
                        key += 10000;
                        float sortValue = key;
                        if (this.owner != null) {
                            sortValue += (float) (this.owner.sortGroup * 1000);
                        }
                        if (this.animation != null) {
                            sortValue += 500.0f;
                        }
                        // Values above 990000 wrap down by one million, e.g. 10005 plus sort group
                        // 990 times 1000 gives 1000005 and becomes 5.
                        if (sortValue > 990000.0f) {
                            sortValue -= 1E06f;
                        }
                        this.world.transformer.insert(this, sortValue, i, face);
                    } else {
                        // Layered objects, or sorting without textures, use the camera-space depth
                        // of the object's centre.
                        float depth = this.worldX * m02 + this.worldY * m12 + this.worldZ * m22 + m32;
                        this.world.transformer.insert(this, depth, i, face);
                    }
                }
            }
            return false;
        }
        return culled;
    }

    /**
     * Returns the cached world matrix when caching is on; otherwise composes minus position,
     * rotation or the scaled transposed frame matrix, and a move back by position + translation +
     * pivot, then chains the children. E.g. identity rotation, position (1, 0, 0) and translation
     * (0, 5, 0) give a net translation of (0, 5, 0). A null argument gets a new matrix.
     */
    public Matrix4 computeWorldMatrix(Matrix4 matrix) {
        if (matrix == null) {
            matrix = new Matrix4();
        }
        if (this.matrixCached && this.cachedWorld != null) {
            matrix.setTo(this.cachedWorld);
        } else {
            matrix.setIdentity();
            Matrix4 shift = this.getMatrixFromPool(0);
            shift.setIdentity();
            float[] row = matrix.mat[3];
            float[] translationRow = this.translation.mat[3];
            float[] originRow = this.pivot.mat[3];
            row[0] = -this.posX;
            row[1] = -this.posY;
            row[2] = -this.posZ;
            float[] shiftRow = shift.mat[3];
            shiftRow[0] = this.posX + translationRow[0] + originRow[0];
            shiftRow[1] = this.posY + translationRow[1] + originRow[1];
            shiftRow[2] = translationRow[2] + this.posZ + originRow[2];
            if (!this.useInverse) {
                matrix.matMul(this.rotation);
            } else {
                Matrix4 inverse = this.getMatrixFromPool(1);
                this.frameMatrix.transposeInto(inverse);
                inverse.scalarMul(this.scale);
                matrix.matMul(inverse);
            }
            matrix.matMul(shift);
            Matrix4 result;
            if (this.childCount != 0) {
                if (this.useInverse) {
                    result = this.applyInverseTransform(matrix);
                } else {
                    result = this.applyChildrenTransform(matrix);
                }
            } else {
                result = matrix;
            }
            // The cached copy reuses the spare from cacheMatrices when one exists, so repeated
            // invalidation need not allocate.
            if (this.matrixCached) {
                if (this.pendingCache != null) {
                    this.cachedWorld = this.pendingCache;
                    this.pendingCache = null;
                    this.cachedWorld.setTo(result);
                } else {
                    this.cachedWorld = result.cloneMatrix();
                }
            }
            if (matrix != result) {
                matrix.setTo(result);
            }
        }
        return matrix;
    }

    public Object getUserData() {
        return this.userData;
    }

    public void rotateX(float angle) {
        this.rotation.rotateX(angle);
    }

    /**
     * Applies the texture to every polygon slot; an unknown name leaves the ids unchanged and is
     * logged.
     */
    public void setTexture(String textureName) {
        int textureId = AtlasRegistry.getInstance().getTextureId(textureName);
        if (textureId != -1) {
            int length = this.textureIds.length;
            for (int i = 0; i < length; i++) {
                this.textureIds[i] = textureId;
            }
            return;
        }
        Log2.log("Tried to set an undefined texture: " + textureName, 0);
    }

    public void refresh() {
        this.setupRender(false, true);
    }

    /**
     * Only positive factors are accepted; the rotation matrix is scaled too, so the scale is part
     * of every later world matrix.
     */
    public void scale(float factor) {
        if (factor > 0.0f) {
            this.scale *= factor;
            this.rotation.scalarMul(factor);
        } else {
            Log2.log("Scale has to be greater than zero!", 0);
        }
    }

    /**
     * Converts the target into a relative factor, e.g. scale 2 and target 3 give 1.5. The factor
     * is clamped at 0.0001, so scale 20000 with target 1 ends at 2, not 1.
     */
    public void setScale(float target) {
        if (this.scale != 0.0f && target > 0.0f) {
            float factor = target / this.scale;
            if (factor < 1.0E-4f) {
                factor = 1.0E-4f;
            }
            this.scale(factor);
        } else {
            Log2.log("Invalid scale!", 0);
        }
    }

    boolean hasFaces() {
        return this.polygons != null && this.polygons.size() > 0;
    }

    /**
     * With caching on, cacheMatrices drops the cached world matrix so the next computeWorldMatrix
     * recomputes it.
     */
    public void markChanged() {
        if (this.dynamic) {
            this.changed = true;
        }
        if (this.matrixCached) {
            this.cacheMatrices();
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Locks the mesh while reading its box, passed in min/max pairs per axis as setBounds expects.
     */
    public void updateBounds() {
        synchronized (this.mesh) {
            float[] box = this.mesh.getBoundingBox();
            this.setBounds(box[0], box[1], box[2], box[3], box[4], box[5]);
        }
    }

    public void rebuild() {
        this.build(true);
    }

    public void lockIndices() {
        this.indexLocked = true;
    }

    public int getId2() {
        return this.serial - 2;
    }

    public String getName() {
        return this.name;
    }

    /**
     * An object without its own owner uses the world's default owner, when there is one.
     */
    Direction getOwner() {
        return this.owner == null && this.world != null && this.world.defaultOwner != null ? this.world.defaultOwner : this.owner;
    }

    /**
     * Needs vertexData, which objects allocated with size 0 or -1 do not have.
     */
    public boolean hasVertexColors() {
        return this.vertexData.colors != null;
    }

    public Attributes getAttributes() {
        return this.extraData;
    }

    /**
     * Turns caching on and moves the current cached matrices into the pending slots, keeping
     * pending ones already there, so the next computeWorldMatrix recomputes while reusing their
     * storage.
     */
    public void cacheMatrices() {
        this.matrixCached = true;
        if (this.pendingCache == null) {
            this.pendingCache = this.cachedWorld;
        }
        if (this.pendingCache2 == null) {
            this.pendingCache2 = this.prevCache;
        }
        this.cachedWorld = null;
        this.prevCache = null;
    }

    public float getScale() {
        return this.scale;
    }

    public Matrix4 getRotation() {
        return this.rotation;
    }

    /**
     * Setting the scale to 1 scales the rotation as well, which is then reset to identity
     * regardless.
     */
    public void resetScale() {
        this.setScale(1.0f);
        this.rotation.setIdentity();
    }

    public void resetTranslation() {
        this.translation.setIdentity();
    }

    /**
     * Hands rotation, position and scale to the mesh and the animation, then clears matrixDirty
     * and refreshes the box; the object's own rotation and scale are left as they were.
     */
    public void applyTransform() {
        this.mesh.applyTransform(this.rotation, this.posX, this.posY, this.posZ, this.scale);
        if (this.animation != null) {
            this.animation.transform(this.rotation, this.posX, this.posY, this.posZ, this.scale);
        }
        this.matrixDirty = false;
        this.updateBounds();
    }

    public Frame getMesh() {
        return this.mesh;
    }

    public RenderHandle getHandle() {
        if (this.handle == null) {
            this.handle = new RenderHandle(this);
        }
        return this.handle;
    }

    /**
     * The copy shares this object's mesh.
     */
    public SceneObject copy() {
        return new SceneObject(this, true);
    }

    /**
     * The mesh centre always becomes the world centre, and becomes the pivot position too unless
     * matrixDirty is set.
     */
    public void updateFromMesh() {
        Vector3 center = this.mesh.getCenter();
        if (!this.matrixDirty) {
            this.posX = center.x;
            this.posY = center.y;
            this.posZ = center.z;
        }
        this.worldX = center.x;
        this.worldY = center.y;
        this.worldZ = center.z;
    }

    public ObjectEffect getEffect() {
        return this.effect;
    }

    public void prepareMesh() {
        this.mesh.prepare();
    }
}
