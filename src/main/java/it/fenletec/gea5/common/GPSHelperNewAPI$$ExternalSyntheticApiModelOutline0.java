/*
 * Builds a NotificationChannel from an id, a visible name and an importance level; the overload
 * without arguments does nothing.
 */
package it.fenletec.gea5.common;

import android.app.NotificationChannel;

public final /* synthetic */ class GPSHelperNewAPI$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ void m() {
    }
}
