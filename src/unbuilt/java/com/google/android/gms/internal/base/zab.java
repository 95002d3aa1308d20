/*
 * Receives incoming Binder calls for several callback interfaces in one stub class, choosing the
 * handler from the class id fixed at construction. onTransact first lets Binder handle system
 * codes above the user range and checks the interface token for user codes. It then hands the call
 * to zaa for id 0 and to one of the two zza methods for ids 1 and 2. Id 3 (app update info) and
 * every other id (integrity token) are handled inline. Each inline handler unpacks a result Bundle
 * and completes the caller's TaskCompletionSource with either a result or an exception. Subclasses
 * must be the type their class id expects, because the inline handlers and zaa code 8 cast this to
 * that type.
 */
package com.google.android.gms.internal.base;

import android.app.PendingIntent;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zacm;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.internal.zzx;
import com.google.android.play.core.appupdate.zzq;
import com.google.android.play.core.appupdate.zzr;
import com.google.android.play.core.appupdate.zzt;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.ai;
import com.google.android.play.core.integrity.aq;
import com.google.android.play.integrity.internal.ae;
import com.google.android.play.integrity.internal.x;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Binder stub shared by several callback interfaces; the class id selects which one is handled.
 */
public abstract class zab extends Binder implements IInterface {
    /**
     * Set at construction and never changed; onTransact switches on it for every call, so ids 0 to
     * 3 pick a named handler and any other value falls to the integrity-token handler.
     */
    public final byte $r8$classId;

    /**
     * Stores the id before attaching, then registers this object under descriptor, so a local
     * queryLocalInterface with that descriptor returns it and getInterfaceDescriptor reports it
     * for enforceInterface.
     */
    public zab(String descriptor, byte classId) {
        this.$r8$classId = classId;
        // Every branch does the same attach, so the id does not change how the descriptor is
        // registered.
        switch (classId) {
            case 1:
                attachInterface(this, descriptor);
                break;
            case 2:
                attachInterface(this, descriptor);
                break;
            default:
                attachInterface(this, descriptor);
                break;
        }
    }

    /**
     * The stub is its own binder, so a caller in the same process gets this object back rather
     * than a proxy.
     */
    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Returns true when the call was handled; false tells Binder the code is unknown. The casts in
     * case 3 and the default case throw ClassCastException if the subclass does not match its id.
     */
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (this.$r8$classId) {
            case 0:
                // Codes above the last user transaction are handled by Binder itself
                if (code > 16777215) {
                    // A system code that Binder does not handle still falls through to the class
                    // handler below, without an interface check.
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    // Throws SecurityException when the caller's interface token differs from this
                    // stub's descriptor, so a mismatched client never reaches the handler.
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return zaa(code, data, reply);
            case 1:
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                // Uses the three-argument zza, which returns false here unless a subclass
                // overrides it.
                return zza(code, data, reply);
            case 2:
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                // The abstract variant takes the parcel first and the code second, the reverse of
                // the other handlers.
                return zza(data, code);
            case 3:
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                zzq callback = (zzq) this;
                // Only codes 2 (info request) and 3 (completed update) are known; any other code
                // returns false.
                if (code != 2) {
                    if (code != 3) {
                        return false;
                    }
                    Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
                    // An int flag precedes the optional Bundle: zero means null, and anything else
                    // means a Bundle follows.
                    Bundle bundle = (Bundle) (data.readInt() != 0 ? (Parcelable) creator.createFromParcel(data) : null);
                    int dataAvail = data.dataAvail();
                    // Leftover bytes mean the sender wrote more than this handler expects, so the
                    // call is rejected rather than silently ignored.
                    if (dataAvail > 0) {
                        throw new BadParcelableException("Parcel data not fully consumed, unread size: " + dataAvail);
                    }
                    // zzu receives the pending task source before the callback name goes to zzd;
                    // for this code the task itself is not completed here.
                    callback.zzc.zza.zzu(callback.zzb);
                    callback.zza.zzd(new Object[0], "onCompleteUpdate");
                } else {
                    Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
                    Bundle bundle = (Bundle) (data.readInt() != 0 ? (Parcelable) creator.createFromParcel(data) : null);
                    int dataAvail = data.dataAvail();
                    if (dataAvail > 0) {
                        throw new BadParcelableException("Parcel data not fully consumed, unread size: " + dataAvail);
                    }
                    zzx updateService = callback.zzc.zza;
                    TaskCompletionSource taskSource = callback.zzb;
                    updateService.zzu(taskSource);
                    callback.zza.zzd(new Object[0], "onRequestInfo");
                    // A missing error.code reads as -2, so an absent key fails the task with
                    // InstallException(-2); only an explicit 0 reaches the success branch.
                    if (bundle.getInt("error.code", -2) != 0) {
                        taskSource.trySetException(new InstallException(bundle.getInt("error.code", -2)));
                    } else {
                        zzr manager = callback.zzd;
                        bundle.getInt("version.code", -1);
                        int updateAvailability = bundle.getInt("update.availability");
                        bundle.getInt("install.status", 0);
                        if (bundle.getInt("client.version.staleness", -1) != -1) {
                            bundle.getInt("client.version.staleness");
                        }
                        bundle.getInt("in.app.update.priority", 0);
                        bundle.getLong("bytes.downloaded");
                        bundle.getLong("total.bytes.to.download");
                        // Bundle.getLong yields 0 when the key is absent, so a missing size
                        // becomes 0.
                        long additionalSizeRequired = bundle.getLong("additional.size.required");
                        zzt zzf = manager.zzf;
                        // Unlike the other fields, this value is computed locally by zzt.zzb from
                        // the assetpacks directory under the files dir of zzf.zza.
                        long assetPacksSize = zzt.zzb(new File(zzf.zza.getFilesDir(), "assetpacks"));
                        // getParcelable returns null for an absent key, so any of the four intents
                        // may be null in the result.
                        PendingIntent blockingIntent = (PendingIntent) bundle.getParcelable("blocking.intent");
                        PendingIntent nonblockingIntent = (PendingIntent) bundle.getParcelable("nonblocking.intent");
                        PendingIntent blockingDestructiveIntent = (PendingIntent) bundle.getParcelable("blocking.destructive.intent");
                        PendingIntent nonblockingDestructiveIntent = (PendingIntent) bundle.getParcelable("nonblocking.destructive.intent");
                        // Precondition failures per intent type; collected but not passed on
                        HashMap preconditionFailures = new HashMap<>();
                        ArrayList<Integer> blockingDestructiveFailures = bundle.getIntegerArrayList("update.precondition.failures:blocking.destructive.intent");
                        AbstractCollection blockingDestructiveSet = new HashSet<>();
                        if (blockingDestructiveFailures != null) {
                            blockingDestructiveSet.addAll(blockingDestructiveFailures);
                        }
                        preconditionFailures.put("blocking.destructive.intent", blockingDestructiveSet);
                        ArrayList<Integer> nonblockingDestructiveFailures = bundle.getIntegerArrayList("update.precondition.failures:nonblocking.destructive.intent");
                        AbstractCollection nonblockingDestructiveSet = new HashSet<>();
                        if (nonblockingDestructiveFailures != null) {
                            nonblockingDestructiveSet.addAll(nonblockingDestructiveFailures);
                        }
                        preconditionFailures.put("nonblocking.destructive.intent", nonblockingDestructiveSet);
                        ArrayList<Integer> blockingFailures = bundle.getIntegerArrayList("update.precondition.failures:blocking.intent");
                        AbstractCollection blockingSet = new HashSet<>();
                        if (blockingFailures != null) {
                            blockingSet.addAll(blockingFailures);
                        }
                        preconditionFailures.put("blocking.intent", blockingSet);
                        ArrayList<Integer> nonblockingFailures = bundle.getIntegerArrayList("update.precondition.failures:nonblocking.intent");
                        AbstractCollection nonblockingSet = new HashSet<>();
                        if (nonblockingFailures != null) {
                            nonblockingSet.addAll(nonblockingFailures);
                        }
                        preconditionFailures.put("nonblocking.intent", nonblockingSet);
                        // trySetResult completes the task only if nothing completed it first; a
                        // later attempt returns false instead of throwing.
                        taskSource.trySetResult(new AppUpdateInfo(updateAvailability, additionalSizeRequired, assetPacksSize, blockingIntent, nonblockingIntent, blockingDestructiveIntent, nonblockingDestructiveIntent));
                    }
                }
                return true;
            default:
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                ai integrityCallback = (ai) this;
                // Only code 2 is handled; other codes are reported as unknown.
                if (code != 2) {
                    return false;
                }
                Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
                Bundle bundle = (Bundle) (data.readInt() == 0 ? null : (Parcelable) creator.createFromParcel(data));
                int dataAvail = data.dataAvail();
                if (dataAvail > 0) {
                    throw new BadParcelableException("Parcel data not fully consumed, unread size: " + dataAvail);
                }
                ae manager = integrityCallback.a.a;
                TaskCompletionSource taskSource = integrityCallback.c;
                // The removal holds manager.g, so it is serialized with any other code that
                // synchronizes on that object while touching manager.f.
                synchronized (manager.g) {
                    manager.f.remove(taskSource);
                }
                x task = new x(manager, (byte) 0);
                // x is built with manager and posted through manager.c(), so its work runs later,
                // not inside this binder call.
                manager.c().post(task);
                integrityCallback.b.d(new Object[0], "onRequestIntegrityToken");
                // getInt returns 0 for a missing key, so a Bundle without error is treated as
                // success; for example, error=3 yields IntegrityServiceException(3) and fails the
                // task.
                int i3 = bundle.getInt("error");
                IntegrityServiceException e;
                if (i3 == 0) {
                    e = null;
                } else {
                    e = new IntegrityServiceException(i3, null);
                }
                if (e != null) {
                    integrityCallback.c.trySetException(e);
                } else {
                    String string = bundle.getString("token");
                    // A success reply without a token fails the task with code -100 instead of
                    // completing with null.
                    if (string == null) {
                        integrityCallback.c.trySetException(new IntegrityServiceException(-100, null));
                    } else {
                        bundle.getLong("request.token.sid");
                        String requestValue = integrityCallback.a.c;
                        ("UID: [" + android.os.Process.myUid() + "]  PID: [" + android.os.Process.myPid() + "] ").concat("IntegrityDialogWrapper");
                        // The token string is wrapped in aq as the task result.
                        integrityCallback.c.trySetResult(new aq(string));
                    }
                }
                return true;
        }
    }

    /**
     * Handles class id 0. Codes 3, 4, 6, 7 and 9 pass the parcel to zac.zaa with each matching
     * CREATOR in the order the arguments were written, then call zac.zad; only code 8 acts on what
     * it reads.
     */
    public boolean zaa(int code, Parcel in, Parcel out) {
        switch (code) {
            case 3:
                zac.zaa(in, ConnectionResult.CREATOR);
                zac.zaa(in, com.google.android.gms.signin.internal.zaa.CREATOR);
                zac.zad(in);
                break;
            case 4:
                zac.zaa(in, Status.CREATOR);
                zac.zad(in);
                break;
            case 6:
                zac.zaa(in, Status.CREATOR);
                zac.zad(in);
                break;
            case 7:
                zac.zaa(in, Status.CREATOR);
                zac.zaa(in, GoogleSignInAccount.CREATOR);
                zac.zad(in);
                break;
            case 8:
                com.google.android.gms.signin.internal.zak response = (com.google.android.gms.signin.internal.zak) zac.zaa(in, com.google.android.gms.signin.internal.zak.CREATOR);
                zac.zad(in);
                // This cast requires the subclass to be zacm whenever code 8 arrives.
                zacm callbacks = (zacm) this;
                com.google.android.gms.tasks.zzc responseTask = new com.google.android.gms.tasks.zzc(callbacks, response, (byte) 5, false);
                // The response is wrapped with the callbacks in a zzc and posted to zac_2, so it
                // is handled when zac_2 runs it, not within this call.
                callbacks.zac_2.post(responseTask);
                break;
            case 9:
                zac.zaa(in, zag.CREATOR);
                zac.zad(in);
                break;
            default:
                // Unknown codes return false without writing a reply.
                return false;
        }
        // Writes the no-exception header that the caller's readException expects, for every
        // handled code.
        out.writeNoException();
        return true;
    }

    /**
     * Default for class id 1: reports every code as unhandled; subclasses override it to accept
     * calls.
     */
    public boolean zza(int code, Parcel in, Parcel out) {
        return false;
    }

    /**
     * Stores only the id; unlike the other constructor, it attaches no descriptor here.
     */
    public zab(byte classId) {
        this.$r8$classId = classId;
    }

    /**
     * Handler for class id 2, taking the parcel before the code; returns true when the code was
     * handled.
     */
    public abstract boolean zza(Parcel parcel, int code);
}
