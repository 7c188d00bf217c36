/*
 * Locates a code's four corners in a binary image and samples its module grid. detect drives the
 * flow: the white-rectangle finder gives rough corners, rotateCorners and chooseOrientation
 * reorder them by counting black-white transitions along lines, refineCorner re-estimates the
 * corner at index 3, expandCorners adjusts all four, and sampleGrid maps a module grid onto them.
 * Every helper reads the shared image through countTransitions and expects corners ordered
 * top-left, bottom-left, bottom-right, top-right at indices 0 to 3.
 */
package app.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.WhiteRectangleDetector;

/**
 * <p>在图像中找出码区域的四个角落点，并据此采样出模块矩阵。</p>
 */
public final class Detector {
    
    public final WhiteRectangleDetector finder;
    
    public final BitMatrix image;

    /**
     * A NotFoundException thrown while building the finder propagates, so no Detector exists for
     * such an image.
     */
    public Detector(BitMatrix image) throws NotFoundException {
		this.image = image;
		finder = new WhiteRectangleDetector(image);
	}

    /**
     * Moves a point one pixel on each axis away from the center; a coordinate equal to the center
     * moves in the positive direction, e.g. x 10 with centerX 10 becomes 11.
     */
    public static ResultPoint nudgeOutward(ResultPoint p, float centerX, float centerY) {
		float x = p.getX();
		float y = p.getY();
		return new ResultPoint(x < centerX ? x - 1.0F : x + 1.0F, y < centerY ? y - 1.0F : y + 1.0F);
	}

	/**
	 * Maps the center of each module of a dimensionX by dimensionY grid onto the quadrilateral of
	 * the four corners and samples the image there; failures surface as NotFoundException.
	 */
	public static BitMatrix sampleGrid(
		BitMatrix image,
		ResultPoint topLeft,
		ResultPoint bottomLeft,
		ResultPoint bottomRight,
		ResultPoint topRight,
		int dimensionX,
		int dimensionY) throws NotFoundException {

		GridSampler transform = GridSampler.getInstance();

		//从左上到右上的遍历
		float p0x = 0.5F, p0y = 0.5F, p0ux = topLeft.getX(), p0uy = topLeft.getY();
		// Module centers sit at half-module offsets, so grid point (dimensionX - 0.5, 0.5) pairs
		// with topRight, continuing clockwise to bottomLeft.
		float p1x = dimensionX - 0.5F, p1y = 0.5F, p1ux = topRight.getX(), p1uy = topRight.getY();
		float p2x = dimensionX - 0.5F, p2y = dimensionY - 0.5F, p2ux = bottomRight.getX(), p2uy = bottomRight.getY();
		float p3x = 0.5F, p3y = dimensionY - 0.5F, p3ux = bottomLeft.getX(), p3uy = bottomLeft.getY();
		return transform.sampleGrid(image, dimensionX, dimensionY, p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y, p0ux, p0uy, p1ux, p1uy, p2ux, p2uy, p3ux, p3uy);    
	}

    /**
     * Returns only the first point one step of (b - a) / (count + 1) from a; e.g. a at x 0, b at x
     * 20, count 4 gives x 4.
     */
    public static ResultPoint interpolate(ResultPoint a, ResultPoint b, int count) {
        float ax = a.getX(), ay = a.getY();
		float bx = b.getX(), by = b.getY();
		float total = count + 1;
		float fx = (bx - ax) / total;
		float fy = (by - ay) / total;

		return new ResultPoint(ax + fx, ay + fy);
    }
    
    /**
     * Builds two estimates for the corner at index 3 by stepping from its current position along
     * the bottom-edge direction and along the left-edge direction; returns null only when both lie
     * outside the image, which detect turns into NotFoundException.
     */
    public final ResultPoint refineCorner(ResultPoint[] orderedCorners) {
		ResultPoint topLeft = orderedCorners[0];
		ResultPoint bottomLeft = orderedCorners[1];
		ResultPoint bottomRight = orderedCorners[2];
		ResultPoint topRight = orderedCorners[3];

		int topHorizontal = countTransitions(topLeft, topRight);
		int leftVertical = countTransitions(bottomLeft, topRight);
		// Shift binds weaker than addition, so this is (1 + count) * 4; with 3 transitions the
		// target lies 1/17 of the way from topLeft toward bottomLeft.
		ResultPoint leftTarget = interpolate(topLeft, bottomLeft, 1 + leftVertical << 2);
		ResultPoint rightTarget = interpolate(bottomRight, bottomLeft, 1 + topHorizontal << 2);

		int topCount = countTransitions(leftTarget, topRight);
		int rightCount = countTransitions(rightTarget, topRight);

		// Bottom-edge vector; dividing by topCount + 1 shortens the step the more transitions the
		// path from leftTarget crosses.
		float cx = bottomRight.getX() - bottomLeft.getX();
		float cy = bottomRight.getY() - bottomLeft.getY();
		ResultPoint candidate = new ResultPoint(topRight.getX() + cx / (topCount + 1), topRight.getY() + cy / (topCount + 1));
		
		float ix = topLeft.getX() - bottomLeft.getX();
		float iy = topLeft.getY() - bottomLeft.getY();
		// Second estimate steps along the vector from bottomLeft to topLeft, scaled by the count
		// from rightTarget.
		ResultPoint alternative = new ResultPoint(topRight.getX() + ix / (rightCount + 1), topRight.getY() + iy / (rightCount + 1));

		if (!isInImage(candidate)) {
			if (!isInImage(alternative)) {
				return null;
			}
			return alternative;
		}

		if (!isInImage(alternative)) {
			return candidate;
		}
		// Reached only when both candidates are inside the image. On a tie, the alternative wins.
		int candidateTransitions = countTransitions(leftTarget, candidate) + countTransitions(rightTarget, candidate);
		int alternativeTransitions = countTransitions(leftTarget, alternative) + countTransitions(rightTarget, alternative);

		if (candidateTransitions > alternativeTransitions) {
			return candidate;
		}
		return alternative;
	}
	
    public DetectorResult detect() throws NotFoundException {
        ResultPoint[] orderedCorners = finder.detect();

        //按角落点之间的黑白跳变次数调整顺序
        orderedCorners = rotateCorners(orderedCorners);
        //确定方向
        orderedCorners = chooseOrientation(orderedCorners);

        ResultPoint fourthCorner = refineCorner(orderedCorners);
        if (fourthCorner == null) {
            throw NotFoundException.getNotFoundInstance();
        }    
        orderedCorners[3] = fourthCorner;
        orderedCorners = expandCorners(orderedCorners);
        
        ResultPoint topLeft = orderedCorners[0];
        ResultPoint bottomLeft = orderedCorners[1];
        ResultPoint bottomRight = orderedCorners[2];
        ResultPoint topRight = orderedCorners[3];

		// One more than the transitions along the top and right edges gives module counts, then
		// odd counts are raised to even.
		int topCount = countTransitions(topLeft, topRight) + 1;
		int bottomCount = countTransitions(bottomRight, topRight) + 1;

		if ((topCount & 1) == 1) {
			topCount++;
		}

		if ((bottomCount & 1) == 1) {
			bottomCount++;
		}

		// Counts within a ratio of 7 to 4 become a square grid of the larger one: 12 and 14 give
		// 14 by 14, while 8 and 16 stay rectangular because 64 is not below 56.
		if (topCount * 4 < bottomCount * 7 && bottomCount * 4 < topCount * 7) {
			topCount = Math.max(topCount, bottomCount);
			bottomCount = topCount;
		}
		
		BitMatrix result = sampleGrid(image, topLeft, bottomLeft, bottomRight, topRight, topCount, bottomCount);
        return new DetectorResult(result, new ResultPoint[]{
            topLeft,
            bottomLeft,
            bottomRight,
            topRight
        });
        
    }

    /**
     * 根据角落点之间的黑白变化次数来进行排序
     */
    public final ResultPoint[] rotateCorners(ResultPoint[] patternPoints) {
		// Reads the finder's points at indices 0, 1, 3, 2 so the names follow one cyclic walk
		// around the rectangle.
		ResultPoint topLeft = patternPoints[0];
		ResultPoint bottomLeft = patternPoints[1];
		ResultPoint bottomRight = patternPoints[3];
		ResultPoint topRight = patternPoints[2];

		int topTransitions = countTransitions(topLeft, bottomLeft);
		int leftTransitions = countTransitions(bottomLeft, bottomRight);
		int rightTransitions = countTransitions(bottomRight, topRight);
		int bottomTransitions = countTransitions(topRight, topLeft);

		// Each arrangement puts the side with the fewest transitions at indices 1 and 2 and keeps
		// the cyclic order; this default covers the topLeft-bottomLeft side.
		ResultPoint[] cornerPoints = new ResultPoint[]{topRight, topLeft, bottomLeft, bottomRight};

		int fewestTransitions = topTransitions;

		// Comparisons are strict, so on a tie the earlier side in the order top, left, right,
		// bottom wins.
		if (topTransitions > leftTransitions) {
			cornerPoints[0] = topLeft;
			cornerPoints[1] = bottomLeft;
			cornerPoints[2] = bottomRight;
			cornerPoints[3] = topRight;
			fewestTransitions = leftTransitions;
		}

		if (fewestTransitions > rightTransitions) {
			cornerPoints[0] = bottomLeft;
			cornerPoints[1] = bottomRight;
			cornerPoints[2] = topRight;
			cornerPoints[3] = topLeft;
			fewestTransitions = rightTransitions;
		}

		if (fewestTransitions > bottomTransitions) {
			cornerPoints[0] = bottomRight;
			cornerPoints[1] = topRight;
			cornerPoints[2] = topLeft;
			cornerPoints[3] = bottomLeft;
		}
		return cornerPoints;
    }

    
	/**
	 * Rewrites the given array in place and returns it, either unchanged or rotated so the former
	 * index 1 becomes index 0.
	 */
	public final ResultPoint[] chooseOrientation(ResultPoint[] orderedCorners) {
		ResultPoint topLeft = orderedCorners[0];
		ResultPoint bottomLeft = orderedCorners[1];
		ResultPoint bottomRight = orderedCorners[2];
		ResultPoint topRight = orderedCorners[3];
		// Equals (transitions + 1) * 4, so both probe points sit just inside the ends of the
		// bottom edge.
		int divisions = countTransitions(topLeft, topRight) + 1 << 2;
		ResultPoint leftPoint = interpolate(bottomLeft, bottomRight, divisions);
		ResultPoint rightPoint = interpolate(bottomRight, bottomLeft, divisions);

		// Fewer transitions on the left probe keep the order; a tie selects the rotated order.
		if (countTransitions(leftPoint, topLeft) < countTransitions(rightPoint, topRight)) {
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
	 * Accepts x from 0 and y strictly above 0, each below the image width or height.
	 */
	public final boolean isInImage(ResultPoint point) {
		return point.getX() >= 0.0F && point.getX() < this.image.getWidth() && point.getY() > 0.0F && point.getY() < this.image.getHeight();
	}

	/**
	 * Returns a new array: counts are rounded to even module numbers, corners are pushed one pixel
	 * away from their centroid, then each is pulled a small fraction toward two neighbors.
	 */
	public final ResultPoint[] expandCorners(ResultPoint[] orderedCorners) {
		ResultPoint topLeft = orderedCorners[0];
		ResultPoint bottomLeft = orderedCorners[1];
		ResultPoint bottomRight = orderedCorners[2];
		ResultPoint topRight = orderedCorners[3];

		int topTransitionsA = countTransitions(topLeft, topRight);
		int leftTransitionsA = countTransitions(bottomRight, topRight);
        
		ResultPoint leftTarget = interpolate(topLeft, bottomLeft, leftTransitionsA + 1 << 2);
		ResultPoint rightTarget = interpolate(bottomRight, bottomLeft, topTransitionsA + 1 << 2);
		
		int countLeftTransitionsA = countTransitions(leftTarget, topRight);
		// One more than the transitions, raised by one if odd, so 4 transitions give 6 and 5 give
		// 6.
		int countLeftTransitions = countLeftTransitionsA + 1;
		
		int countTopTransitionsA = countTransitions(rightTarget, topRight);
		int countTopTransitions = countTopTransitionsA + 1;

		if ((countLeftTransitions & 1) == 1) {
			countLeftTransitions = countLeftTransitionsA + 2;
		}

		if ((countTopTransitions & 1) == 1) {
			countTopTransitions = countTopTransitionsA + 2;
		}

		ResultPoint[] result = new ResultPoint[4];
		
		// 4个角落点中心表示一下
		float allX = topLeft.getX() + bottomLeft.getX() + bottomRight.getX() + topRight.getX();
		float allY = topLeft.getY() + bottomLeft.getY() + bottomRight.getY() + topRight.getY();

		allX /= 4.0F;
		allY /= 4.0F;

        //每个角落点向远离中心点的方向移动一个像素
        topLeft = nudgeOutward(topLeft, allX, allY);
        bottomLeft = nudgeOutward(bottomLeft, allX, allY);
        bottomRight = nudgeOutward(bottomRight, allX, allY);
        topRight = nudgeOutward(topRight, allX, allY);
		
		// Each corner first moves 1/(4n + 1) of the way toward one neighbor, e.g. 1/25 for n = 6,
		// then a similar step toward the other neighbor using the second count.
		result[0] = interpolate(interpolate(topLeft, bottomLeft, countTopTransitions << 2), topRight, countLeftTransitions << 2);
		result[1] = interpolate(interpolate(bottomLeft, topLeft, countTopTransitions << 2), bottomRight, countLeftTransitions << 2);
		result[2] = interpolate(interpolate(bottomRight, topRight, countTopTransitions << 2), bottomLeft, countLeftTransitions << 2);
		result[3] = interpolate(interpolate(topRight, bottomRight, countTopTransitions << 2), topLeft, countLeftTransitions << 2);
		
		return result;
	}

	/**
	 * 判断两个点之间的黑白点之间的中断情况
	 */
	public final int countTransitions(ResultPoint from, ResultPoint to) {
		// Walks the pixels between the truncated endpoints with Bresenham stepping and counts
		// color changes; the end pixel itself is never read.
		int fromX = (int) from.getX();
		int fromY = (int) from.getY();
		int toX = (int) to.getX();
		int toY = (int) to.getY();

		// Steep lines swap axes so x advances one pixel per step; image reads swap them back.
		boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);

		if (steep) {
			int temp = fromX;
			fromX = fromY;
			fromY = temp;
			temp = toX;
			toX = toY;
			toY = temp;
		}

		int deltaX = Math.abs(toX - fromX);
		int deltaY = Math.abs(toY - fromY);

		// The error term starts at minus half the major delta; y advances whenever it turns
		// positive, then drops by deltaX.
		int span = -deltaX / 2;
		
		int stepX = fromX < toX ? 1 : -1;
		int stepY = fromY < toY ? 1 : -1;

		int transitions = 0;

		// The start pixel is the baseline, so a single-color line or identical endpoints give 0.
		boolean fromColor = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
		
		for (int x = fromX, y = fromY; x != toX; x += stepX) {
			boolean color = image.get(steep ? y : x, steep ? x : y);

			if (color != fromColor) {
				transitions++;
				fromColor = color;
			}

			span += deltaY;

			if (span > 0) {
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
