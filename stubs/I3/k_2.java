// Stand-in: obfuscated name of ZXing's NotFoundException (com.google.zxing:core), which keeps its
// constructor private; this checked exception carries ZXing's instance as its cause.
package I3;

import com.google.zxing.NotFoundException;

public final class k_2 extends Exception {

    public k_2(NotFoundException cause) {
        super(cause);
    }

    public static k_2 a() {
        return new k_2(NotFoundException.getNotFoundInstance());
    }
}
