/*
 * Groups int constants with XML-related names as static fields for other code to read directly;
 * the class is final and holds no instance state.
 */
package ch.veldaren;

public final class R$xml {
    /**
     * Private, so no other class can create an instance.
     */
    private R$xml() {
    }

    /**
     * The values rise by one from here to the last field, so each name has its own int.
     */
    public static final int image_share_filepaths = 2132082688;
    public static final int standalone_badge = 2132082689;
    public static final int standalone_badge_gravity_bottom_end = 2132082690;
    public static final int standalone_badge_gravity_bottom_start = 2132082691;
    public static final int standalone_badge_gravity_top_start = 2132082692;
    public static final int standalone_badge_offset = 2132082693;
    public static final int wp_network_security_config = 2132082694;
    public static final int wp_preferences = 2132082695;
    public static final int wp_provider_paths = 2132082696;
}
