/*
 * Holds a single flag that says whether netplay is active. The no-argument constructor leaves it
 * inactive, and fromStatus takes the flag from the core's enabled status.
 */
package netplay;

import com.pelreno.libretrodroid.NetplayStatus;

/** The app's view of the core's netplay status. */
public final class NetplayState implements java.io.Serializable {
    private final boolean active;

    public NetplayState() {
        this(false);
    }

    public NetplayState(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public static NetplayState fromStatus(NetplayStatus status) {
        // Only the enabled flag is read from the status.
        return new NetplayState(status.getEnabled());
    }
}
