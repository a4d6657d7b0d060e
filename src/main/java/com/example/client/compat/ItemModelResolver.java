package com.example.client.compat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Fills an {@link ItemStackRenderState} with what its {@code submit} needs. The model itself is
 * looked up when the state is submitted, so resolving is recording.
 */
public final class ItemModelResolver {

    /**
     * The resolver keeps no state of its own, so one shared instance serves every caller.
     */
    public static final ItemModelResolver INSTANCE = new ItemModelResolver();

    private ItemModelResolver() {
    }

    /**
     * Records the stack, display context, level and seed into {@code out}. The owner is not kept:
     * submit resolves the model without an entity.
     */
    public void updateForTopItem(ItemStackRenderState out, ItemStack stack, ItemDisplayContext context,
                                 @Nullable Level level, @Nullable LivingEntity owner, int seed) {
        // A null stack is stored as ItemStack.EMPTY, so submit never meets a null stack.
        out.stack = stack == null ? ItemStack.EMPTY : stack;
        out.context = context;
        out.level = level;
        out.seed = seed;
    }
}
