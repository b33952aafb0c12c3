/*
 * Gates the game behind trial limits read from app properties: a buy link, a timeout in seconds,
 * and a launch limit whose count persists as one byte in record "pc". The constructor counts this
 * launch and sets state 1 once the limit is passed. handleCommand picks the state; handleInput
 * lazily builds three forms, shows forms[state], reacts to soft-key codes and closes the app once
 * finished. Without the link property the gate is inactive: handleInput returns 2 and getMenuType
 * returns 2.
 */
import javax.microedition.lcdui.Image;

public final class TrialMenu implements Runnable {

    private String linkUrl;
    private ListMenu[] forms;
    ListMenu currentForm;
    int state = 0;
    private int launchCount;
    private int maxLaunches;
    private boolean linkEnabled;
    int timeoutMillis;
    boolean running;
    int elapsed;
    boolean available;
    boolean exitRequested;
    int unusedCount;
    boolean finished;

    public TrialMenu() {
        linkUrl = Device.getAppProperty(10);
        available = linkUrl != null;
        // The value "nolink" keeps the trial active but leaves out the buy key and its text.
        linkEnabled = !"nolink".equals(linkUrl);
        String timeoutProp;
        if ((timeoutProp = Device.getAppProperty(11)) != null) {
            // Seconds become milliseconds; a non-numeric property makes parseInt throw here.
            timeoutMillis = Integer.parseInt(timeoutProp) * 1000;
        }
        String intervalProp;
        if ((intervalProp = Device.getAppProperty(12)) != null) {
            maxLaunches = Integer.parseInt(intervalProp);
            // A limit of 0 turns launch counting off. With a limit of 3, the fourth launch gives
            // launchCount 4 > 3 and state 1, and later launches stay at 4.
            if (maxLaunches != 0) {
                byte[] record;
                if ((record = Device.readRecord("pc")) != null) {
                    launchCount = record[0];
                } else {
                    record = new byte[1];
                }
                launchCount++;
                // the count stops past the limit: a byte that wrapped round would open the gate again
                launchCount = Math.min(launchCount, maxLaunches + 1);
                record[0] = (byte) launchCount;
                Device.writeRecord("pc", record, 1);
                if (launchCount > maxLaunches) {
                    state = 1;
                }
            }
        }
    }

    public final boolean handleCommand(int action) {
        if (!available) {
            return false;
        }
        // Action 2 unpauses and shows the over-limit form or the info form; action 4 shows the buy
        // offer (form 2).
        if (action == 2) {
            Device.setPaused(false);
            if (launchCount > maxLaunches) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }
        if (action == 4) {
            exitRequested = false;
            state = 2;
            return true;
        }
        return false;
    }

    public final void run() {
    }

    public final int handleInput(int event) {
        if (!available) {
            return 2;
        }
        // After finishing, later calls return 0 without touching the forms, so destroyApp runs
        // only in the call that set finished.
        if (finished) {
            return 0;
        }
        int result = 0;
        if (forms == null) {
            buildForms();
        }
        // When the shown form differs from forms[state], this call only switches and resets it;
        // input is handled from the next call on.
        if (currentForm != null && currentForm == forms[state]) {
            int[] menuEvent;
            if ((menuEvent = currentForm.updateAnimation(event)) != null) {
                // Codes 1 and 5 ask to exit and return 4; 24 opens the link and finishes; 6
                // finishes.
                if (menuEvent[1] == 1) {
                    exitRequested = true;
                    result = 4;
                } else if (menuEvent[1] == 24) {
                    GameMidlet.openUrl(linkUrl);
                    finished = true;
                } else if (menuEvent[1] == 5) {
                    exitRequested = true;
                    result = 4;
                } else if (menuEvent[1] == 6) {
                    finished = true;
                }
            }
        } else {
            currentForm = forms[state];
            currentForm.reset();
        }
        // Any nonzero result resets the state and drops the forms, so they are rebuilt with fresh
        // counts next time.
        if (result != 0) {
            state = 0;
            Device.resetDisplay();
            currentForm = null;
            forms = null;
        }
        if (finished) {
            try {
                GameMidlet.instance.destroyApp(false);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public final void buildForms() {
        String trialMessage = Device.getString(206);
        String intervalText;
        if (maxLaunches > 0) {
            // The remaining count includes the current launch: with limit 5 and launchCount 2, it
            // reads 4.
            trialMessage = new StringBuffer().append(trialMessage).append("\\n")
                    .append(Device.format(Device.getString(207), new String[]{new StringBuffer().append("").append(maxLaunches - launchCount + 1).toString()}))
                    .toString();
            if (launchCount <= maxLaunches) {
                intervalText = Device.getString(208);
            } else {
                intervalText = Device.getString(209);
            }
        } else {
            intervalText = Device.getString(210);
        }
        String buyText;
        String trialText;
        if (linkEnabled) {
            Device.setup(24, 222, null, 0);
            buyText = new StringBuffer().append(intervalText).append("\\n").append(Device.getString(211)).toString();
            trialText = Device.getString(212);
        } else {
            trialText = Device.getString(213);
            buyText = new StringBuffer().append(intervalText).append("\\n").append(trialText).toString();
        }
        forms = new ListMenu[3];
        String upgradeTitle = Device.getString(214);
        // Form 0 is the trial info with soft key 1; form 1 is the over-limit text with the buy key
        // (when linkEnabled) and quit key 6.
        forms[0] = new ListMenu();
        forms[0].init(1, 2, 0);
        forms[0].setTitle(upgradeTitle, (Image) null, 1);
        forms[0].setItem(1, 1, trialMessage, (Image[]) null, 0);
        forms[0].softKeyCodes[0] = 1;
        forms[0].computeLayout(Device.getWidth(), Device.getHeight(), false);
        forms[1] = new ListMenu();
        forms[1].init(1, 2, 0);
        forms[1].setTitle(upgradeTitle, (Image) null, 1);
        forms[1].setItem(1, 1, buyText, (Image[]) null, 0);
        if (linkEnabled) {
            forms[1].softKeyCodes[0] = 24;
        }
        forms[1].softKeyCodes[1] = 6;
        forms[1].computeLayout(Device.getWidth(), Device.getHeight(), false);
        forms[2] = new ListMenu();
        forms[2].init(1, 2, 0);
        forms[2].setTitle(upgradeTitle, (Image) null, 1);
        forms[2].setItem(1, 1, trialText, (Image[]) null, 0);
        if (linkEnabled) {
            forms[2].softKeyCodes[0] = 24;
        }
        // On the buy offer, the right key quits (6) once over the limit, and otherwise returns to
        // play (5).
        if (launchCount > maxLaunches) {
            forms[2].softKeyCodes[1] = 6;
        } else {
            forms[2].softKeyCodes[1] = 5;
        }
        forms[2].computeLayout(Device.getWidth(), Device.getHeight(), false);
    }

    /**
     * Gives string 215 when the trial gate is active, and null otherwise.
     */
    public final String getLink() {
        if (!available) {
            return null;
        }
        return Device.getString(215);
    }

    public final int getMenuType() {
        if (available) {
            return 4;
        }
        return 2;
    }
}
