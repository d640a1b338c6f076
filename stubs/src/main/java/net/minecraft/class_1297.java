// Stand-in for Minecraft 1.20.1's entity.Entity (position, size and the flags Quarovex reads) (class_1297): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    public boolean field_5985;

    private final UUID uuid = UUID.randomUUID();
    private final float width;
    private final float height;
    private double x;
    private double y;
    private double z;
    private boolean glowing;
    private boolean onFire;

    public class_1297(double x, double y, double z, float width, float height) {
        this.width = width;
        this.height = height;
        method_5814(x, y, z);
    }

    /**
     * Only stores the coordinates; Minecraft's also updates the cached bounding box and chunk
     * position.
     */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public void setOnFire(boolean onFire) {
        this.onFire = onFire;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_17682() {
        return height;
    }

    public float method_5751() {
        return height * 0.85f;
    }

    public class_238 method_5829() {
        return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public double method_5707(class_243 pos) {
        return new class_243(x, y, z).method_1025(pos);
    }

    public boolean method_5809() {
        return onFire;
    }

    public boolean method_5851() {
        return glowing;
    }

    /**
     * Always false here; Minecraft's returns whether the entity carries any passengers.
     */
    public boolean method_5782() {
        return false;
    }

    public class_1923 method_31476() {
        return new class_1923(class_4076.method_32204(x), class_4076.method_32204(z));
    }

    public UUID method_5667() {
        return uuid;
    }
}
