package com.b.a;

import android.content.Context;

import com.b.a.c.b.b.g;
import com.b.a.c.b.b.h;
import com.b.a.c.b.i;

import java.util.Map;

public final class f_2 {
    private final Map<Class<?>, m<?, ?>> a = new android.support.v4.h.a_2<>();
    private i b;
    private com.b.a.c.b.a.e_2 c;
    private com.b.a.c.b.a.b_2 d;
    private h e;
    private com.b.a.c.b.b.i i;
    private com.b.a.d.d_2 j;
    private int k = 4;
    private com.b.a.g.d_2 l = new com.b.a.g.d_2();
    private com.b.a.d.l.a_2 m;
    private com.b.a.c.b.c.a_2 f;
    private com.b.a.c.b.c.a_2 g;
    private com.b.a.c.b.b.a_2.a_3 h;

    public f_2() {
    }

    /**
     * Each part is filled with a default only when still unset, so values given before this call
     * take precedence. The order matters: c, d and e read their sizes from i, so i comes first. b
     * needs e, h, g and f, so it is built last.
     */
    public e_2 a(Context context) {
        if (this.f == null) {
            this.f = com.b.a.c.b.c.a_2.b();
        }

        if (this.g == null) {
            this.g = com.b.a.c.b.c.a_2.a();
        }

        if (this.i == null) {
            this.i = (new com.b.a.c.b.b.i.a_2(context)).a();
        }

        if (this.j == null) {
            this.j = new com.b.a.d.f_2();
        }

        if (this.c == null) {
            int size = this.i.b();
            // A size of zero selects the f_2 variant instead of a sized k.
            if (size > 0) {
                this.c = new com.b.a.c.b.a.k(size);
            } else {
                this.c = new com.b.a.c.b.a.f_2();
            }
        }

        if (this.d == null) {
            this.d = new com.b.a.c.b.a.j(this.i.c());
        }

        if (this.e == null) {
            this.e = new g(this.i.a());
        }

        if (this.h == null) {
            this.h = new com.b.a.c.b.b.f_2(context);
        }

        if (this.b == null) {
            this.b = new i(this.e, this.h, this.g, this.f, com.b.a.c.b.c.a_2.c());
        }

        com.b.a.d.l requestManagerFactory = new com.b.a.d.l(this.m);
        return new e_2(context, this.b, this.e, this.c, this.d, requestManagerFactory, this.j, this.k, this.l.i(), this.a);
    }

    f_2 a(com.b.a.d.l.a_2 factory) {
        this.m = factory;
        return this;
    }
}
