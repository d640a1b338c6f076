package com.quarovex.world;

import com.quarovex.mixin.SimplexGradientsAccessor;

/**
 * The 16 vanilla simplex noise gradients packed into one contiguous double array, four slots
 * per gradient with the fourth left unused. It is filled from the live gradient table reached
 * through the accessor, not from a hardcoded copy.
 */
public final class NoiseGradients {
    private NoiseGradients() {
    }

    /** The gradient table back to back: gradient i is FLAT[i << 2], FLAT[(i << 2) + 1], FLAT[(i << 2) + 2]. */
    public static final double[] FLAT = new double[16 * 4];

    static {
        int[][] source = SimplexGradientsAccessor.quarovex$getGradients();
        for (int i = 0; i < 16; i++) {
            // Each source row needs at least three entries and the table at least 16 rows, or
            // class initialization fails.
            int[] gradient = source[i];
            // Stride of four: gradient 5 fills FLAT[20..22] and FLAT[23] stays 0.0.
            FLAT[i << 2] = gradient[0];
            FLAT[(i << 2) + 1] = gradient[1];
            FLAT[(i << 2) + 2] = gradient[2];
        }
    }
}
