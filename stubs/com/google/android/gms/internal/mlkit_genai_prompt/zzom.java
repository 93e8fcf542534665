// Stand-in for ML Kit GenAI's internal immutable lists (not served here): what zznk builds.
package com.google.android.gms.internal.mlkit_genai_prompt;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

class zzom extends AbstractList<Object> {
    private final List<Object> items;

    zzom(List<Object> items) { this.items = items; }

    static zzom access$53400(int size, Object[] values) { return new zzom(Arrays.asList(Arrays.copyOf(values, size))); }

    @Override public Object get(int i) { return items.get(i); }
    @Override public int size() { return items.size(); }
}

final class zzpg extends zzom {
    static final zzpg zza = new zzpg();
    private zzpg() { super(List.of()); }
}

final class zzpj extends zzom {
    zzpj(Object only) { super(List.of(only)); }
}

final class zzol {
    Object[] zza = new Object[4];
    int zzb;
    boolean zzc;
}
