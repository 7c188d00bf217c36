/*
 * Runs reads of a GLRetroView (SRAM, save state, current disk) on the emulator's own thread
 * through a reflected private method, and pauses or resumes the view and the native core together.
 * Each read goes through runOnEmulationThreadSafely, which wraps the action so that its exceptions
 * become a failed result. Every failure path returns null or is logged rather than thrown. The
 * reflected Method is looked up once, at class initialization, and shared by all calls.
 */
package app.emulator;

import android.util.Log;

import com.pelreno.libretrodroid.GLRetroView;
import com.pelreno.libretrodroid.LibretroDroid;
import com.pelreno.libretrodroid.RetroException;

import java.lang.reflect.Method;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

public abstract class RetroViewCompat {
    /**
     * Set during class initialization. If the lookup throws IllegalStateException, class
     * initialization fails and none of these methods can be used.
     */
    public static final Method runOnEmulationThreadMethod = lookupRunOnEmulationThread();

    /**
     * Returns null when the read fails on the emulation thread or the reflected call cannot be
     * made. The same holds for serializeState and getCurrentDisk.
     */
    public static byte[] serializeSRAM(GLRetroView retroView) {
        return (byte[]) runOnEmulationThreadSafely(retroView, "serializeSRAM", () -> retroView.serializeSRAM(false));
    }

    public static byte[] serializeState(GLRetroView retroView) {
        return (byte[]) runOnEmulationThreadSafely(retroView, "serializeState", () -> retroView.serializeState(false));
    }

    public static Integer getCurrentDisk(GLRetroView retroView) {
        return (Integer) runOnEmulationThreadSafely(retroView, "getCurrentDisk", () -> retroView.getCurrentDisk(false));
    }

    /**
     * Pauses the view before the native core, the reverse of the resume order. If onPause throws,
     * LibretroDroid.pause is skipped and the exception is only logged.
     */
    public static void pauseEmulationSafely(GLRetroView retroView) {
        try {
            android.util.Log.e("GLRetroViewCompat", "error_log pauseEmulationSafely start");
            android.util.Log.e("GLRetroViewCompat", "error_log pauseEmulationSafely before retroView.onPause");
            retroView.onPause();
            android.util.Log.e("GLRetroViewCompat", "error_log pauseEmulationSafely after retroView.onPause");
            android.util.Log.e("GLRetroViewCompat", "error_log pauseEmulationSafely before LibretroDroid.pause");
            LibretroDroid.pause();
            android.util.Log.e("GLRetroViewCompat", "error_log pauseEmulationSafely after LibretroDroid.pause");
        } catch (RuntimeException e) {
            Log.w("GLRetroViewCompat", "Ignoring GLRetroView pause failure", e);
        }
    }

    /**
     * Resumes the native core before the view. A RuntimeException from either step ends the
     * sequence and is logged, not rethrown.
     */
    public static void resumeEmulationSafely(GLRetroView retroView) {
        try {
            android.util.Log.e("GLRetroViewCompat", "error_log resumeEmulationSafely start");
            android.util.Log.e("GLRetroViewCompat", "error_log resumeEmulationSafely before LibretroDroid.resume");
            LibretroDroid.resume();
            android.util.Log.e("GLRetroViewCompat", "error_log resumeEmulationSafely after LibretroDroid.resume");
            android.util.Log.e("GLRetroViewCompat", "error_log resumeEmulationSafely before retroView.onResume");
            retroView.onResume();
            android.util.Log.e("GLRetroViewCompat", "error_log resumeEmulationSafely after retroView.onResume");
        } catch (RuntimeException e) {
            Log.w("GLRetroViewCompat", "Ignoring GLRetroView resume failure", e);
        }
    }

    /**
     * Returns the action's value only when it completes on the emulation thread. A thrown
     * RetroException or RuntimeException, or a reflection failure, gives null, so callers cannot
     * tell a failure from an action that returned null.
     */
    public static Object runOnEmulationThreadSafely(
            GLRetroView retroView,
            String eventName,
            Function0<Object> action
    ) {
        try {
            // The accessor is static and takes the view as its first argument, so the receiver
            // passed to invoke is null. The cast to Pair relies on the accessor returning the
            // wrapper lambda's value, which is always a Pair of success flag and result.
            Pair<?, ?> outcome = (Pair<?, ?>) runOnEmulationThreadMethod.invoke(null, retroView, true, (Function0<Object>) () -> {
                try {
                    return new Pair<>(true, action.invoke());
                } catch (RetroException e) {
                    Log.w(
                            "GLRetroViewCompat",
                            "Ignoring GLRetroView " + eventName + " failure. Error code=" + e.getErrorCode(),
                            e
                    );
                    return new Pair<>(false, null);
                } catch (RuntimeException e) {
                    Log.w("GLRetroViewCompat", "Ignoring GLRetroView " + eventName + " failure", e);
                    return new Pair<>(false, null);
                }
            });

            return Boolean.TRUE.equals(outcome.getFirst())
                    ? outcome.getSecond()
                    : null;
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException, raised when the reflected call itself throws, is a
            // ReflectiveOperationException and also ends up here.
            Log.w("GLRetroViewCompat", "Unable to invoke GLRetroView " + eventName + " on emulation thread", e);
            return null;
        }
    }

    // GLRetroView's runOnEmulationThread is private; reach it through its synthetic accessor.
    public static Method lookupRunOnEmulationThread() {
        try {
            Method method = GLRetroView.class.getDeclaredMethod(
                    "access$runOnEmulationThread",
                    GLRetroView.class,
                    boolean.class,
                    Function0.class
            );
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to access GLRetroView runOnEmulationThread", e);
        }
    }
}
