// Stand-in for com.lanvetix.wanderers.lib.geckolib.loading.math.MathValue, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.loading.math;

public class MathValue {
}
