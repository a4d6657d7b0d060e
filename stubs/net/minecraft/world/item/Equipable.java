// Stand-in for Minecraft's Equipable (host, not rebuilt): an item that is worn in an equipment slot.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

import org.jetbrains.annotations.Nullable;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    @Nullable
    static Equipable get(ItemStack stack) {
        // Minecraft also accepts a block item whose block is Equipable.
        return stack.getItem() instanceof Equipable e ? e : null;
    }
}
