package com.b.a;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import vault.goldclock.AppModule;

final class b_2 extends a_2 {
    private final AppModule a;

    @Override
    public Set<Class<?>> a() {
        return Collections.emptySet();
    }

    c_2 d() {
        return new c_2();
    }

    /**
     * The AppModule is created once here, and every configuration call below is forwarded to it.
     * The message is logged only when the "Glide" tag allows debug level (3).
     */
    b_2() {
        this.a = new AppModule();
        if (Log.isLoggable("Glide", 3)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: vault.goldclock.MyAppGlideModule");
        }

    }

    @Override
    public void a(Context context, f_2 builder) {
        this.a.a(context, builder);
    }

    @Override
    public void a(Context context, e_2 glide, j registry) {
        this.a.a(context, glide, registry);
    }

    @Override
    com.b.a.d.l.a_2 b() {
        return this.d();
    }

    @Override
    public boolean c() {
        return this.a.c();
    }
}
