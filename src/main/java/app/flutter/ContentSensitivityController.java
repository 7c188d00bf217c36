/*
 * Answers Flutter's sensitive-content channel requests by reading or setting the content
 * sensitivity of one Android View, found by its id in the held Activity. The constructor installs
 * this object as the channel's handler, and detach removes it. Both the getter and the setter look
 * the view up again on each call, and each throws IllegalArgumentException when it is absent.
 */
package app.flutter;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import io.flutter.embedding.engine.systemchannels.SensitiveContentChannel;

/**
 * Registers with the channel in the constructor. Call detach to unregister and release the
 * Activity.
 */
public class ContentSensitivityController implements SensitiveContentChannel.SensitiveContentMethodHandler {
    public final int viewId;
    public final SensitiveContentChannel sensitiveContentChannel;
    public Activity activity;

    public ContentSensitivityController(
            int viewId, Activity activity, SensitiveContentChannel sensitiveContentChannel) {
        this.activity = activity;
        this.viewId = viewId;
        this.sensitiveContentChannel = sensitiveContentChannel;
        this.sensitiveContentChannel.setSensitiveContentMethodHandler(this);
    }

    @Override
    public int getContentSensitivity() {
        // On devices below the supported API level the getter reports not sensitive instead of
        // failing, while the setter throws IllegalStateException.
        if (isSupported()) {
            View view = activity.findViewById(viewId);
            if (view != null) {
                return view.getContentSensitivity();
            } else {
                throw new IllegalArgumentException(viewNotFoundMessage());
            }
        } else {
            return android.view.View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
        }
    }

    @Override
    public void setContentSensitivity(int contentSensitivity) {
        if (isSupported()) {
            View view = activity.findViewById(viewId);
            if (view != null) {
                // Returning early when the value already matches avoids an unneeded invalidate and
                // redraw.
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
        // True only from the Vanilla Ice Cream API level on, where View provides
        // getContentSensitivity and setContentSensitivity.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /**
     * After this call, getContentSensitivity() and setContentSensitivity() on a supported device throw NullPointerException because
     * activity is null.
     */
    public void detach() {
        sensitiveContentChannel.setSensitiveContentMethodHandler(null);
        activity = null;
    }

    public final String viewNotFoundMessage() {
        // For example, viewId 7 gives "FlutterView with ID 7 not found".
        return "FlutterView with ID " + viewId + " not found";
    }

    public final String unsupportedMessage() {
        return "isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.";
    }
}
