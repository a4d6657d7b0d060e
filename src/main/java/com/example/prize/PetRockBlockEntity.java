package com.example.prize;

import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A placed pet rock. It keeps the rock's name while it sits in the world, so the name (and the
 * mood that hangs on it) comes back when it becomes an item again.
 */
public class PetRockBlockEntity extends CompatBlockEntity {
    /** The rock's name, or empty for an unnamed rock. */
    private String name = "";

    public PetRockBlockEntity(BlockPos pos, BlockState state) {
        super(ModPrizes.PET_ROCK_BLOCK_ENTITY, pos, state);
    }

    /** The rock's name, or null when it has none. */
    @Nullable
    public Component name() {
        // Italic is switched off because item custom names show in italics by default. The stored
        // string itself carries no style.
        return name.isEmpty() ? null : Component.literal(name).withStyle(s -> s.withItalic(false));
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput components) {
        super.applyImplicitComponents(components);
        Component custom = components.get(DataComponents.CUSTOM_NAME);
        // Keeps only the plain text, so any colour or formatting in the item's name is lost.
        name = custom == null ? "" : custom.getString();
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        Component custom = name();
        // An unnamed rock writes no name component, so the item it becomes stays unnamed.
        if (custom != null) components.set(DataComponents.CUSTOM_NAME, custom);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key reads back as an unnamed rock.
        name = input.getStringOr("name", "");
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The name is written even when empty, and an empty string loads back as unnamed.
        output.putString("name", name);
    }
}
