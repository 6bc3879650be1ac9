// Stand-in for com.lanvetix.wanderers.lib.geckolib.loading.math.MolangQueries, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.loading.math;

public class MolangQueries {
}
