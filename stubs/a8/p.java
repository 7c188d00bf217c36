package a8;

import kotlin.Pair;

/** Stand-in for an obfuscated name of kotlin's Pair: e() is its first value, f() its second. */
public final class p<A, B> {
    private final Pair<A, B> pair;

    public p(A first, B second) {
        pair = new Pair<>(first, second);
    }

    public A e() {
        return pair.getFirst();
    }

    public B f() {
        return pair.getSecond();
    }
}
