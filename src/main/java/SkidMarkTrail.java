/**
 * Builds a trail of textured two-triangle pieces, kept in a ring of 16 MeshSet slots that are
 * added to and removed from a SceneState. addMark takes a new position each call and acts only
 * once the position has moved far enough from the last accepted one; a jump that is too large
 * breaks the chain and starts a new one. Coordinates are fixed-point values, shifted right 20 bits
 * to produce short mesh coordinates. The static scratch vectors and vertex array are shared by
 * every instance, so calls to addMark must not overlap.
 */
public final class SkidMarkTrail {
	private MeshSet[] segments = new MeshSet[16];
	/**
	 * -1 means no chain is in progress; otherwise this is the slot the next piece goes into.
	 */
	private int segmentIndex = -1;
	private ImageLoader texture;
	private short[] quadCoords;
	private Vec3 lastPosition = new Vec3();
	private Vec2 previousEdgeA = new Vec2();
	private Vec2 previousEdgeB = new Vec2();
	/**
	 * Distance limits used to accept or break a chain; the static block squares them once so they
	 * can be compared with lengthSquared.
	 */
	private static long maxDistance = 0x06400000L;
	private static long minDistance = 0x01400000L;
	private static long maxDistanceSq;
	private static long minDistanceSq;
	private static Vec2 offsetVector;
	private static Vec2 currentPosition;
	private static Vec2 leftEdge;
	private static Vec2 rightEdge;
	private static Vec2 oldLeftEdge;
	private static Vec2 oldRightEdge;
	private static Vec2 trailOffsetA;
	private static Vec2 trailOffsetB;
	private static short[] quadVertices;
	/**
	 * Counts accepted marks only while a chain runs, and a piece is built only on odd counts, so
	 * on every other mark.
	 */
	private int frameCounter;

	public SkidMarkTrail(String filename, int minX, int minZ, int sizeX, int sizeZ) {
		quadCoords = new short[12];
		segmentIndex = -1;
		texture = ImageLoader.load(filename);
		// Texture coordinates for the two triangles, ordered to match the six vertices built in
		// addMark.
		quadCoords[0] = (short) (minX + sizeX - 1);
		quadCoords[1] = (short) (minZ + sizeZ - 1);
		quadCoords[2] = (short) (minX + sizeX - 1);
		quadCoords[3] = (short) minZ;
		quadCoords[4] = (short) minX;
		quadCoords[5] = (short) minZ;
		quadCoords[6] = (short) (minX + sizeX - 1);
		quadCoords[7] = (short) (minZ + sizeZ - 1);
		quadCoords[8] = (short) minX;
		quadCoords[9] = (short) minZ;
		quadCoords[10] = (short) minX;
		quadCoords[11] = (short) (minZ + sizeZ - 1);
	}

	public final void addMark(Vec3 position, Vec3 rearPosition, long width, SceneState sceneState) {
		if (segmentIndex >= 0) {
			offsetVector.setXY(position.x - lastPosition.x, position.z - lastPosition.z);
			long distance;
			// too little movement since the last mark: skip; too much: start a new trail
			if ((distance = offsetVector.lengthSquared()) < minDistanceSq) return;
			// With -1, this call starts a new chain: no piece is drawn, and the slot index
			// restarts at 0 further down.
			if (distance > maxDistanceSq) segmentIndex = -1;
		}
		// The half-width offset is set perpendicular to rearPosition's x and z, and the two edges
		// are that offset and its negation.
		currentPosition.setXY(rearPosition.x, rearPosition.z);
		currentPosition.setLength(width / 2L);
		currentPosition.copyFrom(currentPosition.perpendicular());
		leftEdge.copyFrom(currentPosition);
		rightEdge.copyFrom(currentPosition);
		rightEdge.negate();
		// frameCounter advances only while a chain runs, because && skips the increment otherwise.
		if (segmentIndex >= 0 && (++frameCounter & 1) == 1) {
				oldLeftEdge.copyFrom(leftEdge);
				oldRightEdge.copyFrom(rightEdge);
				trailOffsetA.copyFrom(previousEdgeA);
				trailOffsetA.add(offsetVector);
				trailOffsetB.copyFrom(previousEdgeB);
				trailOffsetB.add(offsetVector);
				// Six vertices for two triangles, with y fixed at 5 and each x and z shifted right
				// 20 bits into a short, in the order quadCoords expects.
				quadVertices[0] = (short) (trailOffsetB.x >> 20);
				quadVertices[1] = 5;
				quadVertices[2] = (short) (trailOffsetB.y >> 20);
				quadVertices[3] = (short) (oldRightEdge.x >> 20);
				quadVertices[4] = 5;
				quadVertices[5] = (short) (oldRightEdge.y >> 20);
				quadVertices[6] = (short) (oldLeftEdge.x >> 20);
				quadVertices[7] = 5;
				quadVertices[8] = (short) (oldLeftEdge.y >> 20);
				quadVertices[9] = (short) (trailOffsetB.x >> 20);
				quadVertices[10] = 5;
				quadVertices[11] = (short) (trailOffsetB.y >> 20);
				quadVertices[12] = (short) (oldLeftEdge.x >> 20);
				quadVertices[13] = 5;
				quadVertices[14] = (short) (oldLeftEdge.y >> 20);
				quadVertices[15] = (short) (trailOffsetA.x >> 20);
				quadVertices[16] = 5;
				quadVertices[17] = (short) (trailOffsetA.y >> 20);
				// Once the ring wraps, the piece already in this slot is removed from the scene
				// before it is replaced.
				if (segments[segmentIndex] != null) sceneState.removeSlot(segments[segmentIndex]);
				segments[segmentIndex] = new MeshSet(quadVertices, quadCoords, texture);
				segments[segmentIndex].context = new Transform();
				segments[segmentIndex].position.set(position);
				segments[segmentIndex].enabled = true;
				segments[segmentIndex].renderFlags = 280;
				sceneState.addSlot(segments[segmentIndex]);
			}
			// The slot advances on every accepted call, whether or not a piece was drawn: -1 goes
			// to 0, and 15 wraps to 0.
			if (segmentIndex < 0) segmentIndex = 0;
			else segmentIndex = (segmentIndex + 1) % 16;
			// The position and edges stored here are what the next call measures from and joins
			// its piece to.
			lastPosition.set(position);
			previousEdgeA.copyFrom(leftEdge);
			previousEdgeB.copyFrom(rightEdge);
	}

	static {
		// The square is shifted right 20 bits, the same shift used for the vertex coordinates, so
		// the limits match the fixed-point squared length.
		maxDistanceSq = maxDistance * maxDistance >> 20;
		minDistanceSq = minDistance * minDistance >> 20;
		offsetVector = new Vec2();
		currentPosition = new Vec2();
		leftEdge = new Vec2();
		rightEdge = new Vec2();
		oldLeftEdge = new Vec2();
		oldRightEdge = new Vec2();
		trailOffsetA = new Vec2();
		trailOffsetB = new Vec2();
		quadVertices = new short[18];
	}
}
