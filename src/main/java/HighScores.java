/*
 * Keeps a per-world table of score entries, stored as a flat run of ints in record "hs", and shows
 * two list menus: a world picker and a page with five lines for the chosen world. The static sizes
 * array is shared state: [0] world count, [1] entries per slot, [2] chosen world, and [3] the form
 * to show, with -7 meaning leave. update runs each frame. It builds the forms lazily, fills the
 * page when sizes[3] changes, and otherwise feeds input to the current form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighScores {

    private static String[][] levelNames;
    static int[][][] levelScores;
    static int[] sizes;
    ListMenu currentForm;
    private ListMenu[] forms;
    private boolean fromBack;
    private int[] pageTargets;

    public HighScores() {
        sizes = new int[5];
        String[][] textTable = GameMidlet.instance.getTextTable();
        sizes[0] = textTable.length;
        sizes[1] = 1;
        // Each world has 6 slots, but only the first five are saved, loaded and listed.
        levelScores = new int[sizes[0]][6][sizes[1]];
        loadScores();
    }

    /**
     * A result of 1 marks entry from back; with a single world or from back, the page opens
     * directly instead of the picker. Returns false for results 1 and 2.
     */
    public final boolean handleAction(int result) {
        fromBack = result == 1;
        if (sizes[0] == 1 || fromBack) {
            sizes[3] = 1;
        } else {
            sizes[3] = 0;
        }
        return result != 2 && result != 1;
    }

    public final int update(int action) {
        GameMidlet.timerPaused = true;
        int result = 0;
        if (forms == null) {
            buildForms();
        }
        if (currentForm != forms[sizes[3]]) {
            currentForm = forms[sizes[3]];
            if (sizes[3] == 1) {
                // The page's back key leaves the screen (-7) when it was entered from back or
                // there is only one world, and otherwise returns to the picker (0).
                if (fromBack || sizes[0] <= 1) {
                    pageTargets[1] = -7;
                } else {
                    pageTargets[1] = 0;
                }
                currentForm.setTitle(levelNames[sizes[2]][0], null, 1);
                String levelList = "";
                // The five lines are joined by the two characters backslash and n, not by a
                // newline character.
                for (int row = 1; row <= 5; row++) {
                    levelList = new StringBuffer().append(levelList).append(formatLevelLine(sizes[2], row)).toString();
                    if (row < 5) {
                        levelList = new StringBuffer().append(levelList).append("\\n").toString();
                    }
                }
                currentForm.setItem(0, 1, levelList, null, -1);
                currentForm.computeLayout(Device.getWidth(), Device.getHeight(), false);
            }
            currentForm.reset();
        } else {
            int[] event;
            if ((event = currentForm.updateAnimation(action)) != null) {
                // A soft key with code 5 jumps to the current form's page target; -7 ends the
                // screen and drops the forms, so the next entry rebuilds them. Picking item i on
                // the picker selects world i and opens the page.
                if (event[0] == 0) {
                    if (event[1] == 5) {
                        sizes[3] = pageTargets[sizes[3]];
                        if (sizes[3] == -7) {
                            result = 1;
                            currentForm = null;
                            forms = null;
                        }
                    }
                } else if (event[0] == 1 && sizes[3] == 0) {
                    sizes[2] = event[1];
                    sizes[3] = 1;
                }
            }
        }
        return result;
    }

    /**
     * Each stored value is passed to getText as a text id. Slot 1 gives "1. " followed by that
     * text and a space; slot is never 0 here, so the space is always added.
     */
    private static String formatLevelLine(int level, int slot) {
        String line = new StringBuffer().append(slot).append(". ").toString();
        for (int score = 0; score < 1; score++) {
            line = new StringBuffer().append(line).append(GameMidlet.instance.getText(levelScores[level][slot - 1][score])).toString();
            if (slot != 0) {
                line = new StringBuffer().append(line).append(" ").toString();
            }
        }
        return line;
    }

    static void saveScores() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Written world by world, then slot, then entry; loadScores must read in the same
            // order.
            for (int world = 0; world < sizes[0]; world++) {
                for (int level = 0; level < 5; level++) {
                    for (int score = 0; score < sizes[1]; score++) {
                        out.writeInt(levelScores[world][level][score]);
                    }
                }
            }
            byte[] data = buffer.toByteArray();
            Device.writeRecord("hs", data, 0);
            out.close();
            buffer.close();
        } catch (Exception e) {
        }
    }

    private static void loadScores() {
        try {
            byte[] data;
            if ((data = Device.readRecord("hs")) != null) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);
                for (int world = 0; world < sizes[0]; world++) {
                    for (int level = 0; level < 5; level++) {
                        for (int score = 0; score < sizes[1]; score++) {
                            // If the record is shorter than the table, readInt throws: entries
                            // read so far are kept, the rest keep their values, and the exception
                            // is swallowed.
                            levelScores[world][level][score] = in.readInt();
                        }
                    }
                }
                in.close();
                buffer.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The picker is built only for more than one world. A world after the first shows string 148
     * with style 1 unless the world before it has at least 9 stars. The page form starts empty and
     * is filled by update.
     */
    public final void buildForms() {
        levelNames = GameMidlet.instance.getTextTable();
        forms = new ListMenu[2];
        pageTargets = new int[2];
        if (sizes[0] != 1) {
            forms[0] = new ListMenu();
            pageTargets[0] = -7;
            forms[0].init(0, sizes[0], 1);
            forms[0].setTitle(Device.getString(32), null, 1);
            for (int i = 0; i < sizes[0]; i++) {
                if (i > 0 && GameScreens.getTotalStars(i - 1) < 9) {
                    forms[0].setItem(i, 0, Device.getString(148), null, i);
                    forms[0].itemStyles[i] = 1;
                } else {
                    forms[0].setItem(i, 0, levelNames[i][0], null, i);
                }
            }
            forms[0].softKeyCodes[0] = 0;
            forms[0].softKeyCodes[1] = 5;
            forms[0].computeLayout(Device.getWidth(), Device.getHeight(), false);
        }
        forms[1] = new ListMenu();
        forms[1].init(1, 1, 0);
        forms[1].softKeyCodes[1] = 5;
    }
}
