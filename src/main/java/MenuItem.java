/**
 * One model of the 3D view: its meshes and their offsets. The inherited owner holds the turn.
 */
public final class MenuItem extends Body {

	public MeshSet[] meshes;
	public Vec3[] offsets;

	public MenuItem() {
		// Each item gets its own Transform, so every model keeps its own turn.
		owner = new Transform();
	}
}
