package app.flutter;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import b7.x_2;

/**
 * Registers with the manager in the constructor. Call detach to unregister and release the
 * Activity.
 */
public class ContentSensitivityController implements x_2.b_2 {
    public final int viewId;
    public final x_2 sensitivityManager;
    public Activity activity;

    public ContentSensitivityController(
            int viewId, Activity activity, x_2 sensitivityManager) {
        this.activity = activity;
        this.viewId = viewId;
        this.sensitivityManager = sensitivityManager;
        this.sensitivityManager.f(this);
    }

    @Override
    public int a() {
        // Below Android 15 (API 35), reads report not sensitive, while writes throw
        // IllegalStateException.
        if (isSupported()) {
            View view = activity.findViewById(viewId);
            if (view != null) {
                return view.getContentSensitivity();
            } else {
                // A missing view is an error rather than a default.
                throw new IllegalArgumentException(viewNotFoundMessage());
            }
        } else {
            return android.view.View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
        }
    }

    @Override
    public void b(int contentSensitivity) {
        if (isSupported()) {
            View view = activity.findViewById(viewId);
            if (view != null) {
                // Skips setting and invalidating when nothing changed, avoiding a redraw.
                if (view.getContentSensitivity() == contentSensitivity) {
                    return;
                }
                view.setContentSensitivity(contentSensitivity);
                view.invalidate();
            } else {
                throw new IllegalArgumentException(viewNotFoundMessage());
            }
        } else {
            throw new IllegalStateException(unsupportedMessage());
        }
    }

    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /**
     * After this call, a() and b() on a supported device throw NullPointerException because
     * activity is null.
     */
    public void detach() {
        sensitivityManager.f(null);
        activity = null;
    }

    public final String viewNotFoundMessage() {
        return "FlutterView with ID " + viewId + " not found";
    }

    public final String unsupportedMessage() {
        return "isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.";
    }
}
