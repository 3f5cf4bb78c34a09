public class Body {

	public Vec3 posA = new Vec3(1 << 20, 0, 0);
	public Vec3 posB = new Vec3(0, 0, -1 << 20);
	public static final Vec3 unitY = new Vec3(0, 1 << 20, 0);
	public Transform owner = new Transform();
	public Vec3 position = new Vec3();
	public long yaw, roll;
	public int indexA = -1, indexB = -1;
	public SceneState parent = null;
	public boolean visible = true;

	public void onTick(long deltaFP) {
	}

	public void onEnd(long timeFP) {
	}

	public void setActive(long timeFP, boolean active) {
	}

	/**
	 * Uses a 20-bit fixed-point scale. Both values are shifted down 20 bits before comparing, so
	 * this tests squared planar distance against deltaFP squared, in whole units.
	 */
	public void updateVisibility(CameraPose param, long deltaFP) {
		accumulator.setXY(param.position.x - position.x, param.position.z - position.z);

		long l1 = accumulator.lengthSquared() >> 20;
		long l2 = deltaFP >> 20;
		visible = l1 < l2 * l2;
	}
	private static Vec2 accumulator = new Vec2();

	/**
	 * deltaFP and altitude have no effect on the direction vector; altitude is only stored in
	 * roll.
	 */
	public final void setRotation(long deltaFP, long direction, long altitude) {
		yaw = direction;
		roll = altitude;
		posB.x = FixedMath.cos(direction);
		posB.y = 0;
		posB.z = FixedMath.sin(direction);

		// posA is the right-hand vector, perpendicular to the heading and to the world up axis.
		posA.set(posB.cross(unitY));
	}
	private static Vec3 scratch = new Vec3();
	private static Vec3 scratchB = new Vec3();

	public final void setPosition(long x, long y, long z) {
		position.x = x;
		position.y = y;
		position.z = z;
	}

	public final void turnToward(Vec3 param, long deltaFP) {
		turnToward(param.x, param.y, param.z, deltaFP);
	}

	/**
	 * This moves toward the target by the fraction deltaFP, with 1<<20 meaning all the way. The
	 * remaining offset is then rounded to a multiple of 1<<20, so sub-unit motion collapses.
	 */
	public final void moveTo(long x, long y, long z, long deltaFP) {
		scratch.set(x, y, z);
		scratch.subtract(position);
		scratch.scale(deltaFP);
		scratch.add(position);

		// keep only whole units of the remaining distance to the target
		position.x = x - ((x - scratch.x) >> 20 << 20);
		position.y = y - ((y - scratch.y) >> 20 << 20);
		position.z = z - ((z - scratch.z) >> 20 << 20);
	}

	public final void lookAt(long x, long y, long z) {
		posB.set(x, y, z);
		posB.subtract(position);
		posB.normalize();

		recompute();
	}

	/**
	 * Turns the heading toward the target by the fraction deltaFP, without snapping, then
	 * renormalizes it.
	 */
	public final void turnToward(long x, long y, long z, long deltaFP) {
		scratchB.set(x, y, z);
		scratchB.subtract(position);
		scratchB.normalize();
		scratchB.subtract(posB);
		scratchB.scale(deltaFP);
		posB.add(scratchB);
		posB.normalize();

		recompute();
	}

	/**
	 * Refreshes the right-hand vector and the yaw after posB changes. The pitch result is not
	 * kept.
	 */
	private void recompute() {
		posA.set(posB.cross(unitY));
		yaw = FixedMath.atan2(posB.z, posB.x);
		helper.setXY(posB.x, posB.z);

		long l1 = helper.length();
		FixedMath.atan2(posB.y, l1);
	}
	private static Vec2 helper = new Vec2();
}
