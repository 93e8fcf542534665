/*
 * A singleton Function that picks its result from a zzol builder's count zzb: zero returns the
 * shared zzpg.zza, one wraps element zero in a zzpj, and larger counts build a zzom and set the
 * builder's count to its size.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import java.util.Objects;
import java.util.function.Function;

final class zznk implements Function {
    static final zznk zza = new zznk();

    @Override
    public final Object apply(Object input) {
        zzol builder = (zzol) input;
        if (builder.zzb == 0) {
            return zzpg.zza;
        } else if (builder.zzb == 1) {
            // A null first element throws NullPointerException here.
            return new zzpj(Objects.requireNonNull(builder.zza[0]));
        } else {
            zzom values = zzom.access$53400(builder.zzb, builder.zza);
            builder.zzb = values.size();
            builder.zzc = true;
            return values;
        }
    }

    private zznk() {}
}
