// Stand-in for Minecraft's GameRenderer (host, not rebuilt): a frame posts the level-stage and GUI render events and renders the open screen, drawing nothing; a tick picks the crosshair's target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        if (minecraft.player != null) {
            mainCamera.setPosition(minecraft.player.getEyePosition());
        }
        return mainCamera;
    }

    /** What the player looks at: the first block outline within block reach, or a miss. */
    public void pick() {
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 end = eye.add(minecraft.player.getLookAngle().scale(minecraft.player.blockInteractionRange()));
        // Blocks only; Minecraft's pick also finds entities within entity reach.
        minecraft.hitResult = minecraft.level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, minecraft.player));
    }

    /** One frame: the level stages (with a level), the HUD (RenderGuiEvent.Post), then the screen (ScreenEvent.Render.Post). */
    public void render(DeltaTracker delta, boolean renderLevel) {
        if (renderLevel && minecraft.level != null) {
            getMainCamera();
            // Only this stage is posted; Minecraft posts each level stage in turn.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack()));
        }
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        if (minecraft.level != null && !minecraft.options.hideGui) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
        }
        if (minecraft.screen != null) {
            int mx = (int) (minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getWidth());
            int my = (int) (minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getHeight());
            float pt = delta.getGameTimeDeltaPartialTick(false);
            minecraft.screen.render(graphics, mx, my, pt);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(minecraft.screen, graphics, mx, my, pt));
        }
        graphics.flush();
    }
}
