package com.quarovex.render.light;

/**
 * One dynamic light slot: position relative to the camera, colour and radius in blocks.
 */
public final class DynamicLightSource {
    public float x;
    public float y;
    public float z;
    public float red;
    public float green;
    public float blue;
    public float radius;

    /** A light of level L reaches L blocks. */
    public void set(float x, float y, float z, float red, float green, float blue, int level) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.red = red;
        this.green = green;
        this.blue = blue;
        // The level becomes the radius as is: level 15 gives radius 15.0. The shader skips
        // surfaces at that distance or farther.
        this.radius = level;
    }
}
