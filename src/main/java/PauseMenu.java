public final class PauseMenu {

	public int selected = 0;
	public String labels[];
	public int times[];
	public int[][] results;
	public OnMultiResultListener owner;
	public OnMultiResultListener listener;
	public static final String[][] menuItems =
		{{"Resume Race"},
						 {"Restart Race"}, {"Sound", "OFF", "ON"}, {"Abort Race"},
						 {"Exit To Main menu"}, {"Exit Game"}};

	public PauseMenu(OnMultiResultListener owner, OnMultiResultListener listener,
						  String[] labels,
						  int[] times) {
		String[][] confirmItems = new String[1][];
		confirmItems[0] = new String[]{"Are you sure?", "No", "Yes"};
		this.owner = owner;
		this.listener = listener;
		this.labels = labels;
		this.times = times;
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
	public int count = 0;

}
