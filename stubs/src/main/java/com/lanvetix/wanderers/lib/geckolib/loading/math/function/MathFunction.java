// Stand-in for com.lanvetix.wanderers.lib.geckolib.loading.math.function.MathFunction, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.loading.math.function;

public class MathFunction {
}
