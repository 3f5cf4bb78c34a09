/**
 * Holds all of the game's on-screen text in static fields, filled from string tables loaded as
 * resources. loadLanguage reads the list of available languages from one shared table and fills
 * languageNames and localeCodes. Constructing an instance opens the table named after a locale and
 * runs loadStrings, which sets every other field. Some of those fields are built by joining or
 * reusing entries set earlier in the same call. Because the fields are static, all readers see the
 * locale that was loaded last, and until a constructor has run every text field holds null.
 */
public final class LocalizedStrings {

	public static String[] splashLines;
	public static String loadingText;
	public static String startLabel;
	/**
	 * Six labels from entries 17, 18, 19, 20, 26 and 30, or seven when GameScreen.ready adds
	 * unlockText at the end. pauseItems and helpPages pick labels out of it by index.
	 */
	public static String[] mainMenu;
	public static String titleText;
	public static String footerText;
	public static String[] difficultyNames;
	public static String[] championshipNames;
	/**
	 * Five labels in fixed order: sound, vibration, hints, entry 24, language.
	 */
	public static String[] optionItems;
	public static String[] pauseItems;
	public static String[] rankingLabels;
	public static String[] trackNames;
	public static String[] hudLabels;
	public static String[] trackDescriptions;
	public static String[] statLabels;
	public static String hintsLabel;
	public static String speedLabel;
	public static String soundLabel;
	public static String brakeLabel;
	public static String vibrationLabel;
	public static String infoTitle;
	public static String boostLabel;
	public static String pauseLabel;
	public static String helpText;
	public static String scoreLabel;
	public static String timeText;
	public static String lapCountText;
	public static String orientationWarning;
	public static String rewardText;
	public static String aboutText;
	public static String gameOverText;
	public static String victoryText;
	public static String[] endingLines;
	public static String errorText;
	public static String warningText;
	public static String confirmText;
	public static String helpText3;
	public static String pressAnyKey;
	public static String playText;
	public static String lapText;
	public static String bestTimeText;
	public static String unlockText;
	public static String exitText;
	public static String resumeText;
	public static String restartQuestion;
	public static String abortText;
	public static String soundText;
	public static String onLabel;
	public static String exitGameLabel;
	public static String yesText;
	public static String noText;
	public static String pauseTitleText;
	public static String quickRaceInfo;
	public static String championshipInfo;
	public static String enduranceInfo;
	public static String rewardLabel;
	public static String hintsQuestion;
	public static String playerNameText;
	public static String carSelectTitle;
	public static String trackSelectTitle;
	public static String modeText;
	public static String levelText;
	public static String stageText;
	public static String unitText;
	public static String speedUnitText;
	public static String distanceText;
	public static String languageLabel;
	public static String positionLabel;
	public static String creditText;
	/**
	 * Five pairs of a title and a body text, where the body of the last three is the part of a
	 * race-mode info text after its first '~'.
	 */
	public static String[][] helpPages;
	/**
	 * Filled only by loadLanguage, from getStrings(0), and not touched by loadStrings.
	 */
	public static String[] languageNames;
	public static String[] localeCodes;
	public static String loginText;
	public static String signupText;
	public static String serverText;
	public static String statusText;
	public static String networkText;
	public static String[] loadingTips;
	public static String messageText;
	public static String mainMenuLabel;
	public static String[] carLabels;
	public static String[] yesNo;
	public static String offLabel;
	public static String loadingTitle;
	public static String nameLabel;
	public static String bestLapLabel;
	public static String bestDistanceLabel;
	public static String fastestLapLabel;
	public static String carUnlockedText;
	public static String championshipUnlockedText;
	public static String trackUnlockedText;
	public static String resetWarning;
	public static String confirmQuestion;
	public static String retryLabel;
	public static String versionLabel;
	public static String nameHintTop;
	public static String nameHintBottom;
	public static String greetingTitle;
	public static String carLockedText;
	public static String trackLockedText;
	public static String championshipLockedText;
	public static String raceEndText;
	public static String raceStartText;
	public static String tutorialText;
	public static String pressStartText;

	/**
	 * Static and independent of any instance, so it can run before any locale table has been
	 * opened; it reads /language.ltp through getStrings(0) and getStrings(1).
	 */
	public static void loadLanguage() {
		StringTable table = new StringTable("/language.ltp");
		languageNames = table.getStrings(0);
		localeCodes = table.getStrings(1);
	}

	/**
	 * The resource path is built as "/" + locale + ".ltp", so the locale "en" opens "/en.ltp".
	 */
	public LocalizedStrings(String locale) {
		StringTable table = new StringTable("/" + locale + ".ltp");
		loadStrings(locale, table);
	}

	/**
	 * Every field is assigned from the table passed in, so a later call overwrites the last
	 * language's strings. Order matters where an entry reuses one built earlier. championshipInfo reads
	 * loadingTips[4], optionItems reads soundLabel, vibrationLabel, hintsLabel and languageLabel, and
	 * helpPages reads mainMenu, quickRaceInfo, championshipInfo and enduranceInfo.
	 */
	public final void loadStrings(String locale, StringTable table) {
		rewardText = table.getString(38);
		positionLabel = table.getString(104);
		orientationWarning = table.getString(162);
		footerText = table.getString(163);
		creditText = table.getText(25);
		// The three four-entry arrays read consecutive entries: 80 to 83, 98 to 101 and 105 to
		// 108.
		difficultyNames = new String[]{
			table.getString(80), table.getString(81), table.getString(82), table.getString(83)
		};
		championshipNames = new String[]{
			table.getString(98), table.getString(99), table.getString(100), table.getString(101)
		};
		carLabels = new String[]{
			table.getString(105), table.getString(106), table.getString(107), table.getString(108)
		};
		// The result of this lookup is discarded, and so are those of entries 13, 15 and 114 below.
		table.getString(47);

		distanceText = table.getText(97);

		hintsLabel = table.getString(23);
		speedUnitText = table.getText(79);
		helpText = table.getString(133);
		messageText = table.getString(134);
		// Seven tips from entries 39 to 45. This must run before championshipInfo is built,
		// because that reads index 4, which is entry 43.
		loadingTips = new String[]{
			table.getText(39), table.getText(40), table.getText(41), table.getText(42), table.getText(43), table.getText(44), table.getText(45)
		};
		networkText = table.getString(6);
		// Index 0 holds an empty string, so entries 49 to 52 land at indexes 1 to 4.
		statLabels = new String[]{
			"", table.getText(49), table.getText(50), table.getText(51), table.getText(52)
		};
		languageLabel = table.getString(1);
		statusText = table.getText(116);
		serverText = table.getText(119);
		loginText = table.getText(27);
		signupText = table.getText(28);

		unitText = table.getText(59);

		soundText = table.getString(131);
		stageText = table.getText(93);
		levelText = table.getText(94);
		modeText = table.getText(92);
		carSelectTitle = table.getText(129);
		trackSelectTitle = table.getText(135);
		playerNameText = table.getString(60);

		quickRaceInfo = table.getText(46);

		// The inserted '~' decides what helpPages shows. If entry 85 has no '~', the help page
		// body is just loadingTips[4]. If it has one, the body starts after that earlier '~' and
		// includes this '~' and the tip.
		championshipInfo = table.getText(85) + "~" + loadingTips[4];
		enduranceInfo = table.getText(102);

		rewardLabel = table.getString(132);
		hintsQuestion = table.getString(48);

		pauseTitleText = table.getString(14);
		noText = table.getText(11);
		yesText = table.getText(10);
		exitGameLabel = table.getString(12);
		table.getString(13);
		onLabel = table.getString(9);
		table.getString(15);

		abortText = table.getString(124);
		restartQuestion = table.getString(126);
		resumeText = table.getString(123);
		lapCountText = table.getString(120);
		timeText = table.getString(111);
		scoreLabel = table.getString(121);
		table.getString(114);
		pauseLabel = table.getString(109);

		splashLines = new String[]{
			table.getString(140), table.getString(141)
		};

		soundLabel = table.getString(21);

		vibrationLabel = table.getString(22);

		infoTitle = table.getString(3);

		boostLabel = table.getString(4);

		// It reads soundLabel, vibrationLabel, hintsLabel and languageLabel, so all four
		// assignments above must stay before this line.
		optionItems = new String[]{
			soundLabel, vibrationLabel, hintsLabel, table.getString(24), languageLabel
		};
		loadingText = table.getString(58);
		startLabel = table.getString(5);
		mainMenu = new String[]{
			table.getString(17), table.getString(18), table.getString(19), table.getString(20), table.getString(26), table.getString(30)
		};

		// second column takes the part after '~'
		helpPages = new String[][]{
			{table.getString(31), table.getText(32)},
			{table.getString(33), table.getText(34)},
			{mainMenu[0], quickRaceInfo.substring(quickRaceInfo.indexOf(126) + 1)},
			{mainMenu[1], championshipInfo.substring(championshipInfo.indexOf(126) + 1)},
			{mainMenu[2], enduranceInfo.substring(enduranceInfo.indexOf(126) + 1)}
		};
		// Set just before pauseItems, which puts it in its fourth slot.
		mainMenuLabel = table.getString(16);
		// The last entry reuses exitGameLabel, which must already be set above.
		pauseItems = new String[]{
			table.getString(36), table.getString(37), mainMenu[3], mainMenuLabel, mainMenu[5], exitGameLabel
		};
		// Five ranking labels from entries 53 to 57.
		rankingLabels = new String[]{
			table.getString(53), table.getString(54), table.getString(55), table.getString(56), table.getString(57)
		};
		// Only the odd entries 61 to 77 are read here; trackDescriptions reads the even entries 62 to 78
		// through getText.
		trackNames = new String[]{
			table.getString(61), table.getString(63), table.getString(65), table.getString(67), table.getString(69), table.getString(71), table.getString(73), table.getString(75), table.getString(77)
		};

		// Six HUD labels from entries 86 to 91.
		hudLabels = new String[]{
			table.getString(86), table.getString(87), table.getString(88), table.getString(89), table.getString(90), table.getString(91)
		};

		speedLabel = table.getString(7);
		titleText = table.getString(2);
		trackDescriptions = new String[]{
			table.getText(62), table.getText(64), table.getText(66), table.getText(68), table.getText(70), table.getText(72), table.getText(74), table.getText(76), table.getText(78)
		};

		aboutText = table.getText(142);
		gameOverText = table.getText(150);
		victoryText = table.getText(149);

		// Three ending lines from entries 146 to 148, in order.
		endingLines = new String[]{
			table.getText(146), table.getText(147), table.getText(148)
		};

		errorText = table.getText(156);
		warningText = table.getText(152);
		confirmText = table.getString(151);
		helpText3 = table.getText(144);

		pressAnyKey = table.getText(143);

		playText = table.getText(145);

		lapText = table.getText(159);
		bestTimeText = table.getText(160);
		// Must be set before the GameScreen.ready block below, which appends it to mainMenu.
		unlockText = table.getText(157);

		// append one more option when enabled
		if (GameScreen.ready) {
			// The new array is one longer. For example, the six entries become seven: indexes 0 to
			// 5 copy the old labels and index 6 takes unlockText. helpPages and pauseItems were
			// built from the six-entry array, so they do not include the added label.
			String[] modifiedLabels = new String[mainMenu.length + 1];
			for (int i = 0; i < modifiedLabels.length; ++i) {
				// Every index except the last copies from the old array. The last index gets
				// unlockText.
				if (i != modifiedLabels.length - 1) {
					modifiedLabels[i] = mainMenu[i];
				} else {
					modifiedLabels[i] = unlockText;
				}
			}

			mainMenu = modifiedLabels;
		}

		exitText = table.getText(161);
		brakeLabel = table.getText(29);
		// This pairs the already loaded yesText and noText with yes first, even though entry 10 is
		// yes and entry 11 is no.
		yesNo = new String[]{
			yesText, noText
		};
		// From here on, entries 164 to 186 are read one per field, in increasing order.
		offLabel = table.getString(164);
		loadingTitle = table.getText(165);
		nameLabel = table.getString(166);
		bestLapLabel = table.getString(167);
		bestDistanceLabel = table.getString(168);
		fastestLapLabel = table.getString(169);
		carUnlockedText = table.getText(170);
		championshipUnlockedText = table.getText(171);
		trackUnlockedText = table.getText(172);
		resetWarning = table.getText(173);
		confirmQuestion = table.getString(174);
		retryLabel = table.getString(175);
		versionLabel = table.getString(176);
		nameHintTop = table.getString(177);
		nameHintBottom = table.getString(178);
		greetingTitle = table.getString(179);
		carLockedText = table.getText(180);
		trackLockedText = table.getText(181);
		championshipLockedText = table.getText(182);
		raceEndText = table.getText(183);
		raceStartText = table.getText(184);
		tutorialText = table.getText(185);
		pressStartText = table.getText(186);
	}
}
