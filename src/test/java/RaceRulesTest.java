/*
 * Tests race rules on objects built directly, without the menus. race() builds a PauseMenu from
 * the hills level and config, and runs Menu.prepare through the same ten loading steps that the
 * race screen uses. Tests then call tick with fixed time steps and held key bits. Small RoadTrack,
 * TileGrid and ContactSolver cases are built from inline config text. Only the key-code test
 * starts the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules a race rests on: start countdown, lap counting, the place kept from the finish, lap
 * zones, the rivals' line, the endurance checkpoints, the track's lap and bends, the tiles in
 * sight, contacts between bodies, and the key codes GameScreen maps to key bits.
 */
public class RaceRulesTest extends GameRig {

    /**
     * The state bit that key '8' sets, as keyCodesMapToKeyBits shows; runToLap holds it to drive
     * the car back.
     */
    static final int BRAKE = 0x2000;

    /**
     * The hills track with the player's coupe and the rivals at level 0, loaded as the race
     * screen loads it.
     */
    static PauseMenu race(int laps, int budget, String... rivals) {
        // The player's coupe comes first in the car list, followed by the rivals.
        String[] cars = new String[1 + rivals.length];
        cars[0] = "/coupe.cfg";
        System.arraycopy(rivals, 0, cars, 1, rivals.length);
        // Two race values, laps and the time budget, then three entries per rival that stay 0.
        int[] times = new int[2 + 3 * rivals.length];
        times[0] = laps;
        times[1] = budget;
        PauseMenu race = new PauseMenu(new Config(ResourceLoader.openStream("/hills.level")),
                new Config(ResourceLoader.openStream("/hills.cfg")), cars, times);
        Menu screen = new Menu((TextFont) null, null);
        // Progress 10, 20, …, 100 makes ten prepare calls for a 240×320 screen.
        for (int progress = 10; progress <= 100; progress += 10) {
            screen.prepare(race, progress, 240, 320);
        }
        return race;
    }

    /** Ticks of 40 ms with the keys until the player's lap number is the one wanted. */
    static void runToLap(PauseMenu race, int lap, int keys) {
        // At most 5000 ticks of 40 ms, 200 s of race time, before the assertion fails.
        for (int i = 0; i < 5000 && race.player.lapNumber != lap; i++) {
            race.tick(40, keys);
        }
        assertEquals(lap, race.player.lapNumber);
    }

    @Test
    public void lapsCountOnlyForwardCrossings() {
        PauseMenu race = race(1, 60);
        // 72 ticks are 2.88 s of countdown.
        for (int i = 0; i < 72; i++) {
            race.tick(40, 0);
        }
        assertEquals("no clock during the countdown", 0, race.elapsedTime);
        assertEquals("the grid is behind the line", -1, race.player.lapNumber);
        runToLap(race, 0, 0);
        // Two seconds of driving past the line; braking then rolls back over it (lap -1), and
        // driving forward crosses it again to reach lap 0.
        for (int i = 0; i < 50; i++) {
            race.tick(40, 0);
        }
        runToLap(race, -1, BRAKE);
        runToLap(race, 0, 0);
        // The backward crossing and the forward crossing after it did not complete a lap.
        assertEquals(0, race.completedLaps);
        assertEquals(0, race.phase);
        runToLap(race, 1, 0);
        assertEquals(1, race.completedLaps);
        // In a one-lap race the only lap time equals the whole elapsed time.
        assertEquals(race.elapsedTime, race.lapTimes[0]);
        assertEquals("one lap race is over", 1, race.phase);
        assertTrue(race.player.isFrozen);
    }

    @Test
    public void placeStaysAsItWasAtTheFinish() {
        PauseMenu race = race(1, 60, "/coupe.cfg");
        Car rival = race.cars[1];
        // The frozen rival lets the player finish first; the rival is then released to pass the
        // player, who stops after finishing.
        rival.isFrozen = true;
        runToLap(race, 1, 0);
        assertEquals("the player crossed the line first", 0, race.playerPlace);
        rival.isFrozen = false;
        // Runs until the rival has finished its lap and is ahead on the track.
        for (int i = 0; i < 5000 && (rival.lapNumber < 1 || rival.trackDistance <= race.player.trackDistance); i++) {
            race.tick(40, 0);
        }
        assertEquals(1, rival.lapNumber);
        assertTrue("the rival has passed the stopped player", rival.trackDistance > race.player.trackDistance);
        assertEquals("the HUD shows the place at the finish", 0, race.playerPlace);
        assertEquals(0, race.results[0][0]);
    }

    @Test(timeout = 10000)
    public void oneLapZoneRoundTheWholeTrack() {
        PauseMenu race = race(1, 60);
        // Marking every indicator height as 1 turns the whole lap into one zone; the timeout fails
        // the test if the lap zones are never resolved.
        java.util.Arrays.fill(race.track.indicatorHeights, (byte) 1);
        race.tick(40, 0);
        // 1 << 20 is 1.0 in fixed point.
        assertEquals(1 << 20, race.player.lapScale);
    }

    @Test
    public void rivalMovesAsideForAFasterCarBehind() throws Exception {
        PauseMenu race = race(1, 60, "/coupe.cfg");
        Car rival = race.cars[1];
        // Puts the rival 100 units ahead along the track; the modulo wraps the position past the
        // end of the lap.
        rival.trackDistance = (race.player.trackDistance + (100L << 20)) % race.track.trackLength;
        rival.updateTargetPose(0);
        // The player is put on the rival's current line and is three times faster, and is then set
        // as the rival's car behind.
        race.player.lateralOffset = ((Long) get(rival, "trackOffset")).longValue();
        race.player.speed = 30L << 20;
        rival.speed = 10L << 20;
        rival.carBehind = race.player;
        rival.updateTargetPose(0);
        // Once its pose is recomputed, the rival is no longer on the player's line.
        assertTrue(race.player.lateralOffset != ((Long) get(rival, "trackOffset")).longValue());
    }

    @Test
    public void checkpointsRefillAShrinkingBudget() {
        PauseMenu race = race(0, 60);
        int[] refills = new int[3];
        int n = 0;
        // Records timeLeft after each tick in which it rose, stopping after three refills or when
        // the race ends.
        for (int i = 0, left = race.timeLeft; n < 3 && race.phase == 0; i++, left = race.timeLeft) {
            race.tick(40, 0);
            if (race.timeLeft > left) {
                refills[n++] = race.timeLeft;
            }
        }
        assertEquals(60000, refills[0]);
        assertEquals(48000, refills[1]);
        // Each refill is smaller: 60000, then 48000, then 38000 ms.
        assertEquals(38000, refills[2]);
    }

    static Config config(String text) {
        // The text is read as config lines of the form key=value.
        return new Config(new java.io.ByteArrayInputStream(text.getBytes()));
    }

    static RoadTrack road(String lines) {
        RoadTrack road = new RoadTrack();
        road.loadLines(config("lines=" + lines));
        return road;
    }

    @Test
    public void lapClosesFromTheLastPointBackToTheFirst() {
        // Points are x,y,z triples on a 100-unit square: three sides of 100 plus the closing side
        // back to the first point give 400, stored in 20-bit fixed point.
        assertEquals(400L << 20, road("0,0,0,100,0,0,100,0,100,0,0,100").trackLength);
    }

    @Test
    public void gentleBendsOfOppositeSidesGetOppositeSigns() {
        StringBuffer lines = new StringBuffer("0,0,0");
        double x = 0, z = 0, heading = 0;
        // Twelve segments: five of 460 units turning +0.1 rad each, five of 200 turning -0.1 rad,
        // then two straight ones of 200.
        for (int i = 0; i < 12; i++) {
            heading += i < 5 ? 0.1 : i < 10 ? -0.1 : 0;
            x += (i < 5 ? 460 : 200) * Math.cos(heading);
            z += (i < 5 ? 460 : 200) * Math.sin(heading);
            lines.append(',').append(Math.round(x)).append(",0,").append(Math.round(z));
        }
        RoadTrack road = road(lines.toString());
        // 1L << 20 is 1.0 in fixed point.
        road.buildCurveData(1L << 20, 0);
        assertTrue(road.curveSign[1] != 0);
        // Entries 1 and 7 fall in the two bends, which turn in opposite directions.
        assertEquals(-road.curveSign[1], road.curveSign[7]);
    }

    @Test
    public void moreThan128ObjectsInSight() throws Exception {
        // One source, a single 4000-unit tile at (0,0), and 130 objects placed on it.
        StringBuffer text = new StringBuffer("nSources=1\ntileSize=4000\ntilesXZ=1,1\nminXZ=0,0\n"
                + "source0.3D=/tree\nsource0.texture=/prop_t\n");
        for (int i = 0; i < 130; i++) {
            text.append("tile(0,0).object").append(i).append(".tile=source0\n");
        }
        TileGrid grid = new TileGrid();
        grid.load(config(text.toString()));
        SceneState scene = new SceneState();
        grid.render(scene, null, 0, 0, 0, 0);
        // The count is read by reflection and boxed, so it is compared as an Integer.
        assertEquals(130, get(scene, "visibleCount"));
    }

    static Body2 box(long fromX, long toX) {
        // setPosition is called first with the start x and then with the end x, so the box moves
        // from fromX to toX in one step.
        Body2 box = new Body2(2L << 20, 1L << 20, 1L << 20);
        box.setPosition(new Vec2(fromX, 0), 0);
        box.setPosition(new Vec2(toX, 0), 0);
        return box;
    }

    @Test
    public void movingBoxHitsStandingBox() {
        ContactSolver solver = new ContactSolver();
        Body2 standing = box(0, 0);
        // Moves from -5 to -1.5, 3.5 units, towards the standing box.
        Body2 moving = box(-5L << 20, -3L << 19);
        solver.addSlot(standing);
        solver.addSlot(moving);
        solver.findContacts();
        ContactSolver.Contact hit = solver.findEntry(moving);
        // The front corners reach x = -1 after 3 of the 3.5 units moved, 0.5 inside.
        assertEquals(6.0 / 7, hit.time / (double) (1 << 20), 1e-5);
        // The moving box ends 0.5 inside, shown as -0.5 on the moving box and +0.5 on the standing
        // one.
        assertEquals(-0.5, hit.offset.x / (double) (1 << 20), 1e-5);
        assertEquals(0.5, solver.findEntry(standing).offset.x / (double) (1 << 20), 1e-5);

        solver.clearSlots();
        solver.addSlot(standing);
        // A move from -5 to -4 stops short of the standing box.
        solver.addSlot(box(-5L << 20, -4L << 20));
        solver.findContacts();
        assertFalse("apart", solver.hasContacts());
        solver.clearSlots();
        solver.addSlot(standing);
        // The same path run backwards, from -1.5 out to -5, gives no contact, and findEntry then
        // returns null.
        solver.addSlot(box(-3L << 19, -5L << 20));
        solver.findContacts();
        assertFalse("moving away", solver.hasContacts());
        assertNull(solver.findEntry(standing));
    }

    @Test
    public void movingBoxHitsStandingTriangle() {
        ContactSolver solver = new ContactSolver();
        Body2 triangle = box(0, 0);
        triangle.allocatePoints(3);
        // The triangle's apex is at x = 2 and its base at x = -1 from y = -2 to 2, so its base
        // meets the moving box at the same moment the box's face did.
        triangle.restPoints[0].setXY(2L << 20, 0);
        triangle.restPoints[1].setXY(-1L << 20, -2L << 20);
        triangle.restPoints[2].setXY(-1L << 20, 2L << 20);
        Body2 moving = box(-5L << 20, -3L << 19);
        solver.addSlot(triangle);
        solver.addSlot(moving);
        solver.findContacts();
        assertEquals(6.0 / 7, solver.findEntry(moving).time / (double) (1 << 20), 1e-5);
    }

    @Test
    public void keyCodesMapToKeyBits() throws Exception {
        start();
        // Each row is a key code, the state bits it should set, and the press bits it should set;
        // digits give different bits for each, the game-action codes -1 to -5 give the same bits
        // for both, and -10 gives none.
        int[][] map = {
            {'2', 0x1000, 0x4}, {'8', 0x2000, 0x100}, {'4', 0x4000, 0x10}, {'6', 0x8000, 0x40},
            {'5', 0x10000, 0x20}, {'0', 0x1, 0x1}, {'*', 0x400, 0x400}, {'#', 0x800, 0x800},
            {-1, 0x1000, 0x1000}, {-2, 0x2000, 0x2000}, {-3, 0x4000, 0x4000}, {-4, 0x8000, 0x8000},
            {-5, 0x10000, 0x10000}, {LSK, 0x400000, 0x400000}, {RSK, 0x800000, 0x800000},
            {CLEAR, 0x1000000, 0x1000000}, {-10, 0, 0}};
        for (int i = 0; i < map.length; i++) {
            canvas.clearKeys();
            canvas.keyPressed(map[i][0]);
            assertEquals("state of " + map[i][0], map[i][1], canvas.getKeyStates());
            assertEquals("press of " + map[i][0], map[i][2], canvas.getPressedKeys());
            canvas.keyReleased(map[i][0]);
            assertEquals(0, canvas.getKeyStates());
            // Releasing clears the state bits, but the press bits stay until clearKeys.
            assertEquals("a tap is kept for the frame", map[i][2], canvas.getPressedKeys());
        }
        canvas.clearKeys();
        // With the game paused, a key press only clears the pause flag and sets no state bits.
        GameScreen.paused = true;
        canvas.keyPressed('5');
        assertFalse(GameScreen.paused);
        assertEquals("a key while paused only resumes", 0, canvas.getKeyStates());
    }
}
