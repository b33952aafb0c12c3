/*
 * Holds static state for one pop-up list menu that slides up into place. `show` builds the
 * `ListMenu`, `advance` moves its timer, and `paint` draws it offset by that timer.
 * `applyMenuButtons` then sets device options according to the menu type.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	private static ListMenu menu;

	private static int menuX;

	private static int menuY;

	private static int menuHeight;

	private static int menuWidth;

	static boolean closing;

	static int menuType;

	private static int iconId;

	private static int elapsed;

	public static void show(int type, String title, String[] options, Sprite[] icons, int showButtons, int iconRef) {
		MenuScreen.menu = new ListMenu();
		MenuScreen.menu.borderWidth = 0;
		// the items are added without icons
		Sprite[] itemIcons = new Sprite[options.length];
		MenuScreen.menu.init(1, options.length, 0);
		MenuScreen.menu.setStyle(5);

		for (int i = 0; i < options.length; ++i) {
			MenuScreen.menu.setSpriteItem(i, 1, options[i], itemIcons[i], -1);
		}

		// The layout comes from the screen corner on the first `show` and stays cached in the
		// static fields for later menus.
		if (MenuScreen.menuWidth == 0 || MenuScreen.menuHeight == 0) {
			int[] corner = GameScreens.getCornerPos();
			MenuScreen.menuX = corner[0];
			MenuScreen.menuY = corner[1];
			MenuScreen.menuWidth = corner[2];
			MenuScreen.menuHeight = corner[3];
		}

		MenuScreen.menu.computeLayout(MenuScreen.menuWidth, MenuScreen.menuHeight, false);
		MenuScreen.menu.highContrast = true;
		MenuScreen.menuType = type;
		iconId = iconRef;
		elapsed = 0;
	}

	public static void dismiss(boolean immediate) {
		menu.reset();
		closing = true;
		// Non-immediate dismissal leaves the button options to be applied by a later call.
		if (immediate) {
			applyMenuButtons();
		}
	}

	public static void paint(Graphics g) {
		int y = menuY;
		if (elapsed < 500) {
			// Linear slide over 500 ms: with height 100 and elapsed 250, the menu is drawn 50
			// pixels below `menuY`.
			y += menuHeight - menuHeight * elapsed / 500;
		}

		menu.paintAt(g, menuX, y);
		GameScreens.drawSlideIn(g, iconId, elapsed);
	}

	public static void advance(int delta) {
		menu.updateAnimation(delta);
		elapsed += delta;
	}

	public static boolean isDone() {
		// The menu counts as done after 1000 ms, twice the 500 ms slide time.
		return elapsed > 1000;
	}

	public static void handleInput(int key, int phase) {
		menu.handleKeyEvent(key, phase);
	}

	public static void applyMenuButtons() {
		// Options are cleared first: types 0, 1, 2 and 4 get options 1 and 11, type 3 gets options
		// 20 and 11, and types above 100 get option 5.
		Device.reset();
		if (menuType == 0) {
			Device.setOption(1, 0);
			Device.setOption(11, 0);
		}

		if (menuType == 1) {
			Device.setOption(1, 0);
			Device.setOption(11, 0);
		}

		if (menuType == 2) {
			Device.setOption(1, 0);
			Device.setOption(11, 0);
		}

		if (menuType == 4) {
			Device.setOption(1, 0);
			Device.setOption(11, 0);
		}

		if (menuType == 5 || menuType == 7 || menuType == 6 || menuType == 8 || menuType == 9 || menuType == 10 || menuType == 12 || menuType == 13 || menuType == 11 || menuType == 15 || menuType == 14) {
			Device.setOption(1, 0);
		}

		if (menuType == 3) {
			Device.setOption(20, 0);
			Device.setOption(11, 0);
		}

		if (menuType > 100) {
			Device.setOption(5, 0);
		}
	}

	public static boolean isBasicType() {
		return menuType < 100;
	}
}
