// Stand-in: obfuscated name of ZXing's ResultPoint (com.google.zxing:core); hands on to it.
package I3;

import com.google.zxing.ResultPoint;

public class q extends ResultPoint {

    public q(float x, float y) {
        super(x, y);
    }

    public final float c() {
        return getX();
    }

    public final float d() {
        return getY();
    }
}
