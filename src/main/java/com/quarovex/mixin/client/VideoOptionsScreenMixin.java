/*
 * Appends a 100×20 "Quarovex..." button to the video options screen once its init has finished.
 * Clicking it opens QuarovexSettingsScreen, passing this screen to its constructor.
 */
package com.quarovex.mixin.client;

import com.quarovex.client.gui.QuarovexSettingsScreen;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_446;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_446.class)
public abstract class VideoOptionsScreenMixin extends class_437 {

    /**
     * Exists only because the class extends class_437, which needs a constructor taking the title.
     */
    protected VideoOptionsScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void quarovex$addButton(CallbackInfo ci) {
        // Placed at x = field_22789 / 2 - 155 and y = field_22790 - 51, so with field_22789 = 854
        // the button's x is 272.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Quarovex..."),
                        button -> class_310.method_1551().method_1507(new QuarovexSettingsScreen(this)))
                .method_46434(this.field_22789 / 2 - 155, this.field_22790 - 51, 100, 20)
                .method_46431());
    }
}
