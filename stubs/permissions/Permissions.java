/*
 * Stand-in for the permission helper library that no registry serves (README): tells whether
 * fine location is granted.
 */
package permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class Permissions {

    public static boolean hasFineLocation(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
