/*
 * Computes where to put a pop-up beside a region without covering it, inside a space that runs
 * from 0 to the usable width and height. findFreePosition tries positions to the right of, left
 * of, below and above the region, clamps each into the margins and returns the first that does not
 * overlap. clampedSize derives a pair of spacing values from the spare room.
 */
package com.example.demo.utilities;

import javafx.geometry.Bounds;

/**
 * Utility that keeps anchored pop-ups clear of a given region while
 * remaining within the usable bounds.
 */
public final class PopupPlacement {
    private PopupPlacement() {
    }

    public static double[] findFreePosition(Bounds avoidBounds,
                                             double popupWidth,
                                             double popupHeight,
                                             double usableWidth,
                                             double usableHeight,
                                             double gap,
                                             double margin) {
        // Side positions are centred vertically on the region, and the other two are centred
        // horizontally. For a region spanning x 100–200 and y 50–150, a popup of 80 by 40 and a
        // gap of 10, the right position is (210, 80) and the left is (10, 80).
        double[][] candidates = {
                {avoidBounds.getMaxX() + gap, avoidBounds.getMinY() + (avoidBounds.getHeight() - popupHeight) / 2},
                {avoidBounds.getMinX() - popupWidth - gap, avoidBounds.getMinY() + (avoidBounds.getHeight() - popupHeight) / 2},
                {avoidBounds.getMinX() + (avoidBounds.getWidth() - popupWidth) / 2, avoidBounds.getMaxY() + gap},
                {avoidBounds.getMinX() + (avoidBounds.getWidth() - popupWidth) / 2, avoidBounds.getMinY() - popupHeight - gap}
        };

        for (double[] candidate : candidates) {
            // Clamping can push a position back onto the region, and the intersects test then
            // rejects it.
            double x = clamp(candidate[0], margin, usableWidth - popupWidth - margin);
            double y = clamp(candidate[1], margin, usableHeight - popupHeight - margin);
            if (!intersects(x, y, popupWidth, popupHeight, avoidBounds)) {
                return new double[]{x, y};
            }
        }

        // Fallback: retain the first candidate even if it overlaps so that the
        // pop-up is still placed within the usable bounds.
        return new double[]{
                clamp(candidates[0][0], margin, Math.max(margin, usableWidth - popupWidth - margin)),
                clamp(candidates[0][1], margin, Math.max(margin, usableHeight - popupHeight - margin))
        };
    }

    public static double[] clampedSize(double preferredWidth,
                                        double preferredHeight,
                                        double availableWidth,
                                        double availableHeight) {
        // Each value is the larger of a quarter of the spare room capped at 20, and the spare
        // width halved or the spare height divided by 2.4. For example, 800 available for 600
        // preferred gives max(20, 100) = 100, and 600 for 480 gives max(20, 50) = 50; spare room
        // of zero or less gives 0.
        double width = Math.max(offsetFromDistance(availableWidth, preferredWidth), (availableWidth - preferredWidth) / 2.0);
        double height = Math.max(offsetFromDistance(availableHeight, preferredHeight), (availableHeight - preferredHeight) / 2.4);
        return new double[]{width, height};
    }

    static boolean intersects(double x, double y, double width, double height, Bounds bounds) {
        // The comparisons are strict, so a popup that only touches an edge of the bounds does not
        // count as overlapping.
        return x < bounds.getMaxX() && x + width > bounds.getMinX() && y < bounds.getMaxY() && y + height > bounds.getMinY();
    }

    static double clamp(double value, double min, double max) {
        // An inverted range, such as a popup wider than the usable width minus both margins, pins
        // the value to min.
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(value, max));
    }

    private static double offsetFromDistance(double available, double preferred) {
        return Math.max(0, Math.min(20, (available - preferred) / 4));
    }
}
