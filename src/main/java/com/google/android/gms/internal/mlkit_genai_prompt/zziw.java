/*
 * Implements the client-facing hooks that the superclass zzfy calls, for a feature backed by a
 * zzbj client. Each hook casts its untyped arguments and checks the level the client reports
 * through zze(). If the level is high enough, the hook forwards the call to the client. Otherwise
 * it reports a fixed error code through the callback and returns an empty zzhf, without contacting
 * the client. Request hooks first turn a zzim into zzcl options, using the stored Context and the
 * inherited zzb. Instances come from zzz, which unpacks a zziz.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Optional;

public final class zziw
        extends zzfy
        implements zzec {

    private static final String zze = zziw.class.getSimpleName();
    public static final int zzd = 0;

    private final Context zzf;
    private final Optional zzg;

    zziw(zzdv featureManager, zzed feature, zzel taskScheduler) {
        super(featureManager, feature, taskScheduler);
        // The Context is fetched once from the feature manager and reused whenever request options
        // are built.
        this.zzf = featureManager.zzh();
        this.zzg = Optional.empty();
    }

    /**
     * A null source yields null rather than an empty zzhn; otherwise each element of source.zza()
     * is mapped through zzit.zza before wrapping.
     */
    static zzib access$53400(zzad source) {
        if (source == null) {
            return null;
        }
        List list = (List) source.zza().stream().map(zzit.zza).collect(zzof.zzj());
        return new zzhn(zzof.zzq(list));
    }

    public static zziw zzz(zziz builders) {
        return new zziw(
                builders.zza(),
                builders.zzc(),
                builders.zzb());
    }

    public final ListenableFuture<Object> zzA() {
        return zzqn.zzg(
                super.zzf(),
                zziu.zza,
                this.zzb);
    }

    @Override
    protected final zzay zzd(
            Object requestObject,
            boolean usePromptFeature,
            Object clientObject,
            zzbq callback) throws RemoteException {
        zzim request = (zzim) requestObject;
        zzbj client = (zzbj) clientObject;
        // Levels below 2 are rejected: a client reporting 1 gets code 16 and an empty zzhf, and
        // zzh is never called on it.
        if (client.zze() < 2) {
            Log.w(zze, "Ignoring getTokenInfo because service is older than V3");
            callback.zzc(16);
            return new zzhf();
        }

        zzcl options = request.zzz(zzf, zzb);
        return client.zzh(options, true, callback);
    }

    @Override
    protected final zzay zze(Object clientObject, zzbo callback) throws RemoteException {
        zzbj client = (zzbj) clientObject;
        // Only a level above 0 reaches the client; a level of 0, or a negative one, answers the
        // callback with code 3.
        if (client.zze() <= 0) {
            Log.w(zze, "Ignoring prepareInferenceEngine because service is older than V2");
            callback.zzc(3);
            return new zzhf();
        }

        return client.zzf(callback);
    }

    @Override
    protected final void zzg(Object clientObject, zzbc callback) throws RemoteException {
        zzbj client = (zzbj) clientObject;
        // Below level 3 the callback gets a zzr built with values 7 and 16 and a message, so it is
        // still answered without calling the client.
        if (client.zze() < 3) {
            zzq builder = zzr.zza();
            builder.zza(7);
            builder.zzb(16);
            builder.zzc("getMetadata is not supported by this service.");
            callback.zzc(builder.zzd());
            return;
        }
        client.zzi(callback);
    }

    @Override
    protected final zzay zzh(Object clientObject, Object requestObject, zzhg callback) throws RemoteException {
        zzbj client = (zzbj) clientObject;
        zzim request = (zzim) requestObject;
        // Rejection with code 3 needs both conditions: some element of request.zza() matches
        // zziv.zza, and the inherited zza's zzd() is not 12.
        if (request.zza().stream().anyMatch(zziv.zza)
                && zza.zzd() != 12) {
            Log.w(zze, "Audio input is only supported for LEGION features");
            callback.zzb(3);
            return new zzhf();
        }

        // The same options object is passed to zzj and captured by the zzis wrapper, so both use
        // identical settings.
        zzcl options = request.zzz(zzf, zzb);
        // A local Binder instance means the service runs in this process.
        return zzj(
                !(client.asBinder() instanceof Binder),
                options,
                callback,
                new zzis(this, client, options));
    }

    @Override
    protected final Object zzi(zzaq optional) throws RemoteException {
        zzg.isPresent();
        return optional.zzk(zza.zzk());
    }
}
