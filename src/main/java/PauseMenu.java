import java.util.Vector;

public final class PauseMenu {

	public int playerPlace = 0;
	public String carConfigPaths[];
	public int raceSetup[];
	public int[][] results;
	public Config levelData;
	public Config levelConfig;
	public static final String[][] menuItems =
		{{"Resume Race"},
						 {"Restart Race"}, {"Sound", "OFF", "ON"}, {"Abort Race"},
						 {"Exit To Main menu"}, {"Exit Game"}};

	public PauseMenu(Config levelData, Config levelConfig,
						  String[] carConfigPaths,
						  int[] raceSetup) {
		String[][] confirmItems = new String[1][];
		confirmItems[0] = new String[]{"Are you sure?", "No", "Yes"};
		this.levelData = levelData;
		this.levelConfig = levelConfig;
		this.carConfigPaths = carConfigPaths;
		this.raceSetup = raceSetup;
		instance = this;
	}

	/**
	 * Input is in milliseconds, output is "MM:SS:HH". For example, 83456 gives "01:23:45". Minutes
	 * are not wrapped, so 6000000 gives "100:00:00".
	 */
	public final String formatTime(int time) {
		String minutes = padTwoDigits(time / 1000 / 60);
		String seconds = padTwoDigits(time / 1000 % 60);
		String hundredths = padTwoDigits(time / 10 % 100);
		return minutes + ":" + seconds + ":" + hundredths;
	}

	/**
	 * A negative part is shown by its magnitude, so a negative time loses its sign. Values of 100
	 * or more come back with three or more digits.
	 */
	private String padTwoDigits(int value) {
		if (value < 0) {
			value = -value;
		}
		if (value < 10) {
			return "0" + value;
		} else {
			return value + "";
		}
	}

	/**
	 * Fixed-size buffer of 100 entries; nothing shown here writes to it or bounds an index into
	 * it.
	 */
	public int[] history = new int[100];

	public int hoverIndex = -1;
	public int completedLaps = 0;


	/*
	 * In a race, playerPlace is the player's place (0 = first) and completedLaps the laps the player has
	 * completed.
	 */

	/** The race being built or run; Car, CameraPose, Vehicle and MiniMap reach it here. */
	public static PauseMenu instance;
	public int mode;
	public int trackIndex;
	public int elapsedTime;
	public int budget;
	public int timeLeft;
	public int phase;
	public int carCount;
	public int playerIndex;
	public int laps;
	/** The player's cumulative time in ms at the end of each lap. */
	public int[] lapTimes;
	public RoadTrack track;
	public Car player;
	public Car leader;
	public Car[] cars;
	public SceneState root;
	public SceneState contacts;
	public ContactSolver solver;
	public CameraPose camera;
	public Setup setup = new Setup();
	/** Start countdown in Q20 seconds; rangeStart and rangeEnd bound the track distance where cars are drawn. */
	public long startCountdown = 3L << 20;
	public long rangeStart;
	public long rangeEnd;
	public long followRate = 4L << 20;
	public long sideFollowRate = 2L << 20;
	public long gravityScale = 1L << 20;
	public boolean stickyGrip = true;
	/** Time in ms since the race ended. */
	public int overTime;
	private Vector props = new Vector();
	private int[] order;

	/** Endurance: the time left is reset to t seconds. */
	public final void setBudget(int t) {
		timeLeft = t * 1000;
	}

	public final void addVehicle(Vehicle v) {
		props.addElement(v);
	}

	/**
	 * One of the ten loading steps, 0 to 9: the scene and track, the tiles, the cars on the
	 * grid (two abreast behind the line at distance 0, car i in grid place i), then the camera.
	 */
	public final void build(int step) {
		if (step == 0) {
			Car.raceStarted = false;
			SceneState.loadConfig();
			root = contacts = new SceneState();
			solver = new ContactSolver();
			track = new RoadTrack();
			track.loadSettings(root, levelConfig);
			track.loadLines(levelConfig);
			carCount = carConfigPaths.length;
			cars = new Car[carCount];
			order = new int[carCount];
			results = new int[carCount][2];
			laps = raceSetup[0];
			lapTimes = new int[laps];
			budget = raceSetup[1];
			setBudget(budget);
		} else if (step == 1) {
			track.loadSurfaces(levelConfig);
			track.buildCurveData(track.roadWidth, 0L);
		} else if (step == 2) {
			track.load(levelData);
		} else if (step < 8) {
			for (int i = step - 3; i < carCount; i += 5) {
				Car c = cars[i] = new Car(track, carConfigPaths[i], i == 0 ? setup : null, null, i == 0 ? 0 : 1);
				if (i > 0) {
					c.setPowerLevel(raceSetup[3 * i]);
					c.setLineLevel(raceSetup[3 * i + 1]);
				}
				c.gridPosition = i;
				long d = -(i / 2 + 1) * (200L << 20);
				long side = (i & 1) == 0 ? track.roadWidth * 5L : -track.roadWidth * 5L;
				Vec3 dir = track.segmentDirection(track.findSegment(d, 0));
				Body grid = new Body();
				grid.setRotation(0L, FixedMath.atan2(dir.z, dir.x), 0L);
				Vec3 p = track.positionOnTrack(d, 0);
				grid.setPosition(p.x + FixedMath.mul(grid.posA.x, side), p.y, p.z + FixedMath.mul(grid.posA.z, side));
				c.placeOnGrid(grid);
				if (c.trackDistance > track.halfLength) {
					c.lapNumber = -1;
				}
			}
		} else if (step == 8) {
			player = leader = cars[0];
			camera = new CameraPose();
			camera.setEndpoint(player, -200L << 20, 80L << 20, 0L, 0);
			camera.setEndpoint(player, 200L << 20, 0L, 0L, 1);
			root.cameraPose = camera;
			for (int i = 0; i < carCount; i++) {
				cars[i].setActive(0L, false);
			}
			camera.mode = 3;
			camera.onTick(0L);
			camera.mode = 0;
			rank();
		}
	}

	/**
	 * Steps the race by ms milliseconds with the player's keys: the countdown, the clocks, the
	 * cars and props, their collisions, the camera, the laps and the order.
	 */
	public final void tick(int ms, int keys) {
		long dt = ((long) ms << 20) / 1000L;
		setup.keyState = keys;
		if (startCountdown > 0L) {
			startCountdown -= dt;
			if (startCountdown <= 0L) {
				startCountdown = 0L;
				Car.raceStarted = true;
			}
		} else if (phase == 0) {
			elapsedTime += ms;
			if (laps == 0 && (timeLeft -= ms) <= 0) {
				timeLeft = 0;
				end();
			}
		} else {
			overTime += ms;
		}
		int i;
		for (i = 0; i < carCount; i++) {
			cars[i].onTick(dt);
		}
		for (i = 0; i < props.size(); i++) {
			((Body) props.elementAt(i)).onTick(dt);
		}
		solver.findContacts();
		for (i = 0; i < carCount; i++) {
			cars[i].onEnd(dt);
		}
		for (i = 0; i < carCount; i++) {
			cars[i].setActive(dt, false);
		}
		solver.clearSlots();
		camera.onTick(dt);
		camera.clampToRoad();
		rangeStart = camera.trackDistance - track.trackLength / 16L;
		rangeEnd = camera.trackDistance + track.trackLength * 3L / 8L;
		for (i = 0; i < carCount; i++) {
			Car c = cars[i];
			c.updateVisibility(camera, 8000L << 20);
			// A car that jumps by more than half a lap has crossed the line at distance 0.
			if (c.prevTrackDistance - c.trackDistance > track.halfLength) {
				c.lapNumber++;
			} else if (c.trackDistance - c.prevTrackDistance > track.halfLength) {
				c.lapNumber--;
			}
		}
		for (i = 0; i < props.size(); i++) {
			((Body) props.elementAt(i)).updateVisibility(camera, 8000L << 20);
		}
		if (phase == 0 && player.lapNumber > completedLaps) {
			completedLaps = player.lapNumber;
			if (completedLaps <= laps) {
				lapTimes[completedLaps - 1] = elapsedTime;
			}
			if (laps > 0 && completedLaps >= laps) {
				end();
			}
		}
		rank();
	}

	private void end() {
		rank();
		phase = 1;
		player.isFrozen = true;
	}

	/** Race distance in world units: whole laps plus the distance into this one. */
	private long progress(Car c) {
		return c.lapNumber * track.trackLength + c.trackDistance;
	}

	/**
	 * Sorts the cars by race distance: sets the leader and each car's neighbours and, until
	 * the race ends, the player's place and the results (car id and metres driven by position).
	 */
	private void rank() {
		for (int i = 0; i < carCount; i++) {
			long p = progress(cars[i]);
			int j = i;
			for (; j > 0 && progress(cars[order[j - 1]]) < p; j--) {
				order[j] = order[j - 1];
			}
			order[j] = i;
		}
		leader = cars[order[0]];
		for (int i = 0; i < carCount; i++) {
			Car c = cars[order[i]];
			c.carAhead = i > 0 ? cars[order[i - 1]] : null;
			c.carBehind = i < carCount - 1 ? cars[order[i + 1]] : null;
			if (phase == 0) {
				if (order[i] == 0) {
					playerPlace = i;
				}
				results[i][0] = order[i];
				results[i][1] = (int) Math.max(0L, progress(c) / 20L >> 20);
			}
		}
	}
}
