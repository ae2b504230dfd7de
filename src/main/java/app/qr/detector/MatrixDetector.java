/*
 * Finds the four corner points of a dark shape in a binary image by starting from a small square
 * around a point and growing it outward. The constructor fixes that starting square and rejects
 * one that falls outside the image. locateCorners then pushes each side out until its border row
 * or column is all white, using hasBlackInRange, and walks short diagonals inward from each corner
 * of the final box with findBlackPointOnLine. The corners come back nudged one pixel and ordered
 * top-left, bottom-left, top-right, bottom-right.
 */
package app.qr.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;


public final class MatrixDetector {
    public final BitMatrix image;
    /**
     * width holds the image height and height holds the image width, so the bounds checks compare
     * y values against width and x values against height.
     */
    public final int width;
    public final int height;
    public final int left;
    public final int right;
    public final int top;
    public final int bottom;

    public MatrixDetector(BitMatrix image) throws NotFoundException {
        // Defaults to a 10-pixel square centred on the image; for a 100 by 80 image this gives
        // left 45, right 55, top 35 and bottom 45.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public MatrixDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        int width = image.getHeight();
        int height = image.getWidth();
        int halfSize = initSize / 2;
        this.left = x - halfSize;
        this.right = x + halfSize;
        this.top = y - halfSize;
        this.bottom = y + halfSize;
        this.width = width;
        this.height = height;
        // Any side on or beyond the edge fails at once with ZXing's shared NotFoundException, so
        // locateCorners can rely on a start box inside the image.
        if (top < 0 || left < 0 || bottom >= width || right >= height) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Scans start..end inclusive along one line and returns at the first black pixel. isVertical
     * only selects which argument of image.get gets the loop index; the other gets fixedCoord.
     */
    public final boolean hasBlackInRange(int start, int end, int fixedCoord, boolean isVertical) {
        BitMatrix img = image;
        if (isVertical) {
            for (int i = start; i <= end; i++) {
                if (img.get(i, fixedCoord)) {
                    return true;
                }
            }
        } else {
            for (int i = start; i <= end; i++) {
                if (img.get(fixedCoord, i)) {
                    return true;
                }
            }
        }
        // Also returns false when start is greater than end, since no pixel is checked.
        return false;
    }

    // Grows the rectangle until no border touches a black pixel, then searches for the four corner points.
    public final ResultPoint[] locateCorners() throws NotFoundException {
        int currentLeft = left;
        int currentRight = right;
        int currentTop = top;
        int currentBottom = bottom;
        boolean rightFound = false;
        boolean bottomFound = false;
        boolean leftFound = false;
        boolean topFound = false;
        boolean moved = true;
        boolean sizeExceeded = false;
        // Each pass tries all four sides in turn and repeats while any side moved because of
        // black, since widening one side can bring new black onto another side's border.
        while (moved) {
            moved = false;
            boolean rightHasBlack = true;
            // A side first steps over white lines until it meets black, which sets its Found flag.
            // It then keeps stepping while black remains and stops on the first white line after
            // that.
            while ((rightHasBlack || !rightFound) && currentRight < height) {
                rightHasBlack = hasBlackInRange(currentTop, currentBottom, currentRight, false);
                if (rightHasBlack) {
                    currentRight++;
                    rightFound = true;
                    moved = true;
                } else if (!rightFound) {
                    currentRight++;
                }
            }
            // Running out of image on any side ends the search, and the box is then rejected
            // below.
            if (currentRight >= height) {
                sizeExceeded = true;
                break;
            }
            boolean bottomHasBlack = true;
            while ((bottomHasBlack || !bottomFound) && currentBottom < width) {
                bottomHasBlack = hasBlackInRange(currentLeft, currentRight, currentBottom, true);
                if (bottomHasBlack) {
                    currentBottom++;
                    bottomFound = true;
                    moved = true;
                } else if (!bottomFound) {
                    currentBottom++;
                }
            }
            if (currentBottom >= width) {
                sizeExceeded = true;
                break;
            }
            boolean leftHasBlack = true;
            while ((leftHasBlack || !leftFound) && currentLeft >= 0) {
                leftHasBlack = hasBlackInRange(currentTop, currentBottom, currentLeft, false);
                if (leftHasBlack) {
                    currentLeft--;
                    leftFound = true;
                    moved = true;
                } else if (!leftFound) {
                    currentLeft--;
                }
            }
            if (currentLeft < 0) {
                sizeExceeded = true;
                break;
            }
            boolean topHasBlack = true;
            while ((topHasBlack || !topFound) && currentTop >= 0) {
                topHasBlack = hasBlackInRange(currentLeft, currentRight, currentTop, true);
                if (topHasBlack) {
                    currentTop--;
                    moved = true;
                    topFound = true;
                } else if (!topFound) {
                    currentTop--;
                }
            }
            if (currentTop < 0) {
                sizeExceeded = true;
                break;
            }
        }
        if (sizeExceeded) {
            throw NotFoundException.getNotFoundInstance();
        }
        // maxSize is the box width, and it bounds how far each diagonal search moves in from its
        // corner.
        int maxSize = currentRight - currentLeft;
        ResultPoint bottomLeft = null;
        // Each try i draws a diagonal that cuts off the corner at distance i, from the left side
        // to the bottom side, and the first black pixel hit is taken as the corner. The other
        // three corners repeat this with mirrored ends.
        for (int i = 1; bottomLeft == null && i < maxSize; i++) {
            bottomLeft = findBlackPointOnLine(currentLeft, currentBottom - i, currentLeft + i, currentBottom);
        }
        if (bottomLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topLeft = null;
        for (int i = 1; topLeft == null && i < maxSize; i++) {
            topLeft = findBlackPointOnLine(currentLeft, currentTop + i, currentLeft + i, currentTop);
        }
        if (topLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topRight = null;
        for (int i = 1; topRight == null && i < maxSize; i++) {
            topRight = findBlackPointOnLine(currentRight, currentTop + i, currentRight - i, currentTop);
        }
        if (topRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint bottomRight = null;
        for (int i = 1; bottomRight == null && i < maxSize; i++) {
            bottomRight = findBlackPointOnLine(currentRight, currentBottom - i, currentRight - i, currentBottom);
        }
        if (bottomRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        float bottomRightX = bottomRight.getX();
        float bottomLeftX = bottomLeft.getX();
        float topRightX = topRight.getX();
        float topLeftX = topLeft.getX();
        float bottomRightY = bottomRight.getY();
        float bottomLeftY = bottomLeft.getY();
        float topRightY = topRight.getY();
        float topLeftY = topLeft.getY();
        // The one-pixel nudges depend on whether the bottom-right point lies in the left half of
        // the image; both branches return the same corner order.
        return bottomRightX < height / 2.0F
                ? new ResultPoint[]{new ResultPoint(topLeftX - 1.0F, topLeftY + 1.0F), new ResultPoint(bottomLeftX + 1.0F, bottomLeftY + 1.0F), new ResultPoint(topRightX - 1.0F, topRightY - 1.0F),
                new ResultPoint(bottomRightX + 1.0F, bottomRightY - 1.0F)}
                : new ResultPoint[]{new ResultPoint(topLeftX + 1.0F, topLeftY + 1.0F), new ResultPoint(bottomLeftX + 1.0F, bottomLeftY - 1.0F), new ResultPoint(topRightX - 1.0F, topRightY + 1.0F),
                new ResultPoint(bottomRightX - 1.0F, bottomRightY - 1.0F)};
    }

    /**
     * Samples round(distance) evenly spaced points from (x1,y1) toward (x2,y2), excluding the end
     * point, and returns the first black one. From (0,5) to (5,0) the distance is about 7.07, so 7
     * samples step about 0.714 in x and -0.714 in y. A zero length runs no samples and returns
     * null.
     */
    public final ResultPoint findBlackPointOnLine(float x1, float y1, float x2, float y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        float distSquared = (float)Math.sqrt(dy * dy + dx * dx);
        int length = com.google.zxing.common.detector.MathUtils.round(distSquared);
        float xDiff = (x2 - x1) / (float)length;
        float yDiff = (y2 - y1) / (float)length;
        for (int i = 0; i < length; ++i) {
            int tempX = com.google.zxing.common.detector.MathUtils.round((float)i * xDiff + x1);
            int tempY = com.google.zxing.common.detector.MathUtils.round((float)i * yDiff + y1);
            if (!this.image.get(tempX, tempY)) continue;
            return new ResultPoint((float)tempX, (float)tempY);
        }
        return null;
    }
}
