package com.example.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * What a level-stage submit handler needs: the pose to draw under and the
 * collector to draw into.
 */
public record LevelRenderContext(PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
}
