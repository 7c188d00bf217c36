// Stand-in: obfuscated name of ZXing's WhiteRectangleDetector (com.google.zxing:core); hands on to it.
package P3;

import I3.k_2;
import I3.q;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class b_2 {

    private final WhiteRectangleDetector detector;

    public b_2(O3.b_2 image) throws k_2 {
        try {
            detector = new WhiteRectangleDetector(image.bits);
        } catch (NotFoundException e) {
            throw new k_2(e);
        }
    }

    public q[] c() throws k_2 {
        try {
            ResultPoint[] points = detector.detect();
            q[] corners = new q[points.length];
            for (int i = 0; i < points.length; i++) {
                corners[i] = new q(points[i].getX(), points[i].getY());
            }
            return corners;
        } catch (NotFoundException e) {
            throw new k_2(e);
        }
    }
}
