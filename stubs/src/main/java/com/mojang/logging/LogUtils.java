// Stand-in for com.mojang.logging.LogUtils, written from the mod's calls.
package com.mojang.logging;

public class LogUtils {
}
