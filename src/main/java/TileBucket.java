/**
 * One object of a level tile: its mesh (null for sources that only spawn a vehicle) with the
 * source's topoY values and comment from the level config.
 */
public final class TileBucket {
    public MeshSet meshSet;
    public int[] topoY;
    public String comment;

    /**
     * The bucket keeps the given array by reference, so later changes to topoY show here.
     */
    public TileBucket(MeshSet meshSet, int[] topoY, String comment) {
        this.meshSet = meshSet;
        this.topoY = topoY;
        this.comment = comment;
    }
}
