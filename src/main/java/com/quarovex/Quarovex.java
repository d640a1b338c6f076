/*
 * Runs once at mod start. It loads the config, makes sure the shader pack folder exists, and then
 * logs the config summary.
 */
package com.quarovex;

import com.quarovex.config.QuarovexConfig;
import com.quarovex.shader.ShaderPackManager;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Quarovex implements ModInitializer {
    public static final String MOD_ID = "quarovex";
    public static final Logger LOGGER = LoggerFactory.getLogger("Quarovex");

    @Override
    public void onInitialize() {
        QuarovexConfig.load();
        ShaderPackManager.ensureFolder();
        // This is logged last, so the summary reflects the config that was just loaded.
        LOGGER.info("Quarovex active: {}", QuarovexConfig.summary());
    }
}
