// Stands in for the Google Play services entry point to the fused location client; Play services
// can't be had here.
package com.google.android.gms.location;

import android.content.Context;

public class h {
    public static b a(Context context) {
        return new b(context);
    }
}
