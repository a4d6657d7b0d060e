package com.example.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Item render state: records what {@link #submit} needs — the stack, the
 * display context, the level it is drawn against, and a model seed.
 *
 * <p>Model bounds are computed from the baked model's quads, transformed by the
 * display context's pose, and cached per model instance and display context.</p>
 */
public final class ItemStackRenderState {

    /**
     * Defaults to the empty stack, so submit draws nothing until a stack is set.
     */
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext context = ItemDisplayContext.FIXED;
    @Nullable Level level;
    int seed;

    /**
     * Context and seed are left as they were; only the stack and level are reset.
     */
    public void clear() {
        stack = ItemStack.EMPTY;
        level = null;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    // Bounds keyed by model and display context.
    private static final Map<Object, AABB> BOUNDS =
            new HashMap<>();

    /**
     * Bounds of the current stack's model under the display transform, cached
     * per model and display context.
     */
    public AABB getModelBoundingBox() {
        final var mc = Minecraft.getInstance();
        // Resolved with no entity, so entity-dependent overrides are not applied here.
        final var model = mc.getItemRenderer().getModel(stack, level, null, seed);
        final var key = List.of(model, context);
        var cached = BOUNDS.get(key);
        if (cached == null) {
            // The cache is cleared whole once it passes 512 entries, so it holds at most 513
            // before the next clear.
            if (BOUNDS.size() > 512) {
                // Bounded growth: a player cycling a huge modpack's item variety must not accumulate arbitrarily many entries.
                BOUNDS.clear();
            }
            // Cached per model and display context, so each context gets its own bounds.
            cached = bounds(model, context); BOUNDS.put(key, cached);
        }
        return cached;
    }

    /**
     * Axis-aligned bounds of all of the model's quads (every face direction plus
     * unculled), after the display context's transform and a centring offset.
     */
    private static AABB bounds(BakedModel model, ItemDisplayContext context) {
        final var ps = new PoseStack();
        // Applies the display context's transform, then moves the unit cube's centre to the
        // origin.
        model.getTransforms().getTransform(context).apply(false, ps);
        ps.translate(-0.5f, -0.5f, -0.5f);
        final var m = ps.last().pose();

        var min = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        var max = new float[]{-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // A fixed seed gives the same quad choice every time, so cached bounds stay stable.
        var random = RandomSource.create(42);
        boolean any = false;
        final var v = new Vector3f();
        // d runs to 6 inclusive: 0 to 5 are the face directions and 6 stands for the unculled
        // (null) quads.
        for (int d = 0; d <= 6; d++) {
            var dir = d < 6 ? Direction.from3DDataValue(d) : null;
            for (final var q : model.getQuads(null, dir, random)) {
                int[] data = q.getVertices();
                // The packed vertex data holds four vertices of equal stride, and the first three
                // ints of each are x, y and z as float bits.
                int stride = data.length / 4;
                for (int i = 0; i < 4; i++) {
                    v.set(Float.intBitsToFloat(data[i * stride]),
                            Float.intBitsToFloat(data[i * stride + 1]),
                            Float.intBitsToFloat(data[i * stride + 2]));
                    // Transforms v in place.
                    m.transformPosition(v);
                    min[0] = Math.min(min[0], v.x);
                    min[1] = Math.min(min[1], v.y);
                    min[2] = Math.min(min[2], v.z);
                    max[0] = Math.max(max[0], v.x);
                    max[1] = Math.max(max[1], v.y);
                    max[2] = Math.max(max[2], v.z);
                    any = true;
                }
            }
        }
        // A model with no quads would leave min and max at their sentinels, so the unit cube is
        // used instead.
        if (!any) {
            // No geometry: fall back to the transformed unit cube.
            v.set(0, 0, 0);
            m.transformPosition(v);
            final var w = m.transformPosition(new Vector3f(1, 1, 1));
            // The corners are not reordered, so a transform that flips an axis still yields a
            // valid AABB.
            return new AABB(v.x, v.y, v.z, w.x, w.y, w.z);
        }
        return new AABB(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    /**
     * Draws the item now into the collector's buffers under the caller's pose.
     * The outline colour is not used.
     */
    public void submit(final PoseStack poseStack, final SubmitNodeCollector collector,
                       final int light, final int overlay, final int outlineColor) {
        // Empty stacks draw nothing.
        if (!stack.isEmpty()) {
            Minecraft.getInstance().getItemRenderer().renderStatic(stack, context, light, overlay, poseStack,
                    collector.buffers(), level, seed);
        }
    }
}
