package com.example.client.lasertag;

import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.client.platform.ArmorRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the vest through the {@link ArmorRenderer} registry.
 *
 * <p>Draws the shell from {@code laser_vest.png} (fit to the slim/wide model of whoever is wearing it)
 * with a tinted accent layer on top whose colour and brightness follow the wearer's team and flags from
 * {@link ClientLaserTag}, plus the tag hit flash.
 *
 * <p>Rendered as a clone of the outer-armor humanoid model with every piece but the torso and arms
 * hidden, posed like the wearer's own model.
 */
public final class LaserVestRenderer implements ArmorRenderer {
    /** The worn shell texture (the hit flash paints the same texture). */
    private static final ResourceLocation SHELL =
            ResourceLocation.fromNamespaceAndPath("minigamesarcade",
                    "textures/entity/equipment/humanoid/laser_vest.png");
    /** Accent layer, tinted per team. */
    private static final ResourceLocation ACCENTS =
            ResourceLocation.fromNamespaceAndPath("minigamesarcade",
                    "textures/entity/laser_vest_glow.png");

    private HumanoidModel<LivingEntity> chest;
    private HumanoidModel<LivingEntity> chestSlim;

    private LaserVestRenderer() {
    }

    public static void register() {
        ArmorRenderer.register(new LaserVestRenderer(), ModLaserTag.LASER_VEST);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, ItemStack stack, LivingEntity entity,
                       EquipmentSlot slot, int light, HumanoidModel<LivingEntity> model) {
        // The vest is drawn only for the chest slot; invisible wearers get neither vest nor flash.
        if (slot != EquipmentSlot.CHEST || entity.isInvisible()) {
            return;
        }
        // Models are baked on first render and not in the constructor, since register() may run
        // before the entity models are loaded.
        if (chest == null) {
            Minecraft mc = Minecraft.getInstance();
            chest = new HumanoidModel<>(mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
            chestSlim = new HumanoidModel<>(mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR));
        }
        int id = entity.getId();
        int team = ClientLaserTag.teamOf(id);
        int flags = ClientLaserTag.flagsOf(id);
        float t = entity.tickCount;
        int color = ArcadeEconomy.laserTeamColor(team) & 0xFFFFFF;
        float bright;
        // Flag bits are checked in priority order: 2 (dark grey) beats 1 (blink), which beats 4
        // (washed toward white).
        if ((flags & 2) != 0) {
            bright = 0.18F;
            color = 0x707070; // dark grey
        } else if ((flags & 1) != 0) {
            // Toggles every 5 ticks of the wearer's age, so one on/off cycle takes half a second.
            bright = (((int) (t / 5F)) % 2 == 0) ? 0.85F : 0.3F; // slow blink
        } else if ((flags & 4) != 0) {
            bright = 0.85F; // team colour washed toward white
            color = mix(color, 0xFFFFFF, 0.35F);
        } else if (team == 0) {
            bright = 0.55F; // no team: dimmer
        } else {
            bright = 0.85F; // team colour
        }
        // Copy the worn pose onto the clone, showing only the torso and arms.
        boolean slim = entity instanceof AbstractClientPlayer p && p.getSkin().model() == PlayerSkin.Model.SLIM;
        HumanoidModel<LivingEntity> armor = slim ? chestSlim : chest;
        // Pose is copied before visibility is changed, because the clone is shared across wearers
        // and keeps state from the last one drawn.
        model.copyPropertiesTo(armor);
        armor.setAllVisible(false);
        armor.body.visible = true;
        armor.rightArm.visible = true;
        armor.leftArm.visible = true;
        // The base shell first, untinted.
        armor.renderToBuffer(poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(SHELL)), light,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Accents, tinted by team colour and brightness.
        armor.renderToBuffer(poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(ACCENTS)), light,
                OverlayTexture.NO_OVERLAY, 0xFF000000 | scale(color, bright));
        // Hit flash paints the shell texture full-bright on top, using the same tint source as the
        // player hit layer.
        int flash = ClientLaserTag.hitFlashTint(id);
        if (flash != 0) {
            armor.renderToBuffer(poseStack, buffers.getBuffer(RenderType.eyes(SHELL)), 0xF000F0,
                    OverlayTexture.NO_OVERLAY, flash);
        }
    }

    /** Scales a packed RGB colour's brightness by f, clamped to 0..1. */
    private static int scale(int rgb, float f) {
        // The brightness factor is clamped before use. Example: 0x3B8BFF at 0.5 gives 0x1D457F,
        // since each channel is truncated.
        f = Math.max(0F, Math.min(1F, f));
        return (int) (((rgb >> 16) & 0xFF) * f) << 16 | (int) (((rgb >> 8) & 0xFF) * f) << 8
                | (int) ((rgb & 0xFF) * f);
    }

    /** Per-channel RGB mix. */
    private static int mix(int from, int to, float t) {
        // t = 0 returns from and t = 1 returns to; with 0.35, red 0x3B mixes to (int)(59·0.65 +
        // 255·0.35) = 127.
        int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return r << 16 | g << 8 | b;
    }
}
