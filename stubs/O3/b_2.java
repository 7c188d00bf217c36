// Stand-in: obfuscated name of ZXing's BitMatrix (com.google.zxing:core), a final class; wraps one.
package O3;

import com.google.zxing.common.BitMatrix;

public final class b_2 {

    public final BitMatrix bits;

    public b_2(BitMatrix bits) {
        this.bits = bits;
    }

    public boolean f(int x, int y) {
        return bits.get(x, y);
    }

    public int n() {
        return bits.getWidth();
    }

    public int k() {
        return bits.getHeight();
    }
}
