// Stand-in: obfuscated name of ZXing's GridSampler (com.google.zxing:core); hands on to it.
package O3;

import I3.k_2;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.GridSampler;

public final class i_2 {

    private final GridSampler sampler;

    private i_2(GridSampler sampler) {
        this.sampler = sampler;
    }

    public static i_2 b() {
        return new i_2(GridSampler.getInstance());
    }

    /** Grid points p[0..7], then the image points p[8..15] they map to. */
    public b_2 c(b_2 image, int dimensionX, int dimensionY, float... p) throws k_2 {
        try {
            return new b_2(sampler.sampleGrid(image.bits, dimensionX, dimensionY,
                p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7],
                p[8], p[9], p[10], p[11], p[12], p[13], p[14], p[15]));
        } catch (NotFoundException e) {
            throw new k_2(e);
        }
    }
}
