/*
 * Closes the given AutoCloseable when it is non-null, so callers can pass null without checking
 * first.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

public final class zzdt {
    public static void zza(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // closing is best-effort; failures are ignored
            }
        }
    }
}
