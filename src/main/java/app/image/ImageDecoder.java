/*
 * Implements o_2 by forwarding b, c, e and f to a delegate fixed at construction, and every kind
 * forwards these the same way. The two-argument constructor picks a C_2 tagged image/bmp for kind
 * 1 and image/png for any other kind. The int constructor sets kind 2 and picks an image/jpeg C_2
 * or an m2.a_2 from bit 0 of its flags. a returns this wrapper, d does not consult the delegate,
 * and release reaches the delegate only for kinds other than 0 and 1.
 */
package app.image;

import G1.w_2;

import d3.E_2;
import d3.G_2;
import d3.X_2;

import e2.C_2;
import e2.o_2;
import e2.p_2;
import e2.q_2;

import java.io.IOException;
import java.util.List;

public final class ImageDecoder implements o_2 {
    public final int kind;

    public final o_2 delegate;

    public ImageDecoder(int kind, byte flags) {
        this.kind = kind;
        // Kind values other than 1, including 0 and 2, take the png branch.
        switch (kind) {
            case 1:
                this.delegate = new C_2(16973, 2, "image/bmp");
                break;
            default:
                this.delegate = new C_2(35152, 2, "image/png");
                break;
        }
    }

    private void init() {
    }

    private void finish() {
    }

    public ImageDecoder(int flags) {
        this.kind = 2;
        // For example, flags 1 or 3 select the jpeg C_2, and flags 0 or 2 select m2.a_2.
        if ((flags & 1) != 0) {
            this.delegate = new C_2(65496, 2, "image/jpeg");
        } else {
            this.delegate = new m2.a_2();
        }
    }

    @Override
    public final o_2 a() {
        int i = this.kind;
        return this;
    }

    @Override
    public final void b(long position, long timeUs) {
        switch (this.kind) {
            case 0:
                delegate.b(position, timeUs);
                break;
            case 1:
                delegate.b(position, timeUs);
                break;
            default:
                delegate.b(position, timeUs);
                break;
        }
    }

    @Override
    public final void c(q_2 output) {
        switch (this.kind) {
            case 0:
                delegate.c(output);
                break;
            case 1:
                delegate.c(output);
                break;
            default:
                delegate.c(output);
                break;
        }
    }

    @Override
    public final List d() {
        // Every kind returns X_2.n; the delegate is not consulted.
        switch (this.kind) {
            default:
                {
                    E_2 cursor = G_2.k;
                    return X_2.n;
                }
        }
    }

    @Override
    public final int e(p_2 input, w_2 out) throws IOException {
        switch (this.kind) {
            case 0:
                return delegate.e(input, out);
            case 1:
                return delegate.e(input, out);
            default:
                return delegate.e(input, out);
        }
    }

    @Override
    public final boolean f(p_2 input) throws IOException {
        switch (this.kind) {
            case 0:
                return delegate.f(input);
            case 1:
                return delegate.f(input);
            default:
                return delegate.f(input);
        }
    }

    @Override
    public final void release() {
        // Kinds 0 and 1 return without calling delegate.release.
        switch (this.kind) {
            case 0:
                break;
            case 1:
                break;
            default:
                delegate.release();
                break;
        }
    }
}
