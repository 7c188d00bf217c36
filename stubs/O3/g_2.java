// Stand-in: obfuscated name of ZXing's DetectorResult (com.google.zxing:core); hands on to it.
package O3;

import I3.q;

import com.google.zxing.common.DetectorResult;

public class g_2 extends DetectorResult {

    public g_2(b_2 bits, q[] points) {
        super(bits.bits, points);
    }
}
