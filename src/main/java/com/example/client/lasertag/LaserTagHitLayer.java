/*
 * Adds an extra layer to every player renderer that flashes a tagged player. When ClientLaserTag
 * gives a nonzero tint for the player's entity id, the layer redraws the parent player model with
 * that player's own skin, at full brightness and multiplied by the tint. register must run so the
 * renderer-registration callback can attach the layer as each renderer is built.
 */
package com.example.client.lasertag;

import com.example.client.platform.LivingEntityFeatureRendererRegistrationCallback;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Hit flash on a tagged player: a full-bright tinted overlay of the player's skin, drawn while
 *  {@link ClientLaserTag} reports a flash tint for them. */
public final class LaserTagHitLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public LaserTagHitLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    public static void register() {
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Only player renderers get the layer, so other living entities never flash.
            if (renderer instanceof PlayerRenderer player) {
                helper.register(new LaserTagHitLayer(player));
            }
        });
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isInvisible()) {
            return;
        }
        // A tint of 0 means no flash is active for this entity id.
        int tint = ClientLaserTag.hitFlashTint(player.getId());
        if (tint == 0) {
            return;
        }
        // 0xF000F0 is the packed maximum block and sky light, so the flash ignores world lighting
        // and the eyes render type draws it as a glow.
        getParentModel().renderToBuffer(poseStack,
                buffers.getBuffer(RenderType.eyes(player.getSkin().texture())), 0xF000F0, OverlayTexture.NO_OVERLAY, tint);
    }
}
