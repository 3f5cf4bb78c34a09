/**
 * The player's controls for Car: the GameScreen key bits of this frame (0x1000 throttle, 0x2000
 * brake, 0x4000 and 0x8000 steer).
 */
public final class Setup {

	/**
	 * Holds only this frame's bits, as listed above.
	 */
	public int keyState;
}
