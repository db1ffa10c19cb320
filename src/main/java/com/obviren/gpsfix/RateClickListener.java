package com.obviren.gpsfix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class RateClickListener implements DialogInterface.OnClickListener {
    final AdController owner;

    RateClickListener(AdController adController) {
        owner = adController;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        try {
            Uri uri = Uri.parse("market://details?id=" + owner.activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Needed for the store app to open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            owner.activity.startActivity(intent);
        } catch (Throwable e) {
            Log.e(AdController.TAG, "askForRate", e);
        }
    }
}
