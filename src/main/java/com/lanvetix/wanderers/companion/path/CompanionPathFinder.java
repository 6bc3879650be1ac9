/*
 * Runs the standard path search over whatever node evaluator it receives, with no behaviour of its
 * own.
 */
package com.lanvetix.wanderers.companion.path;

import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.PathFinder;

/**
 * Path finder for companion ground navigation.
 */
public class CompanionPathFinder extends PathFinder {

    /**
     * Leap steps come only from the evaluator's extra neighbors and their cost malus.
     */
    public CompanionPathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        super(nodeEvaluator, maxVisitedNodes);
    }

}
