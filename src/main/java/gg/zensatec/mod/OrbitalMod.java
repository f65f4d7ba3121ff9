/*
 * Common mod entry point that only logs a startup message; MOD_ID names its logger and is reused
 * as the namespace for the client's key category identifier.
 */
package gg.zensatec.mod;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrbitalMod implements ModInitializer {
    public static final String MOD_ID = "orbital";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Orbital initializing — your world, in reach.");
    }
}
