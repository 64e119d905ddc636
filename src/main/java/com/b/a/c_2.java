package com.b.a;

import com.b.a.d.h;

final class c_2 implements com.b.a.d.l.a_2 {
    c_2() {
    }

    /**
     * Every request manager this factory builds is an AppRequestManager.
     */
    @Override
    public l a(e_2 glide, h lifecycle, com.b.a.d.m treeNode) {
        return new vault.goldclock.AppRequestManager(glide, lifecycle, treeNode);
    }
}
