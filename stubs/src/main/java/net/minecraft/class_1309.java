// Stand-in for Minecraft 1.20.1's entity.LivingEntity (two hands) (class_1309): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_1309 extends class_1297 {
    private class_1799 mainHand = class_1799.EMPTY;
    private class_1799 offHand = class_1799.EMPTY;

    public class_1309(double x, double y, double z, float width, float height) {
        super(x, y, z, width, height);
    }

    public void setHands(class_1799 mainHand, class_1799 offHand) {
        this.mainHand = mainHand;
        this.offHand = offHand;
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    public class_1799 method_6079() {
        return offHand;
    }
}
