/*
 * Draws a blackjack table's dealt cards as thin slabs lying on the felt, turned to the block's
 * facing, with each face-up card's rank printed on top and a name-and-total label behind each row.
 * extractRenderState copies up to four players' names and hands from the block entity into State
 * each frame, and submit reads only that State: one geometry batch holding every card slab, then a
 * second pass for the text.
 */
package com.example.client;

import com.example.arcade.BlackjackRules;
import com.example.block.entity.BlackjackBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The blackjack table: each seated player's cards laid face up on the felt in a row of their own,
 * with the player's name and hand total standing behind the row; a hidden card shows its back.
 */
public class BlackjackRenderer implements BlockEntityRenderer<BlackjackBlockEntity, BlackjackRenderer.State> {
    /**
     * Cards are read as suit × 13 + rank index, so card % 13 picks from this list.
     */
    private static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    /**
     * FELT is the table top's height in block units; each card is 0.1 by 0.14 blocks.
     */
    private static final float FELT = 0.94f, CARD_W = 0.1f, CARD_H = 0.14f;

    private final Font font;

    public BlackjackRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * names and hands are parallel lists: row n belongs to names.get(n) with hands.get(n).
         */
        List<String> names = new ArrayList<>();
        List<List<Integer>> hands = new ArrayList<>();
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(BlackjackBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        // Facing is resolved here from the block state so submit can rotate without the block
        // entity.
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        // Both lists are emptied and refilled every frame, so the rows follow the block entity's
        // current hands.
        s.names.clear();
        s.hands.clear();
        for (Map.Entry<String, List<Integer>> e : be.hands().entrySet()) {
            if (s.names.size() == 4) break;   // four rows fit on the felt
            s.names.add(e.getKey());
            s.hands.add(e.getValue());
        }
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // the table spans two blocks

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // An empty table draws nothing, not even the facing transform.
        if (s.hands.isEmpty()) return;
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        // All slabs go into one solid draw; a negative card is face down and takes the blue back
        // colour instead of white.
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            for (int row = 0; row < s.hands.size(); row++) {
                List<Integer> cards = s.hands.get(row);
                // At most seven cards per row are drawn, the same limit the label pass uses, so no
                // rank is printed without its card.
                for (int i = 0; i < cards.size() && i < 7; i++) {
                    float x = cardX(i), z = rowZ(row);
                    int c = cards.get(i) < 0 ? 0xFF2A4AA8 : 0xFFF8F6F0;
                    BoxDraw.box(p, vc, x - CARD_W / 2, FELT, z - CARD_H / 2, x + CARD_W / 2, FELT + 0.004f, z + CARD_H / 2,
                            c, s.lightCoords);
                }
            }
        });
        for (int row = 0; row < s.hands.size(); row++) {
            List<Integer> cards = s.hands.get(row);
            for (int i = 0; i < cards.size() && i < 7; i++) {
                int card = cards.get(i);
                // Face-down cards get no rank label.
                if (card < 0) continue;
                // The suit index is card / 13; odd suits print red, even ones black.
                boolean red = (card / 13) % 2 == 1;   // suits alternate black and red
                pose.pushPose();
                // The text sits 0.002 above the slab's 0.004 top so it is not buried in the card
                // face.
                pose.translate(cardX(i), FELT + 0.006f, rowZ(row));
                pose.mulPose(Axis.XP.rotationDegrees(-90f));   // lie flat, readable from the front
                CabinetScreenRenderer.label(font, pose, collector, RANKS[card % 13], 0, 0, 0, 0.008f, CARD_W, red ? 0xFFC81E28 : 0xFF141414);
                pose.popPose();
            }
            // The label stands 0.12 above the felt, just past the row's edge at lower z, so it
            // reads as standing behind the cards.
            String tag = s.names.get(row) + "  " + BlackjackRules.total(cards);
            CabinetScreenRenderer.label(font, pose, collector, tag, 0, FELT + 0.12f, rowZ(row) - CARD_H / 2 - 0.01f,
                    0.005f, 1.4f, 0xFFFFD54F);
        }
        pose.popPose();
    }

    private static float cardX(int i) {
        // Cards step 0.12 along x from 0.08: seven cards centre at 0.08 through 0.80 and span 0.03
        // to 0.85.
        return 0.5f - 0.42f + i * (CARD_W + 0.02f);
    }

    private static float rowZ(int row) {
        // Rows step 0.2 from z = 0.3, so four rows sit at 0.3, 0.1, -0.1 and -0.3; the last two
        // lie beyond the block's own 0 to 1 range.
        return 0.3f - row * 0.2f;
    }
}
