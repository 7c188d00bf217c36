package app.detector;

import I3.k_2;
import I3.q;

import O3.b_2;
import O3.g_2;
import O3.i_2;

/**
 * <p>在图像中找出码区域的四个角落点，并据此采样出模块矩阵。</p>
 */
public final class Detector {
    
    public final P3.b_2 finder;
    
    public final b_2 image;

    public Detector(b_2 image) throws k_2 {
		this.image = image;
		finder = new P3.b_2(image);
	}

    /**
     * Moves each coordinate one pixel away from the given center. A coordinate exactly equal to
     * the center gets +1, so a point at the center moves +1 on both axes.
     */
    public static q nudgeOutward(q p, float centerX, float centerY) {
		float x = p.c();
		float y = p.d();
		return new q(x < centerX ? x - 1.0F : x + 1.0F, y < centerY ? y - 1.0F : y + 1.0F);
	}

	/**
	 * Grid coordinates run from 0.5 to dimension - 0.5 (10 gives 0.5 to 9.5), so each sample falls
	 * in the middle of a cell. The grid corners are paired in the order topLeft, topRight,
	 * bottomRight, bottomLeft, which differs from the parameter order.
	 */
	public static b_2 sampleGrid(
		b_2 image,
		q topLeft,
		q bottomLeft,
		q bottomRight,
		q topRight,
		int dimensionX,
		int dimensionY) throws k_2 {

		i_2 transform = i_2.b();

		float dimX = (float) dimensionX;
		float dimY = (float) dimensionY;
		
		//从左上到右上的遍历
		float p0x = 0.5F, p0y = 0.5F, p0ux = topLeft.c(), p0uy = topLeft.d();
		float p1x = dimX - 0.5F, p1y = 0.5F, p1ux = topRight.c(), p1uy = topRight.d();
		float p2x = dimX - 0.5F, p2y = dimY - 0.5F, p2ux = bottomRight.c(), p2uy = bottomRight.d();
		float p3x = 0.5F, p3y = dimY - 0.5F, p3ux = bottomLeft.c(), p3uy = bottomLeft.d();
		return transform.c(image, dimensionX, dimensionY, p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y, p0ux, p0uy, p1ux, p1uy, p2ux, p2uy, p3ux, p3uy);    
	}

    /**
     * Steps from a toward b by one (count + 1)th of the distance and does not reach b. For a =
     * (0,0), b = (10,0) and count 4 the result is (2,0).
     */
    public static q interpolate(q a, q b, int count) {
        float ax = a.c(), ay = a.d();
		float bx = b.c(), by = b.d();
		float total = count + 1;
		float fx = (bx - ax) / total;
		float fy = (by - ay) / total;

		return new q(ax + fx, ay + fy);
    }
    
    /**
     * Predicts a new point for index 3 from two edge directions and leaves the array unchanged.
     * Returns null only when both predictions fall outside the image.
     */
    public final q refineCorner(q[] orderedCorners) {
		q topLeft = orderedCorners[0];
		q bottomLeft = orderedCorners[1];
		q bottomRight = orderedCorners[2];
		q topRight = orderedCorners[3];

		int topHorizontal = countTransitions(topLeft, topRight);
		int leftVertical = countTransitions(bottomLeft, topRight);
		// + binds tighter than <<, so this is (1 + leftVertical) * 4; 3 transitions give 16.
		q leftTarget = interpolate(topLeft, bottomLeft, 1 + leftVertical << 2);
		q rightTarget = interpolate(bottomRight, bottomLeft, 1 + topHorizontal << 2);

		int topCount = countTransitions(leftTarget, topRight);
		int rightCount = countTransitions(rightTarget, topRight);

		float cx = bottomRight.c() - bottomLeft.c();
		float cy = bottomRight.d() - bottomLeft.d();
		// Shifts topRight by the bottom edge vector divided by topCount + 1. The + 1 keeps the
		// divisor at least 1 when no transitions are found.
		q center = new q(topRight.c() + cx / (topCount + 1), topRight.d() + cy / (topCount + 1));
		
		float ix = topLeft.c() - bottomLeft.c();
		float iy = topLeft.d() - bottomLeft.d();
		q fResult = new q(topRight.c() + ix / (rightCount + 1), topRight.d() + iy / (rightCount + 1));

		if (!isInImage(center)) {
			if (!isInImage(fResult)) {
				return null;
			}
			return fResult;
		}

		if (!isInImage(fResult)) {
			return center;
		}
		// Reached only when both candidates are inside the image. On a tie, fResult wins.
		int centerTransitions = countTransitions(leftTarget, center) + countTransitions(rightTarget, center);
		int alternativeTransitions = countTransitions(leftTarget, fResult) + countTransitions(rightTarget, fResult);

		if (centerTransitions > alternativeTransitions) {
			return center;
		}
		return fResult;
	}
	
    /**
     * The order matters. Orientation is chosen on the rotated corners, and the refined point
     * replaces index 3 before expandCorners reads it.
     */
    public g_2 detect() throws k_2 {
        q[] orderedCorners = finder.c();

        //按角落点之间的黑白跳变次数调整顺序
        orderedCorners = rotateCorners(orderedCorners);
        //确定方向
        orderedCorners = chooseOrientation(orderedCorners);

        q fourthCorner = refineCorner(orderedCorners);
        if (fourthCorner == null) {
            // Thrown when refineCorner finds no candidate inside the image.
            throw k_2.a();
        }    
        orderedCorners[3] = fourthCorner;
        orderedCorners = expandCorners(orderedCorners);
        
        q topLeft = orderedCorners[0];
        q bottomLeft = orderedCorners[1];
        q bottomRight = orderedCorners[2];
        q topRight = orderedCorners[3];

		int topCountA = countTransitions(topLeft, topRight);
		int topCount = topCountA + 1;
		int bottomCountA = countTransitions(bottomRight, topRight);
		int bottomCount = bottomCountA + 1;

		// Counts are forced to even: 7 transitions give 8, and 8 give 9, then 10.
		if ((topCount & 1) == 1) {
			topCount++;
		}

		if ((bottomCount & 1) == 1) {
			bottomCount++;
		}

		// When the two counts are within a 7:4 ratio either way, both take the larger. 10 and 14
		// become 14 by 14, but 10 and 18 stay apart because 72 is not below 70.
		if (topCount * 4 < bottomCount * 7 && bottomCount * 4 < topCount * 7) {
			topCount = Math.max(topCount, bottomCount);
			bottomCount = topCount;
		}
		
		b_2 result = sampleGrid(image, topLeft, bottomLeft, bottomRight, topRight, topCount, bottomCount);
        return new g_2(result, new q[]{
            topLeft,
            bottomLeft,
            bottomRight,
            topRight
        });
        
    }

    /**
     * 根据角落点之间的黑白变化次数来进行排序
     */
    public final q[] rotateCorners(q[] patternPoints) {
		// Index 3 is read before index 2, so the four counts below go round the sides in sequence.
		q topLeft = patternPoints[0];
		q bottomLeft = patternPoints[1];
		q bottomRight = patternPoints[3];
		q topRight = patternPoints[2];

		int topColor = countTransitions(topLeft, bottomLeft);
		int leftColor = countTransitions(bottomLeft, bottomRight);
		int rightColor = countTransitions(bottomRight, topRight);
		int bottomColor = countTransitions(topRight, topLeft);

		q[] cornerPoints = new q[]{topRight, topLeft, bottomLeft, bottomRight};

		// Keeps the side with the fewest transitions, and strict comparisons let an earlier side
		// win ties. In every branch that side's two corners land at indices 1 and 2.
		int minForColor = topColor;

		if (topColor > leftColor) {
			cornerPoints[0] = topLeft;
			cornerPoints[1] = bottomLeft;
			cornerPoints[2] = bottomRight;
			cornerPoints[3] = topRight;
			minForColor = leftColor;
		}

		if (minForColor > rightColor) {
			cornerPoints[0] = bottomLeft;
			cornerPoints[1] = bottomRight;
			cornerPoints[2] = topRight;
			cornerPoints[3] = topLeft;
			minForColor = rightColor;
		}

		if (minForColor > bottomColor) {
			cornerPoints[0] = bottomRight;
			cornerPoints[1] = topRight;
			cornerPoints[2] = topLeft;
			cornerPoints[3] = bottomLeft;
		}
		return cornerPoints;
    }

    
	/**
	 * Mutates and returns the same array. It either keeps the order or rotates it so that index 1
	 * moves to 0.
	 */
	public final q[] chooseOrientation(q[] orderedCorners) {
		q topLeft = orderedCorners[0];
		q bottomLeft = orderedCorners[1];
		q bottomRight = orderedCorners[2];
		q topRight = orderedCorners[3];
		// Equals (transitions + 1) * 4 because the shift applies after the addition. The two
		// probes step inward from opposite ends of the side at indices 1 and 2.
		int countTopColor = countTransitions(topLeft, topRight) + 1 << 2;
		q countLeftColor = interpolate(bottomLeft, bottomRight, countTopColor);
		q rightPoint = interpolate(bottomRight, bottomLeft, countTopColor);

		if (countTransitions(countLeftColor, topLeft) < countTransitions(rightPoint, topRight)) {
			orderedCorners[0] = topLeft;
			orderedCorners[1] = bottomLeft;
			orderedCorners[2] = bottomRight;
			orderedCorners[3] = topRight;
			return orderedCorners;
		} else {
			orderedCorners[0] = bottomLeft;
			orderedCorners[1] = bottomRight;
			orderedCorners[2] = topRight;
			orderedCorners[3] = topLeft;
			return orderedCorners;
		}
	}

	/**
	 * x may be 0 but y must be strictly positive. Each must stay below the image bound it is
	 * compared with.
	 */
	public final boolean isInImage(q point) {
		return point.c() >= 0.0F && point.c() < (float) this.image.n() && point.d() > 0.0F && point.d() < (float) this.image.k();
	}

	public final q[] expandCorners(q[] orderedCorners) {
		q topLeft = orderedCorners[0];
		q bottomLeft = orderedCorners[1];
		q bottomRight = orderedCorners[2];
		q topRight = orderedCorners[3];

		int topTransitionsA = countTransitions(topLeft, topRight);
		int leftTransitionsA = countTransitions(bottomRight, topRight);
        
		q resultPoint1 = interpolate(topLeft, bottomLeft, leftTransitionsA + 1 << 2);
		q resultPoint2 = interpolate(bottomRight, bottomLeft, topTransitionsA + 1 << 2);
		
		int countLeftTransitionsA = countTransitions(resultPoint1, topRight);
		int countLeftTransitions = countLeftTransitionsA + 1;
		
		int countTopTransitionsA = countTransitions(resultPoint2, topRight);
		int countTopTransitions = countTopTransitionsA + 1;

		// An odd count gets one more added: A = 2 gives 3, which becomes 4.
		if ((countLeftTransitions & 1) == 1) {
			countLeftTransitions = countLeftTransitionsA + 2;
		}

		if ((countTopTransitions & 1) == 1) {
			countTopTransitions = countTopTransitionsA + 2;
		}

		q[] result = new q[4];
		
		// 4个角落点中心表示一下
		float allX = topLeft.c() + bottomLeft.c() + bottomRight.c() + topRight.c();
		float allY = topLeft.d() + bottomLeft.d() + bottomRight.d() + topRight.d();

		// The center and all transition counts above use the corners before they are nudged.
		allX /= 4.0F;
		allY /= 4.0F;

        //每个角落点向远离中心点的方向移动一个像素
        topLeft = nudgeOutward(topLeft, allX, allY);
        bottomLeft = nudgeOutward(bottomLeft, allX, allY);
        bottomRight = nudgeOutward(bottomRight, allX, allY);
        topRight = nudgeOutward(topRight, allX, allY);
		
		// Each corner steps along both adjacent edges. A count of 4 shifted by 2 gives 16, a step
		// of 1/17 of the edge.
		result[0] = interpolate(interpolate(topLeft, bottomLeft, countTopTransitions << 2), topRight, countLeftTransitions << 2);
		result[1] = interpolate(interpolate(bottomLeft, topLeft, countTopTransitions << 2), bottomRight, countLeftTransitions << 2);
		result[2] = interpolate(interpolate(bottomRight, topRight, countTopTransitions << 2), bottomLeft, countLeftTransitions << 2);
		result[3] = interpolate(interpolate(topRight, bottomRight, countTopTransitions << 2), topLeft, countLeftTransitions << 2);
		
		return result;
	}

	/**
	 * 判断两个点之间的黑白点之间的中断情况
	 */
	public final int countTransitions(q from, q to) {
		// The int cast truncates toward zero, so 3.9 samples pixel 3.
		int fromX = (int) from.c();
		int fromY = (int) from.d();
		int toX = (int) to.c();
		int toY = (int) to.d();

		// Steps along the longer axis so that no pixel on the line is skipped. After the swap that
		// axis is x, and the image lookups swap the pair back.
		int steep = Math.abs(toY - fromY) > Math.abs(toX - fromX) ? 1 : 0;

		if (steep != 0) {
			int temp = fromX;
			fromX = fromY;
			fromY = temp;
			temp = toX;
			toX = toY;
			toY = temp;
		}

		int deltaX = Math.abs(toX - fromX);
		int deltaY = Math.abs(toY - fromY);

		int span = -deltaX / 2;
		
		int stepX = fromX < toX ? 1 : -1;
		int stepY = fromY < toY ? 1 : -1;

		int transitions = 0;

		// The start pixel only sets the reference color. Equal truncated endpoints skip the loop
		// and give 0, and the end pixel itself is never sampled.
		boolean fromColor = image.f(steep != 0 ? fromY : fromX, steep != 0 ? fromX : fromY);
		
		for (int x = fromX, y = fromY; x != toX; x += stepX) {
			boolean color = image.f(steep != 0 ? y : x, steep != 0 ? x : y);

			if (color != fromColor) {
				transitions++;
				fromColor = color;
			}

			span += deltaY;

			if (span > 0) {
				// Ends the walk once y has reached toY instead of stepping past it.
				if (y == toY) {
					break;
				}

				y += stepY;
				span -= deltaX;
			}
		}
		return transitions;
	}
}
