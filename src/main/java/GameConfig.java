/**
 * Holds all car, track and championship data plus the player's session fields in one lazily
 * created shared instance, kept as parallel arrays indexed by car, track or championship number.
 * getInstance fills it from a saved '~'-separated string when that string starts with the current
 * game version, and from the /gameconfig.cfg defaults via loadFromFile otherwise. serialize writes
 * every array in a fixed order and puts each nested row's length before its items. deserialize
 * reads the fields back in exactly that order through the shared parseCursor, so the two methods
 * must change together. The name lookups scan these arrays linearly and return -1 or null when
 * nothing matches.
 */
public final class GameConfig {
	public int sessionState = 0;
	private static GameConfig instance = null;
	
	/**
	 * Read position in the split token array, shared by deserialize and the parse helpers; each
	 * read advances it, and deserialize sets it back to 0 only after the last field.
	 */
	private int parseCursor;

	
	/**
	 * Scans the first carCount names and returns the first match, so with duplicate names the
	 * lower index wins; name must not be null because equals is called on it.
	 */
	public final int findCarIndex(String name) {
		for (int i=0; i<carCount; i++) {
			if (name.equals(carNames[i])) return i;
		}
		return -1;
	}
	
	/**
	 * Same scan over trackNames, giving the track's position in every per-track array, or -1.
	 */
	public final int trackIndex(String name) {
		for (int i=0; i<trackCount; i++) {
			if (name.equals(trackNames[i])) return i;
		}
		return -1;
	}
	
	//======================================================================================================================
	public final int findTrackIndexInChampionship(String name, int champIndex) {
		// A null name gives -1, but champIndex must already be a valid championship index.
		if (name == null) return -1;

		// Searches only this championship's own track list, so the result is a position in that
		// list, not in trackNames.
		String[] names = championshipTrackNames[ champIndex ];
		
		for (int i=0; i<names.length; i++) {
			
			if (name.equals(names[i])) return i;
		}
		return -1;
	}
	//======================================================================================================================
	public final int championshipIndex(String name) {
		// The result also indexes every other championship array, such as championshipStatus and
		// championshipTrackNames.
		for (int i=0; i<championshipCount; i++) {
			if (name.equals(championshipNames[i])) return i;
		}
		return -1;
	}
	
	//======================================================================================================================
	public final String getCarDisplayName(String name) {
		// Calling equals on the stored name means a null argument just yields null here, while
		// findCarIndex calls equals on the argument itself.
		for (int i=0; i<carCount; i++) {
			if (carNames[i].equals(name)) {
				return carDisplayNames[i];
			}
		}
		return null;
	}
	//======================================================================================================================
	public final String trackTitle(String name) {
		// Maps an internal track name to its display name, or null when no track matches.
		for (int i=0; i<trackCount; i++) {
			if (trackNames[i].equals(name)) {
				return trackDisplayNames[i];
			}
		}
		return null;
	}
	/**
	 * Returns the index of a track within the named championship's track list
	 * @return track index, or -1 if not found
	 */
	public final int findTrackIndexByChampionshipName(String championshipName, String trackName) {
		// championshipName must name an existing championship, because the index found here is
		// used below without a check.
		int champIndex = championshipIndex( championshipName );
		
		for (int i=0; i<championshipTrackNames[ champIndex ].length; i++) {
			if ( championshipTrackNames[ champIndex ][i].equals(trackName) ) return i; 
		}
		
		return -1;
	}
	/**
	 * Returns the index just before the first championship whose status is 1
	 * @return index, or -1 if none has that status
	 */
	public final int findActiveChampionshipIndex() {
		for (int i=0; i<championshipCount; i++) {
			// Example: statuses {0, 0, 1, 1} find the first 1 at index 2 and return 1; a match at
			// index 0 returns -1, the same value as no match.
			if ( championshipStatus[ i ] == 1 ) return i - 1;
		}
		return -1;
	}
	//======================================================================================================================
	// fields
	public int carCount; // cars
	public String[] carNames;
	public String[] carDisplayNames;
	public int[] carStatus;
	public int[] carTopSpeed;
	public int[] carAcceleration;
	public int[] carSteerWheel;
	public int[] carGrip;
	
	public int trackCount; // track
	public String[] trackNames;
	public String[] trackDisplayNames;
	public int[] trackStatus;
	public int[] trackCycleNum;
	public int[] trackCycleTime;
	/**
	 * Per-track best results; allocateTracks starts every lap time at 180000 and every distance at
	 * 0.
	 */
	public int[] bestLapTimes;
	public int[] bestDistances;
	public int[] trackQuickCarCount;
	/**
	 * Jagged per-track lists with one row per track; serialize writes each row's length so rows
	 * can differ in size.
	 */
	public String[][] trackQuickCarNames;
	public int[][] trackQuickCarSkills;
	public int[] trackEnduranceCarCount;
	public String[][] trackEnduranceCarNames;
	public int[][] trackEnduranceCarSkills;
	
	public int championshipCount; // championship
	public String[] championshipNames;
	public int[] championshipCarCount;
	/**
	 * Each championship's row is filled from its getpoints config entry.
	 */
	public int[][] championshipPoints;
	public int[] championshipTrackCount;
	public String[][] championshipTrackNames;
	public int[] championshipStatus;
	public String[][] championshipCarNames;
	public int[][] championshipCarSkills;
	public int[][] championshipCupTypes;
	public int[] championshipCurPoints;
	public int[] championshipHasOver;
	public int[] championshipEventCount;
	/**
	 * The event arrays are indexed [championship][event]; loadFromFile sizes each row by
	 * championshipEventCount.
	 */
	public int[][] eventConditions;
	public int[][] eventTypes;
	public String[][] eventTargets;
	
	/**
	 * Session fields, set by resetSessionState and written at the end of the serialized string.
	 */
	public String playerName;
	public String currentChampionship;
	public String defaultTrackName;
	public int vibrationOff;
	public String savedLocale;
	
	//======================================================================================================================
	// array allocation
	private void allocateCars() {
		// carCount must be set before this call; every car array is replaced, so any earlier car
		// data is dropped.
		carNames = new String[carCount];
		carDisplayNames = new String[carCount];
		carStatus = new int[carCount];
		carTopSpeed = new int[carCount];
		carAcceleration = new int[carCount];
		carSteerWheel = new int[carCount];
		carGrip = new int[carCount];
	}

	private void allocateTracks() {
		trackNames = new String[trackCount];
		trackDisplayNames = new String[trackCount];
		trackStatus = new int[trackCount];
		trackCycleNum = new int[trackCount];
		trackCycleTime = new int[trackCount];
		bestLapTimes = new int[trackCount];
		// deserialize overwrites these starting values with saved ones, while loadFromFile leaves
		// them at 180000.
		for (int i=0; i<trackCount; i++ ) {
			bestLapTimes[i] = 180000;
		}
		
		bestDistances = new int[trackCount];
		trackQuickCarCount = new int[trackCount];
		// Only the outer arrays are created here; each row is set later by loadFromFile or by the
		// parse helpers, which size it from the data.
		trackQuickCarNames = new String[trackCount][];
		trackQuickCarSkills = new int[trackCount][];
		trackEnduranceCarCount = new int[trackCount];
		trackEnduranceCarNames = new String[trackCount][];
		trackEnduranceCarSkills = new int[trackCount][];
	}

	private void allocateChampionships() {
		// championshipCount must be set first; as with the other allocators, only the outer level
		// of each jagged array is created.
		championshipNames = new String[championshipCount];
		championshipCarCount = new int[championshipCount];
		championshipPoints = new int[championshipCount][];
		championshipTrackCount = new int[championshipCount];
		championshipTrackNames = new String[championshipCount][];
		championshipStatus = new int[championshipCount];
		championshipCarNames = new String[championshipCount][];
		championshipCarSkills = new int[championshipCount][];
		championshipCupTypes = new int[championshipCount][];
		championshipCurPoints = new int[championshipCount];
		championshipHasOver = new int[championshipCount];
		championshipEventCount = new int[championshipCount];
		eventConditions = new int[championshipCount][];
		eventTypes = new int[championshipCount][];
		eventTargets = new String[championshipCount][];
	}

	public final void resetSessionState() {
		// serialize writes this blank name as '*', and deserialize turns it back into a space.
		playerName = " ";
		currentChampionship = null;
		defaultTrackName = null;
		vibrationOff = 0;
		savedLocale = "empty";
		sessionState = 0;
	}
	
	//======================================================================================================================
	// game version, written at the start of serialized data
	
	private static String gameVersion;
	
	//======================================================================================================================
	// singleton methods
	public static final GameConfig getInstance() {
		
		// read in game version
		if (gameVersion == null) {
			// The version is read once per run and shared by serialize and matchesVersion; a
			// missing key or any failure while loading falls back to UNKNOWN.
			try {
				Config versionCfg = new Config("/VERSION.cfg");
				gameVersion = versionCfg.getString("VERSION");
				if (gameVersion == null) gameVersion = "UNKNOWN";
			} catch (Exception ex) {
				gameVersion = "UNKNOWN";
			}
		}

		if (instance == null) {
			instance = new GameConfig();
			// A saved string under RALLY_DATA is used only if it begins with the current version,
			// so data laid out for another version is never parsed.
			String data = ResourceLoader.readString("RALLY_DATA", null);
			if (data != null) {
				if (!instance.matchesVersion(data))	data = null;
			}
			
			// Without usable saved data, the defaults from /gameconfig.cfg are loaded instead.
			if (data == null) {
				instance.loadFromFile( "/gameconfig.cfg" );
			} else {
				instance.deserialize(data);
			}
			
		}
		return instance;
	}

	public final void reloadDefaultConfig() {
		// Replaces all data with the defaults, session fields included.
		instance.loadFromFile("/gameconfig.cfg");
	}
	
	/**
	 * Private, so getInstance is the only way to create the shared instance.
	 */
	private GameConfig() {
	}
	
	// append methods
	public final void appendStrings(StringBuffer sb, String[] strings) {
		for (int i=0; i<strings.length; i++) {
			sb.append( strings[i] + '~' );
		}
	}
	public final void appendInts(StringBuffer sb, int[] ints) {
		for (int i=0; i<ints.length; i++) {
			sb.append( "" + ints[i] + '~' );
		}
	}
	/**
	 * Each row is written as its length and then its items, so {{x, y}, {}} appends 2~x~y~0~ and
	 * parseStringArrays can size each row when reading.
	 */
	public final void appendStringArrays(StringBuffer sb, String[][] strings) {
		for (int i=0; i<strings.length; i++) {
			sb.append( "" + strings[i].length + '~' );
			for (int j=0; j<strings[i].length; j++) {
				sb.append( strings[i][j] + '~' );
			}
		}
	}
	/**
	 * Uses the same length-prefixed layout as appendStringArrays, with ints.
	 */
	public final void appendIntArrays(StringBuffer sb, int[][] ints) {
		for (int i=0; i<ints.length; i++) {
			sb.append( "" + ints[i].length + '~' );
			for (int j=0; j<ints[i].length; j++) {
				sb.append( "" + ints[i][j] + '~' );
			}
		}
	}
		
	public final String serialize() {
		StringBuffer sb = new StringBuffer();
		// The version comes first so matchesVersion can test a saved string with a prefix check.
		sb.append( gameVersion + '~' );
		// Each count comes before its group so deserialize can allocate the arrays before filling
		// them.
		sb.append( "" + carCount + '~' );
		appendStrings( sb, carNames );
		appendStrings( sb, carDisplayNames );
		appendInts( sb, carStatus );
		appendInts( sb, carTopSpeed );
		appendInts( sb, carAcceleration );
		appendInts( sb, carSteerWheel );
		appendInts( sb, carGrip );
		
		sb.append( "" + trackCount + '~' );
		appendStrings(sb, trackNames);
		appendStrings(sb, trackDisplayNames);
		appendInts(sb, trackStatus);
		appendInts(sb, trackCycleNum);
		appendInts(sb, trackCycleTime);
		appendInts(sb, bestLapTimes);
		appendInts(sb, bestDistances);
		appendInts(sb, trackQuickCarCount);
		appendStringArrays(sb, trackQuickCarNames);
		appendIntArrays(sb, trackQuickCarSkills);
		appendInts(sb, trackEnduranceCarCount);
		appendStringArrays(sb, trackEnduranceCarNames);
		appendIntArrays(sb, trackEnduranceCarSkills);
		
		sb.append( "" + championshipCount + '~' );
		appendStrings(sb, championshipNames);
		appendInts(sb, championshipCarCount);
		appendIntArrays(sb, championshipPoints);
		appendInts(sb, championshipTrackCount);
		appendStringArrays(sb, championshipTrackNames);
		appendInts(sb, championshipStatus);
		appendStringArrays(sb, championshipCarNames);
		appendIntArrays(sb, championshipCarSkills);
		appendIntArrays(sb, championshipCupTypes);
		appendInts(sb, championshipCurPoints);
		appendInts(sb, championshipHasOver);
		appendInts(sb, championshipEventCount);
		appendIntArrays(sb, eventConditions);
		appendIntArrays(sb, eventTypes);
		appendStringArrays(sb, eventTargets);

		// Spaces in the player name are written as '*', and deserialize turns them back.
		String pad = playerName.replace(' ', '*');
		sb.append( pad + '~' );
		// A null value is written as the text null, which deserialize turns back into null for
		// these two fields.
		sb.append( currentChampionship + '~' );
		sb.append( defaultTrackName + '~' );
		sb.append( "" + vibrationOff + '~' );
		sb.append( savedLocale + '~' );
		// The last field has no trailing '~'.
		sb.append( "" + sessionState );
		
		String s = sb.toString(); 
		return s;
	}

	/**
	 * serialize() as UTF-8, the form the RALLY_DATA record is written in.
	 */
	public final byte[] toBytes() {
		try {
			// If the UTF-8 encoding call throws, the string is encoded again with the platform's
			// default charset.
			return serialize().getBytes("UTF-8");
		} catch (Exception ex) {
			return serialize().getBytes();
		}
	}
	
	// parse methods
	public final void parseInts(int[] ints, String[] values) {
		// Reads ints.length tokens starting at parseCursor, so the array must already have its
		// final length; a non-numeric token throws NumberFormatException.
		for (int i=0; i<ints.length; i++) {
			ints[i] = Integer.parseInt( values[parseCursor++] );
		}
	}
	public final void parseStrings(String[] strings, String[] values) {
		for (int i=0; i<strings.length; i++) {
			strings[i] = values[parseCursor++];
		}		
	}
	public final void parseIntArrays(int[][] ints, String[] values) {
		for (int i=0; i<ints.length; i++) {
			// Each row's size is the token just before it, so each row is allocated at whatever
			// length was saved.
			int size = Integer.parseInt( values[parseCursor++] );
			ints[i] = new int[size];
			for (int j=0; j<ints[i].length; j++) {
				ints[i][j] = Integer.parseInt( values[parseCursor++] );
			}
		}		
	}
	public final void parseStringArrays(String[][] strings, String[] values) {
		for (int i=0; i<strings.length; i++) {
			int size = Integer.parseInt( values[parseCursor++] );
			strings[i] = new String[size];
			for (int j=0; j<strings[i].length; j++) {
				strings[i][j] = values[parseCursor++];
			}
		}		
	}
	
	public final boolean matchesVersion(String serialized) {
		// True only when the string begins with gameVersion, so getInstance must set the version
		// before this is called.
		if (serialized.indexOf(gameVersion) == 0) {
			return true;
		}
		return false;
	}
	
	public final void deserialize(String src ) {		
		String[] values = StringUtil.split( src, '~' );
		
		// Assumes parseCursor starts at 0. Every read below must follow serialize's order exactly,
		// or all later fields shift.
		parseCursor++; // skip version field - only used to check whether the saved data is out of date
		carCount = Integer.parseInt( values[parseCursor++] );
		// Arrays are allocated from the count just read, because the parse helpers fill each array
		// up to its length.
		allocateCars();
		parseStrings(carNames, values);
		parseStrings(carDisplayNames, values);
		parseInts( carStatus, values );
		parseInts( carTopSpeed, values );
		parseInts( carAcceleration, values );
		parseInts( carSteerWheel, values );
		parseInts( carGrip, values );
		
		trackCount = Integer.parseInt( values[parseCursor++] );
		allocateTracks();
		parseStrings(trackNames, values);
		parseStrings(trackDisplayNames, values);
		parseInts( trackStatus, values );
		parseInts( trackCycleNum, values );
		parseInts( trackCycleTime, values );
		parseInts( bestLapTimes, values );
		parseInts( bestDistances, values );
		parseInts( trackQuickCarCount, values );
		parseStringArrays(trackQuickCarNames, values);
		parseIntArrays( trackQuickCarSkills, values );
		parseInts( trackEnduranceCarCount, values );
		parseStringArrays(trackEnduranceCarNames, values);
		parseIntArrays( trackEnduranceCarSkills, values );

		championshipCount = Integer.parseInt( values[parseCursor++] );
		allocateChampionships();
		parseStrings(championshipNames, values);
		parseInts( championshipCarCount, values );
		parseIntArrays( championshipPoints, values );
		parseInts( championshipTrackCount, values );
		parseStringArrays(championshipTrackNames, values);
		parseInts( championshipStatus, values );
		parseStringArrays(championshipCarNames, values);
		parseIntArrays( championshipCarSkills, values );
		parseIntArrays( championshipCupTypes, values );
		parseInts( championshipCurPoints, values );
		parseInts( championshipHasOver, values );
		parseInts( championshipEventCount, values );
		parseIntArrays( eventConditions, values );
		parseIntArrays( eventTypes, values );
		parseStringArrays(eventTargets, values);

		playerName = values[parseCursor++];
		playerName = playerName.replace('*', ' ');
		currentChampionship = values[parseCursor++];
		// Undoes serialize, which wrote a null value as the text null.
		if (currentChampionship.equals("null")) currentChampionship = null;		
		defaultTrackName = values[parseCursor++];
		if (defaultTrackName.equals("null")) defaultTrackName = null;		
		vibrationOff = Integer.parseInt( values[parseCursor++] );
		savedLocale = values[parseCursor++];
		sessionState = Integer.parseInt( values[parseCursor++] );
		// Reset only after a full read, so the next deserialize starts at the first token.
		parseCursor = 0;
		
	}
	
	/**
	 * Replaces all data with the contents of the given config file and resets the session fields.
	 * Time limits stay at the default, and best distances stay 0.
	 */
	public final void loadFromFile( String filename ) {
		// Each config key is a prefix plus an index; for car 2 the name key is car.car2.name.
		Config cfg =  new Config( filename );
		carCount = cfg.getInt( "car.number" );
		trackCount = cfg.getInt( "track.number" );
		championshipCount = cfg.getInt( "championship.number" );
		// create arrays
		allocateCars();
		allocateTracks();
		allocateChampionships();
		// Resetting the session here means that loading defaults also clears the player name, the
		// selected championship and the saved locale.
		resetSessionState();
		
		// fill out car info
		String prefix = "car.";
		for (int n=0; n<carCount; n++) {
			carNames[n] = cfg.getString( prefix + "car"+n+".name");
			carDisplayNames[n] = cfg.getString( prefix + "car"+n+".displayname");
			carStatus[n] = cfg.getInt( prefix + "car"+n+".status" );
			carTopSpeed[n] = cfg.getInt( prefix + "car"+n+".topspeed" );
			carAcceleration[n] = cfg.getInt( prefix + "car"+n+".acceleration" );
			carSteerWheel[n] = cfg.getInt( prefix + "car"+n+".steerwheel" );
			carGrip[n] = cfg.getInt( prefix + "car"+n+".grip" );
		}
		
		// fill out track info
		prefix = "track.";
		for (int n=0; n<trackCount; n++) {
			trackNames[n] = cfg.getString( prefix + "track"+n+".name");
			trackDisplayNames[n] = cfg.getString( prefix + "track"+n+".displayname");
			trackStatus[n] = cfg.getInt( prefix + "track"+n+".status" );
			
			trackQuickCarCount[n] = cfg.getInt( prefix + "track"+n+".quickcarnum" );
			trackQuickCarNames[n] = new String[trackQuickCarCount[n]];
			trackQuickCarNames[n] = cfg.getStringArray( prefix + "track"+n+".quickcarname");
			trackQuickCarSkills[n] = new int[trackQuickCarCount[n]];
			trackQuickCarSkills[n] = cfg.getIntArray( prefix + "track"+n+".quickcarskill");
			
			trackEnduranceCarCount[n] = cfg.getInt( prefix + "track"+n+".endurancecarnum" );
			trackEnduranceCarNames[n] = new String[trackEnduranceCarCount[n]];
			trackEnduranceCarNames[n] = cfg.getStringArray( prefix + "track"+n+".endurancecarname");
			trackEnduranceCarSkills[n] = new int[trackEnduranceCarCount[n]];
			trackEnduranceCarSkills[n] = cfg.getIntArray( prefix + "track"+n+".endurancecarskill");

			trackCycleNum[n] = cfg.getInt( prefix + "track"+n+".cyclenum" );
			trackCycleTime[n] = cfg.getInt( prefix + "track"+n+".cycletime" );
		}
		
		// fill out championship info
		prefix = "championship.championship";
		for (int n=0; n<championshipCount; n++) {
			championshipNames[n] = cfg.getString( prefix + n + ".name");
			championshipCarCount[n] = cfg.getInt( prefix + n + ".carnum" );
			championshipCarNames[n] = new String[championshipCarCount[n]];
			championshipCarNames[n] = cfg.getStringArray( prefix + n + ".carname");
			championshipCarSkills[n] = new int[championshipCarCount[n]];
			championshipCarSkills[n] = cfg.getIntArray( prefix + n + ".carskill" );
			championshipPoints[n] = new int[championshipCarCount[n]];
			championshipPoints[n] = cfg.getIntArray( prefix + n + ".getpoints" );
			
			championshipTrackCount[n] = cfg.getInt( prefix + n + ".tracknum" );
			championshipTrackNames[n] = new String[championshipTrackCount[n]];
			championshipTrackNames[n] = cfg.getStringArray( prefix + n + ".trackname" );
			championshipStatus[n] = cfg.getInt( prefix + n + ".status" );
			championshipCupTypes[n] = new int[championshipTrackCount[n]];
			championshipCupTypes[n] = cfg.getIntArray( prefix + n + ".cuptype" );
			championshipCurPoints[n] = cfg.getInt( prefix + n + ".curpoints" );
			championshipHasOver[n] = cfg.getInt( prefix + n + ".hasover" );
			championshipEventCount[n] = cfg.getInt( prefix + n + ".event.eventnum" );
			
			eventConditions[n] = new int[championshipEventCount[n]];
			// Each event row has eventnum entries, and every entry is read from its own numbered
			// key.
			for (int j=0; j<championshipEventCount[n]; j++) {
				eventConditions[n][j] = cfg.getInt( prefix + n + ".event.event" + j + ".condition" );
			}
			eventTypes[n] = new int[championshipEventCount[n]];
			for (int j=0; j<championshipEventCount[n]; j++) {
				eventTypes[n][j] = cfg.getInt( prefix + n + ".event.event" + j + ".type" );
			}
			eventTargets[n] = new String[championshipEventCount[n]];
			for (int j=0; j<championshipEventCount[n]; j++) {
				eventTargets[n][j] = cfg.getString( prefix + n + ".event.event" + j + ".target" );
			}		
		}
		
		// set default track and championship
		defaultTrackName = championshipTrackNames[0][0];
		// The first track of the first championship and the first championship become the
		// defaults, so the config needs at least one championship with at least one track.
		currentChampionship = championshipNames[0];
	}

	
}
