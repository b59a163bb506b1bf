/*
 * Lazily creates one shared instance that wraps Context.bindService and Context.unbindService.
 * Before binding, a(Context, Intent) passes the package of the intent's explicit component to
 * common.util.b.a; when that returns true, a warning is logged and false is returned without
 * trying to bind. The static c() works out its value once and keeps it in h, and b() compares that
 * value with c.b. When they match, the constructor sets all four string lists to the immutable
 * empty list.
 */
package com.google.android.gms.common.a;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class a {
    /**
     * Lock taken by a() so that two threads making the first call can't both construct an
     * instance.
     */
    private static final Object a_4 = new Object();
    private static a b_3;
    /**
     * Cached result of c(), null until the first call and shared by every caller.
     */
    private static Integer h;
    private final List<String> c_3;
    private final List<String> d;
    private final List<String> e;
    private final List<String> f;
    private com.google.android.gms.common.a.d g;
    private com.google.android.gms.common.a.d i;

    public static a a() {
        // Every call takes the lock, including the calls made after the instance exists.
        synchronized (a_4) {
            if (b_3 == null) {
                b_3 = new a();
            }
        }
        return b_3;
    }

    private a() {
        // When b() is true, the four lists are the shared immutable empty list, and g and i are
        // left null.
        if (b()) {
            this.c_3 = Collections.EMPTY_LIST;
            this.d = Collections.EMPTY_LIST;
            this.e = Collections.EMPTY_LIST;
            this.f = Collections.EMPTY_LIST;
        } else {
            String s = ((b.a) null).b.a();
            this.c_3 = s == null ? java.util.Collections.EMPTY_LIST : java.util.Arrays.asList(s.split(","));
            String s1 = ((b.a) null).c_3.a();
            this.d = s1 == null ? java.util.Collections.EMPTY_LIST : java.util.Arrays.asList(s1.split(","));
            String s2 = ((b.a) null).d.a();
            this.e = s2 == null ? java.util.Collections.EMPTY_LIST : java.util.Arrays.asList(s2.split(","));
            String s3 = ((b.a) null).e.a();
            this.f = s3 == null ? java.util.Collections.EMPTY_LIST : java.util.Arrays.asList(s3.split(","));
            this.g = new com.google.android.gms.common.a.d(1024, ((b.a) null).f.a().longValue());
            this.i = new com.google.android.gms.common.a.d(1024, ((b.a) null).f.a().longValue());
        }
    }

    private boolean a(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent without an explicit component, such as an implicit one, is never checked and
        // goes straight to bindService.
        if (component == null) {
            return false;
        }
        return com.google.android.gms.common.util.b.a(context, component.getPackageName());
    }

    private boolean b() {
        return c() == c.b;
    }

    private static int c() {
        // Only the first call computes the value; later calls return the cached h unchanged.
        if (h == null) {
            try {
                if (com.google.android.gms.common.util.b.a()) {
                    h = ((b.a) null).a.a().intValue();
                } else {
                    // When util.b.a() returns false, h is set to c.b, so b() then returns true.
                    h = c.b;
                }
            } catch (SecurityException e) {
                // A SecurityException during the lookup falls back to c.b as well.
                h = c.b;
            }
        }
        return h;
    }

    @SuppressLint("UntrackedBindService")
    public void a(Context context, ServiceConnection serviceConnection) {
        // Unbinds directly; nothing is recorded for the connection.
        context.unbindService(serviceConnection);
    }

    @SuppressLint("UntrackedBindService")
    public boolean a(Context context, String s, Intent intent, ServiceConnection serviceConnection, int i) {
        // A true result from the package check makes this method return false without calling
        // bindService. Otherwise it returns bindService's own result, with the flags i passed
        // through unchanged.
        if (a(context, intent)) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        }
        return context.bindService(intent, serviceConnection, i);
    }

    public void a(Context context, ServiceConnection serviceConnection, String s, Intent intent) {
    }

    public void b(Context context, ServiceConnection serviceConnection) {
    }
}
