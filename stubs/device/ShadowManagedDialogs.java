package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the device stand-in: Robolectric's own showDialog calls onPrepareDialog before the
 * dialog's onCreate, where a device creates the dialog first, so an AlertDialog has no buttons yet.
 * This runs the platform's showDialog as a device does.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityShowDialog.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface ActivityShowDialog {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
