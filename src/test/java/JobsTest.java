/*
 * Drives whole user tasks through GameRig: each test boots the MIDlet, moves between screens with
 * key presses, and checks state() codes, the GameConfig save, GameScreen's static flags and
 * LocalizedStrings. Persistence is shown by forgetSave followed by GameConfig.getInstance(), which
 * reads the record stores that GameRig keeps for the test again. JAD properties set before start()
 * are what the MIDlet reads. The states listed below are those reached by these tests.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One test a user's job, driven through MainMidlet and RallyCanvas with keys, as on the phone.
 * States (GameRig.state): 100 sound?, 101 main menu, 102 options, 103 car, 104 track, 105
 * confirm, 108 pause, 109 championship card, 111 results, 116 about, 117 help, 119 name,
 * 120 greeting, 121 title, 125 store, 127 language, 128 hints?, 129 rotated; 200 race.
 */
public class JobsTest extends GameRig {

    @Test
    public void bootLoadsSettingsAndStrings() throws Exception {
        // With the locale forced, the boot is expected to reach the sound question without showing
        // the language choice (127).
        jad.put("Force-Locale", "en");
        start();
        until(100);
        GameConfig save = save();
        // The save after boot: two cars, hills as the first track and the amateur championship as
        // the current one.
        assertEquals(2, save.carCount);
        assertEquals("hills", save.trackNames[0]);
        assertEquals("amateur", save.currentChampionship);
        assertEquals("Quick race", LocalizedStrings.mainMenu[0]);
        assertEquals("Yes", LocalizedStrings.yesNo[0]);
        // MG_Impl in the JAD enables the store: "More games" is the 7th main menu entry.
        assertEquals(7, LocalizedStrings.mainMenu.length);
        // freshInstall sets the flag to true, so this checks that loading did not turn it off.
        assertTrue(GameScreen.vibrationOn);
    }

    @Test
    public void languageChoiceIsLoadedAndSaved() throws Exception {
        start();
        until(127);
        // Names come in this order, so one DOWN selects Russian.
        assertArrayEquals(new String[]{"English", "Русский"}, LocalizedStrings.languageNames);
        press(DOWN);
        press(LSK);
        until(100);
        assertEquals("Быстрая гонка", LocalizedStrings.mainMenu[0]);
        // Dropping the cached save makes getInstance read the record store, which shows the locale
        // was written there and not only kept in memory.
        forgetSave();
        assertEquals("ru", GameConfig.getInstance().savedLocale);
    }

    @Test
    public void languageChangeInOptions() throws Exception {
        bootToMainMenu();
        // Main menu entry 3 is the options screen; four DOWNs reach the language row, which opens
        // screen 126.
        openMainItem(3);
        press(DOWN, 4);
        press(LSK);
        assertEquals(126, state());
        // English was chosen at boot, so its row (0) is highlighted.
        assertEquals("the current language is preselected", 0, canvas.currentIndex);
        press(DOWN);
        press(LSK);
        // until paints repeatedly because the strings reload on a separate thread.
        until(102);
        assertEquals("Быстрая гонка", LocalizedStrings.mainMenu[0]);
        forgetSave();
        assertEquals("ru", GameConfig.getInstance().savedLocale);
    }

    @Test
    public void nameEntry() throws Exception {
        jad.put("Force-Locale", "en");
        start();
        until(100);
        press(LSK);
        press(LSK);
        skipLogos();
        press(FIRE);
        assertEquals(119, state());
        // Six CLEARs empty the offered name when it is at most six characters long.
        press(CLEAR, 6);
        press(LSK);
        assertEquals("an empty name is refused", 119, state());
        // multi-tap: 2 twice is B, kept 1.2 s after the last tap; 0 is kept at once, # is a space
        press('2', 2);
        // Zeroing timerStart makes the 1.2 s multi-tap wait look expired on the next frame, so B
        // is kept without sleeping.
        canvas.timerStart = 0L;
        frame();
        press('#');
        press('0');
        press(LSK);
        assertEquals(120, state());
        // B, then # as a space, then 0.
        assertEquals("B 0", save().playerName);
    }

    @Test
    public void mainMenu() throws Exception {
        bootToMainMenu();
        press(UP);
        // UP from entry 0 wraps to 6, the last of seven entries; two DOWNs then go 6 → 0 → 1.
        assertEquals(6, canvas.currentIndex);
        press(DOWN, 2);
        assertEquals(1, canvas.currentIndex);
        // keys 1 3 7 9 * then # unlock everything
        press('1');
        press('3');
        press('7');
        press('9');
        press('*');
        press('#');
        // Status 0 marks an unlocked entry, as the championship test also checks; a car, a track
        // and a championship are sampled.
        assertEquals(0, save().carStatus[0] + save().trackStatus[2] + save().championshipStatus[1]);
        // RSK on the main menu asks whether to quit (105), and LSK there answers No.
        press(RSK);
        assertEquals(105, state());
        press(LSK);
        assertEquals("No goes back", 101, state());
        press(RSK);
        press(UP);
        // After UP selects Yes, running is forced to true so the test can see the answer clear it;
        // the real loop was stopped by start().
        setStatic(GameScreen.class, "running", Boolean.TRUE);
        press(LSK);
        assertEquals(Boolean.FALSE, get(GameScreen.class, "running"));
    }

    @Test
    public void quickRace() throws Exception {
        bootToMainMenu();
        pickCoupe(0);
        assertEquals(104, state());
        press(LSK);
        goRacing();
        PauseMenu race = canvas.currentRace;
        assertEquals(0, race.trackIndex);
        // The player and two rivals.
        assertEquals(3, race.carCount);
        // Up to 600 s of simulated time; drive returns as soon as the race hands over to the
        // results.
        drive(600);
        assertEquals(111, state());
        assertEquals(2, race.completedLaps);
        int lap1 = race.lapTimes[0];
        // lapTimes are cumulative, so lap 2 is the second total minus the first: 40000 and 85000
        // give a 45000 ms lap.
        int lap2 = race.lapTimes[1] - lap1;
        assertTrue(lap1 > 0 && lap2 > 0);
        // track, position, lap 1, lap 2, best lap
        assertEquals(5, canvas.statRows.length);
        assertEquals(canvas.formatTime(lap2), canvas.statRows[3][1]);
        // The best lap for track 0 keeps the faster of the two laps.
        assertEquals(Math.min(lap1, lap2), save().bestLapTimes[0]);
        press(LSK);
        assertEquals(101, state());
    }

    @Test
    public void championshipRaceScoresAndGoesOn() throws Exception {
        bootToMainMenu();
        pickCoupe(1);
        assertEquals(109, state());
        press(LSK);
        goRacing();
        drive(600);
        assertEquals(111, state());
        // The results row shows a 1-based place; minus 1 gives the index into the points table and
        // the cup types.
        int position = Integer.parseInt(canvas.statRows[2][1]) - 1;
        GameConfig save = save();
        assertEquals(save.championshipPoints[0][position], save.championshipCurPoints[0]);
        assertEquals(position, save.championshipCupTypes[0][0]);
        // After the first championship race the default track moves on to harbour, and the next
        // race is expected on track 1.
        assertEquals("harbour", save.defaultTrackName);
        press(LSK);
        until(200);
        frame();
        assertEquals(1, canvas.currentRace.trackIndex);
    }

    @Test
    public void enduranceEndsByTimeBudget() throws Exception {
        bootToMainMenu();
        pickCoupe(2);
        press(LSK);
        goRacing();
        PauseMenu race = canvas.currentRace;
        // An endurance race has no lap count (0) and a 60000 ms time budget.
        assertEquals(0, race.laps);
        assertEquals(60000, race.timeLeft);
        drive(900);
        assertEquals(111, state());
        // The race ends when the budget reaches 0; 900 s leaves room for the checkpoints' refills.
        assertEquals(0, race.timeLeft);
        int metres = save().bestDistances[0];
        assertTrue(metres > 0);
        // Metres are shown as kilometres with one decimal: 12345 gives "12.3KM".
        assertEquals(metres / 1000 + "." + metres / 100 % 10 + "KM", canvas.statRows[3][1]);
    }

    @Test
    public void carAndTrackSelect() throws Exception {
        bootToMainMenu();
        openMainItem(0);
        // LSK on the locked first car leaves the screen unchanged; RIGHT then moves to the coupe.
        press(LSK);
        assertEquals("the first car is locked", 103, state());
        press(LSK);
        press(RIGHT);
        press(LSK);
        assertEquals(104, state());
        press(LEFT);
        // The frames let the track wheel finish turning; LEFT from track 0 wraps to 2, the last of
        // three.
        frames(10);
        assertEquals(2, canvas.currentIndex);
        press(LSK);
        assertEquals("the canyon is locked", 104, state());
        press(LSK);
        press(RSK);
        assertEquals(103, state());
    }

    @Test
    public void pauseRestartAndAbort() throws Exception {
        bootToMainMenu();
        pickCoupe(0);
        press(LSK);
        goRacing();
        drive(5);
        press(RSK);
        assertEquals(108, state());
        assertTrue(canvas.raceScreen.paused);
        // While paused, painting does not advance the race clock.
        int time = canvas.currentRace.elapsedTime;
        frames(5);
        assertEquals(time, canvas.currentRace.elapsedTime);
        press(LSK);
        assertEquals(200, state());
        assertFalse(canvas.raceScreen.paused);

        PauseMenu first = canvas.currentRace;
        press(RSK);
        // DOWN reaches the restart entry, which asks for confirmation; UP selects Yes before LSK.
        press(DOWN);
        press(LSK);
        assertEquals(105, state());
        press(UP);
        press(LSK);
        goRacing();
        // A restart builds a new race object instead of resetting the old one.
        assertNotSame(first, canvas.currentRace);

        press(RSK);
        // Three DOWNs reach the abort entry; confirming with Yes returns to the main menu and
        // drops the race screen.
        press(DOWN, 3);
        press(LSK);
        press(UP);
        press(LSK);
        assertEquals(101, state());
        assertNull(canvas.raceScreen);
    }

    @Test
    public void lastChampionshipRaceGivesPointsRecordsAndUnlocks() throws Exception {
        bootToMainMenu();
        GameConfig save = save();
        // A canyon default track with 17 points already scored sets up the championship's last
        // race, run on track 2.
        save.defaultTrackName = "canyon";
        save.championshipCurPoints[0] = 17;
        pickCoupe(1);
        press(LSK);
        goRacing();
        drive(900);
        assertEquals(111, state());
        int position = Integer.parseInt(canvas.statRows[2][1]) - 1;
        // The place's points are added to the 17 already scored.
        assertEquals(17 + save.championshipPoints[0][position], save.championshipCurPoints[0]);
        assertTrue(save.bestLapTimes[2] < 180000);
        assertEquals(0, save.championshipHasOver[0]);
        assertEquals("buggy", 0, save.carStatus[0]);
        assertEquals("pro", 0, save.championshipStatus[1]);
        assertEquals("canyon", 0, save.trackStatus[2]);
        assertEquals("pro", save.currentChampionship);
        assertEquals("harbour", save.defaultTrackName);
        // A negative popupState means a popup is showing over the results.
        assertTrue("unlock popup", ((Integer) get(canvas, "popupState")).intValue() < 0);
        forgetSave();
        // The unlock is read back from the record store, not from the cached save.
        assertEquals(0, GameConfig.getInstance().carStatus[0]);
    }

    @Test
    public void optionsSoundVibrationHints() throws Exception {
        bootToMainMenu();
        openMainItem(3);
        assertEquals(102, state());
        // Rows are sound, vibration and hints; LEFT turns an option on and RIGHT turns it off, as
        // the checks show.
        press(LEFT);
        assertTrue(GameScreen.soundEnabled);
        press(RIGHT);
        assertFalse(GameScreen.soundEnabled);
        press(DOWN);
        press(RIGHT);
        assertFalse(GameScreen.vibrationOn);
        press(DOWN);
        press(LEFT);
        press(RSK);
        assertEquals(101, state());
        forgetSave();
        // The save holds vibration as an "off" flag, 1 when vibration is off.
        assertEquals("vibration off is saved", 1, GameConfig.getInstance().vibrationOff);
        // hints on: the quick race intro shows over the car select
        openMainItem(0);
        assertTrue(((Integer) get(canvas, "popupState")).intValue() < 0);
    }

    @Test
    public void resetProgress() throws Exception {
        bootToMainMenu();
        // Progress and vibration are changed first so the reset can be seen to restore them.
        save().carStatus[0] = 0;
        save().championshipCurPoints[0] = 9;
        GameScreen.vibrationOn = false;
        openMainItem(3);
        // The fourth options row resets progress; confirming ends on name entry (119).
        press(DOWN, 3);
        press(LSK);
        assertEquals(105, state());
        press(LSK);
        assertEquals(119, state());
        assertEquals(1, save().carStatus[0]);
        assertEquals(0, save().championshipCurPoints[0]);
        // The name becomes a single space, while the chosen locale and the default vibration
        // setting return.
        assertEquals(" ", save().playerName);
        assertEquals("en", save().savedLocale);
        assertTrue(GameScreen.vibrationOn);
    }

    @Test
    public void savedProgressIsReadBackOnTheNextStart() throws Exception {
        bootToMainMenu();
        openMainItem(3);
        press(DOWN);
        press(RIGHT);
        // Setting vibration on in memory means the next check can only pass if the off value is
        // read from the store after restart.
        GameScreen.vibrationOn = true;
        restart();
        until(100);
        assertFalse("vibration off was read back", GameScreen.vibrationOn);
        press(LSK);
        press(LSK);
        skipLogos();
        press(FIRE);
        // A stored name sends the title straight to the greeting.
        assertEquals("the saved name skips name entry", 120, state());
    }

    @Test
    public void moreGamesStore() throws Exception {
        bootToMainMenu();
        // Entry 6, the seventh, is More games, present because the store is enabled.
        openMainItem(6);
        assertEquals(125, state());
        ProductStore store = MainMidlet.engine;
        // Three products, with their buy links and images indexed the same way as the ids.
        assertArrayEquals(new String[]{"TETRIS", "FIFA08", "MONYHN"}, store.productIds);
        assertEquals("http://localhost/buy/FIFA08", store.buyUris[1]);
        assertNotNull(store.productImages[2]);
        // The flag is set while the store is showing.
        assertTrue(GameScreen.hideLocked);
        ((MenuCanvas) get(store, "menu")).keyPressed(RSK);
        assertEquals(101, state());
        assertNull(store.productImages[2]);
    }

    @Test
    public void moreGamesBuyOpensTheLinkAndQuits() throws Exception {
        bootToMainMenu();
        openMainItem(6);
        MenuCanvas screen = (MenuCanvas) get(MainMidlet.engine, "menu");
        // -4 (RIGHT) moves to the second product, the first -5 (FIRE) selects it, and the second
        // -5 buys it.
        screen.keyPressed(-4);
        screen.keyPressed(-5);
        setStatic(GameScreen.class, "running", Boolean.TRUE);
        screen.keyPressed(-5);
        // GameRig's emulator records the URL passed to platformRequest, and the cleared running
        // flag ends the game.
        assertEquals("buy the second product", "http://localhost/buy/FIFA08", url);
        assertEquals(Boolean.FALSE, get(GameScreen.class, "running"));
    }

    @Test
    public void helpAndAbout() throws Exception {
        bootToMainMenu();
        openMainItem(5);
        assertEquals(117, state());
        press(LEFT);
        // LEFT from page 0 wraps to 4, so help has five pages; two RIGHTs go 4 → 0 → 1.
        assertEquals(4, canvas.currentIndex);
        press(RIGHT, 2);
        assertEquals(1, canvas.currentIndex);
        press(RSK);
        assertEquals(101, state());
        openMainItem(4);
        assertEquals(116, state());
        // The about screen's first two lines are the game name and its version.
        assertEquals("Rally", canvas.textLines.elementAt(0));
        assertEquals("Version:1.0.0", canvas.textLines.elementAt(1));
        press(RSK);
        assertEquals(101, state());
    }

    @Test
    public void russianAboutShorterThanAPageScrollsNowhere() throws Exception {
        jad.put("Force-Locale", "ru");
        start();
        until(100);
        // Same boot as bootToMainMenu without the language step: sound, hints, logos, title, the
        // offered name, then the greeting.
        press(DOWN);
        press(LSK);
        press(DOWN);
        press(LSK);
        skipLogos();
        press(FIRE);
        press(LSK);
        press(LSK);
        openMainItem(4);
        assertEquals(116, state());
        // A phone whose font fits the whole text on one page.
        canvas.textLines.setSize(5);
        frame();
        press(DOWN);
        // When the text fits on one page, DOWN does not scroll it.
        assertEquals(0, canvas.textScroll);
        press(RSK);
        assertEquals(101, state());
    }

    @Test
    public void hidingPausesAndRotationWarns() throws Exception {
        bootToMainMenu();
        // A landscape size shows the rotation warning (129); going back to portrait returns to the
        // screen that was showing before.
        canvas.sizeChanged(320, 240);
        frame();
        assertEquals(129, state());
        canvas.sizeChanged(240, 320);
        frame();
        assertEquals(101, state());

        pickCoupe(0);
        press(LSK);
        goRacing();
        drive(5);
        // hideNotify sets the pause flag, and frames painted while hidden do not advance the race
        // clock.
        canvas.hideNotify();
        assertTrue(GameScreen.paused);
        int time = canvas.currentRace.elapsedTime;
        frames(3);
        assertEquals(time, canvas.currentRace.elapsedTime);
        canvas.showNotify();
        // Showing the canvas again opens the pause menu instead of resuming the race.
        assertEquals(108, state());
        canvas.keyPressed(FIRE);
        assertFalse("a key only resumes", GameScreen.paused);
        // With the pause flag cleared, LSK picks the pause menu's first entry and resumes the
        // race.
        press(LSK);
        assertEquals(200, state());
        canvas.sizeChanged(320, 240);
        frame();
        assertEquals(129, state());
        // Rotating during a race pauses it, and rotating back shows the pause menu (108), not the
        // race.
        assertTrue(canvas.raceScreen.paused);
        canvas.sizeChanged(240, 320);
        frame();
        assertEquals(108, state());
    }
}
