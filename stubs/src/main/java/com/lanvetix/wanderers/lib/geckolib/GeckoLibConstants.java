// Stand-in for GeckoLib's GeckoLibConstants, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeckoLibConstants {
    public static final String MODID = "geckolib";
    public static final Logger LOGGER = LoggerFactory.getLogger("GeckoLib");
}
