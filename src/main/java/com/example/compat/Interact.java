package com.example.compat;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;

/** Newer Minecraft's single {@code InteractionResult}, mapped onto 1.21.1's item and block results. */
public final class Interact {

    /** Falls through to the block's empty-hand interaction. */
    public static final ItemInteractionResult TRY_WITH_EMPTY_HAND = ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

    private Interact() {
    }

    /**
     * Only wraps the result; the stack is passed through as given.
     */
    public static InteractionResultHolder<ItemStack> holder(InteractionResult result, ItemStack stack) {
        return new InteractionResultHolder<>(result, stack);
    }

    /** PASS skips the block's own interaction so the held item's use runs. */
    public static ItemInteractionResult item(InteractionResult result) {
        // Any result not named here, not just PASS, falls to the default branch.
        switch (result) {
            case SUCCESS:
                return ItemInteractionResult.SUCCESS;
            case CONSUME:
                return ItemInteractionResult.CONSUME;
            case FAIL:
                return ItemInteractionResult.FAIL;
            default:
                return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
    }

    /**
     * Lets callers that already hold an item result go through the same name unchanged.
     */
    public static ItemInteractionResult item(ItemInteractionResult result) {
        return result;
    }
}
