package epic.mychart.android.library.utilities.tooltips;

/**
 * Which of the app's one-time tips are on.
 */
public final class ToolTipManager {
    /**
     * The web session tool's tip.
     */
    public static final int WEB_SESSION_TOOL = 0;

    /**
     * One entry per tip constant, all off at first; a new tip needs a longer array.
     */
    private static final boolean[] toolStates = new boolean[1];

    private ToolTipManager() {
    }

    /**
     * The states by tip, indexed by the tips' constants; the array is the manager's own.
     */
    public static boolean[] getToolStates() {
        // This is the stored array itself, so a write through it changes the state for every
        // caller.
        return toolStates;
    }
}
