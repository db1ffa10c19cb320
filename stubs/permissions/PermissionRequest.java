/*
 * Stand-in for the permission helper library that no registry serves (README): one permission
 * request of an activity, and the permissions of that request that were granted.
 */
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {
    private final Activity activity;
    private final int requestCode;
    private final String[] permissions;
    private final int rationaleRes;

    public PermissionRequest(Activity activity, int requestCode, String[] permissions, int rationaleRes) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.rationaleRes = rationaleRes;
    }

    /** Asks Android for the permissions, showing the rationale first where Android says it is due. */
    public void request() {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                Toast.makeText(activity, rationaleRes, Toast.LENGTH_LONG).show();
                break;
            }
        }
        activity.requestPermissions(permissions, requestCode);
    }

    /** The granted permissions of this request; empty for another request or a refusal. */
    public List<String> granted(int requestCode, String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        if (requestCode == this.requestCode) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                }
            }
        }
        return granted;
    }
}
