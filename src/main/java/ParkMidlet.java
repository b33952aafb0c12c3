import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParkMidlet extends GameMidlet {
	static final int FLOW = 65538;
	// soft key codes of the host
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	FlowHandler app;
	AnimatedSprite flow;

	public void render(Graphics g) {
		int w = Device.getWidth(), h = Device.getHeight();
		g.setClip(0, 0, w, h);
		if (flow == null) {
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			return;
		}
		flow.paint(g);
		// paint may leave a narrower clip, so the full screen is restored before drawing the
		// soft-key labels.
		g.setClip(0, 0, w, h);
		String label;
		for (int side = 0; side < 2; side++) {
			int id = Device.softKeys[side];
			if (id != -1) {
				int x = side == 0 ? 2 : w - 2;
				Image icon = Device.getCommandIcon(id);
				// An icon takes precedence over the label. Both are anchored at the bottom, 2 px
				// in from that side.
				if (icon != null) {
					g.drawImage(icon, x, h - 1, Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
				} else if ((label = Device.getCommandLabel(id)) != null) {
					Device.softKeyStyle.drawText(g, label, x, h - 1, Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
				}
			}
		}
	}

	public void update(int delta) {
		if (quitRequested) {
			destroyed = true;
			return;
		}
		// flow has no null check here, so update relies on phase 2 having run.
		flow.update(delta);
	}

	// a soft key reaches the flow as the command over it (type 3)
	public void handleInput(int key, int phase) {
		if (flow == null) {
			return;
		}
		if (key == SOFT_LEFT || key == SOFT_RIGHT) {
			int id = Device.softKeys[key == SOFT_LEFT ? 0 : 1];
			// Only the press phase is forwarded. Other phases of a soft key go nowhere.
			if (id != -1 && phase == 0) {
				flow.keyEvent(id, 3);
			}
			return;
		}
		flow.keyEvent(key, phase);
	}

	// 0 pause, 1 resume, 2 start, 3 destroy, 5 the trial's play time ran out
	public void setPhase(int phase) {
		if (phase == 2 && flow == null) {
			// back commands, and commands labelled by another text: id, text, type
			int[] commands = {5, 5, 2, 6, 6, 2, 9, 9, 2, 11, 11, 2, 13, 13, 2, 201, 223, 0, 202, 224, 0};
			for (int i = 0; i < commands.length; i += 3) {
				// Each triple is id, text id and type.
				Device.setup(commands[i], commands[i + 1], null, commands[i + 2]);
			}
			app = new FlowHandler(MainCanvas.instance, Device.styles[0], Device.styles[1], Device.styles[2]);
			flow = new AnimatedSprite(FLOW, app);
		} else if (flow != null && flow.currentIndex >= 0) {
			if (phase == 0 && app.canInterrupt(flow.currentIndex)) {
				app.markBackPressed();
			} else if (phase == 3) {
				app.handleCommand(-256);
			} else if (phase == 5) {
				app.requestRestart();
			}
		}
	}

	// one row per high-score table: table i belongs to world (i + 7) % 8
	public String[][] getTextTable() {
		String[][] table = new String[8][1];
		for (int i = 0; i < 8; i++) {
			// For example, table 0 shows world 7 and table 1 shows world 0.
			table[i][0] = Device.getString(GameScreens.worldTitleIds[(i + 7) % 8]);
		}
		return table;
	}

	public String getText(int score) {
		return String.valueOf(score);
	}
}
