/*
 * Aligns a rectangle to an anchor rectangle without changing its size: the low 16 bits of the
 * gravity pick a horizontal placement and the high 16 bits a vertical one, each matched against
 * single flag values. A half that matches no case, including two flags combined, leaves that axis
 * unchanged. An optional offset is added last.
 */
package app.keymap;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 *
 * 矩形布局规则
 */
public abstract class RectGravity {

    /**
     * 按 gravity 把 rect 对齐到 anchor 上，rect 的宽高保持不变。
     * <p>
     * gravity 的低 16 位决定水平方向的对齐方式，高 16 位决定垂直方向的对齐方式。
     *
     * @param rect          被移动的矩形
     * @param anchor        作为参照的矩形
     * @param gravity       对齐规则
     * @param inoutOffsets  对齐后再附加的偏移量，可以为 null
     */
    public static void applyGravity(RectF rect, RectF anchor, int gravity, PointF inoutOffsets) {
        // Size is captured first because each case sets one edge and then recomputes the other
        // from it.
        float layoutW = rect.width();
        float layoutH = rect.height();
        // Flags 2 and 8 align inside the anchor's left or right edge, 1 and 16 place the rect just
        // outside them, 128 and 256 end or start at its center, 32 and 64 center on an edge, 4
        // centers within it.
        switch (gravity & 0x0000FFFF) {
            case 2:
                rect.left = anchor.left;
                rect.right = rect.left + layoutW;
                break;
            case 1:
                rect.right = anchor.left;
                rect.left = rect.right - layoutW;
                break;
            case 8:
                rect.right = anchor.right;
                rect.left = rect.right - layoutW;
                break;
            case 16:
                rect.left = anchor.right;
                rect.right = rect.left + layoutW;
                break;
            case 128:
                rect.right = anchor.centerX();
                rect.left = rect.right - layoutW;
                break;
            case 256:
                rect.left = anchor.centerX();
                rect.right = rect.left + layoutW;
                break;
            case 32:
                rect.left = anchor.left - layoutW / 2;
                rect.right = rect.left + layoutW;
                break;
            case 64:
                rect.left = anchor.right - layoutW / 2;
                rect.right = rect.left + layoutW;
                break;
            case 4:
                // With an anchor from 0 to 100 and width 20, left becomes 40.
                rect.left = anchor.left + (anchor.width() - layoutW) / 2;
                rect.right = rect.left + layoutW;

                break;
        }
        // Vertical flags mirror the horizontal ones in the upper bits, e.g. 131072 aligns tops and
        // 262144 centers vertically.
        switch (gravity & 0xFFFF0000) {
            case 131072:
                rect.top = anchor.top;
                rect.bottom = rect.top + layoutH;
                break;
            case 65536:
                rect.bottom = anchor.top;
                rect.top = rect.bottom - layoutH;
                break;
            case 524288:
                rect.bottom = anchor.bottom;
                rect.top = rect.bottom - layoutH;
                break;
            case 1048576:
                rect.top = anchor.bottom;
                rect.bottom = rect.top + layoutH;
                break;
            case 16777216:
                rect.top = anchor.centerY();
                rect.bottom = rect.top + layoutH;
                break;
            case 8388608:
                rect.bottom = anchor.centerY();
                rect.top = rect.bottom - layoutH;
                break;
            case 2097152:
                rect.top = anchor.top - layoutH / 2;
                rect.bottom = rect.top + layoutH;
                break;
            case 4194304:
                rect.top = anchor.bottom - layoutH / 2;
                rect.bottom = rect.top + layoutH;
                break;
            case 262144:
                rect.top = anchor.top + (anchor.height() - layoutH) / 2;
                rect.bottom = rect.top + layoutH;
                break;
        }
        // The offset is only read and applies after both alignments.
        if (inoutOffsets != null) {
            rect.offset(inoutOffsets.x, inoutOffsets.y);
        }
    }
}
