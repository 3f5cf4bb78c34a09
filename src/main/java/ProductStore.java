/*
 * Decides from application properties whether a list of other products is offered, and collects a
 * buy URI and a catalogue URI for each product id. The constructor derives a device profile from
 * the MicroEdition-Profile property and a class probe, then runs loadProducts. loadProducts reads
 * MG_Impl to choose a mode and reads MG_PRODUCTS for the ids, keeping only ids from a fixed list
 * and only the first copy of each. show initialises the MenuCanvas and makes it current. hasLinks
 * and productCount are static, so the most recently built store sets them for everyone.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ProductStore {

	public ProductStore(MainMidlet _midlet) {

		instance = this;
		midlet = _midlet;

		menu = new MenuCanvas();

		String s;
		// profile starts at 1. MIDP-1.0 moves it to 0, and the class probe below can then
		// move it to 2.
		if ((s = midlet.getProperty("MicroEdition-Profile")) != null && s.equals("MIDP-1.0")) {

			profile = 0;
		}

		if (profile == 0) {

			try {

				Class.forName("com.sprintpcs.util.System");
				profile = 2;
			} catch (Exception _ex) {
			}
		}

		loadProducts();
	}

	private void loadProducts() {

		String impl;
		if ((impl = midlet.getProperty("MG_Impl")) == null) {

			return;
		}

		if (impl.equals("off")) {

			return;
		}

		// Chooses the mode. Mode 1 is for "static" on any profile, or "wapstatic" on profile 0.
		// Mode 2 is for "wap" on profile 1 or 2. Mode 3 is for "wapstatic" on profile 1 or 2. Any
		// other value, including "wap" on profile 0, returns with mode 0 and enabled false. These
		// tests ignore case, but the "off" test above does not.
		if (impl.toLowerCase().equals("static") || (impl.toLowerCase().equals("wapstatic") && profile == 0)) {

			mode = 1;
		} else {

			if (impl.toLowerCase().equals("wap") && profile != 0) {

				mode = 2;
			} else {

				if (impl.toLowerCase().equals("wapstatic")) {

					mode = 3;
				} else {

					return;
				}
			}
		}
		// splitList gives null for a missing or empty property, which skips the filter and
		// disables the store.
		productIds = splitList(midlet.getProperty("MG_PRODUCTS"));

		if (productIds != null) {

			String[] as =
			{
				"TETRIS", "FIFA08", "MONYHN"
			};

			// drop unknown and repeated ids
			boolean[] flag = new boolean[productIds.length];
			int j = 0;
			for (int k = 0; k < productIds.length; k++) {

				boolean flag1 = false;
				int l = 0;
				do {

					if (l >= as.length || productIds[k].equals(as[l])) {

						break;
					}
					l++;
				} while (true);
				if (l == as.length) {

					flag1 = true;
				}

				if (!flag1) {

					l = 0;
					do {

						if (l >= k || productIds[k].equals(productIds[l])) {

							break;
						}
						l++;
					} while (true);
					if (l != k) {

						flag1 = true;
					}
				}

				if (flag1) {

					flag[k] = true;
				} else {

					j++;
				}
			}

			// j counts the kept ids, and writing at length - j before decreasing j keeps their
			// original order. For example, "X,Y,X" with X and Y both known flags only the second
			// X, so j is 2, X goes to index 0 and Y to index 1.
			String as1[] = new String[j];
			for (int i1 = 0; i1 < productIds.length; i1++) {

				if (!flag[i1]) {

					as1[as1.length - j] = productIds[i1];
					j--;
				}
			}

			productIds = as1;
		}

		if (productIds == null || productIds.length <= 0) {

			enabled = false;
		} else {
			productCount = productIds.length;
			enabled = true;
			productImages = new Image[productIds.length];

			buyUris = new String[productIds.length];
			catUris = new String[productIds.length];

			hasLinks = new boolean[productIds.length];
			for (int l = 0; l < productIds.length; l++) {

				buyUris[l] = midlet.getProperty("MG_BUYURI_" + productIds[l]);

				catUris[l] = midlet.getProperty("MG_CATURI_" + productIds[l]);

				// A product has no links only when both URIs are missing and MG_Impl is exactly
				// "wap" in lower case.
				if ((buyUris[l] == null) && (catUris[l] == null) && impl.equals("wap")) {

					hasLinks[l] = false;
				} else {

					hasLinks[l] = true;
				}
			}
		}


	}

	/**
	 * Splits on every comma without trimming, so "a,,b" gives "a", "" and "b", and "a," gives "a"
	 * and "".
	 */
	private String[] splitList(String list) {

		if (list == null) {

			return null;
		}

		if (list.equals("")) {

			return null;
		}

		String s = null;
		Vector vector = new Vector();
		String s1 = null;
		do {

			if (list.indexOf(',') != -1) {

				vector.addElement(list.substring(0, list.indexOf(',')));
				list = list.substring(list.indexOf(',') + 1);
			} else {

				vector.addElement(list);
				list = null;
			}
		} while (list != null);

		String[] as = new String[vector.size()];
		for (int i = 0; i < as.length; i++) {

			as[i] = (String) vector.elementAt(i);
		}

		return as;
	}

	public final void show() {

		menu.initialize();
		midlet.display.setCurrent(menu);
	}

	public static ProductStore instance;
	private MenuCanvas menu;
	public MainMidlet midlet;
	public Image[] productImages;
	public String[] productIds;
	public String[] buyUris;
	public String[] catUris;
	public static boolean[] hasLinks;
	public boolean enabled;
	public byte mode;
	public static int productCount;
	private static byte profile = 1;

}
