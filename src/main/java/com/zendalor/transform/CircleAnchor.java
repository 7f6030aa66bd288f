package com.zendalor.transform;

/**
 * Which part of the circle a bitmap fills (ImageMatrixCalculator.createMatrix).
 */
public final class CircleAnchor {

    public enum CirclePosition {
        FULL_CIRCLE, HALF_CIRCLE, QUARTER_CIRCLE;

        /**
         * 1-based slot in the circle: half 1 = left, other = right; quarter 1 top-left,
         * 2 bottom-left, 3 top-right, 4 bottom-right. No position sets another slot than 1.
         */
        public int getValue() {
            return 1;
        }
    }
}
