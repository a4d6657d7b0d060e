package com.example.prize;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;

/**
 * A novelty item that can be worn in the head slot.
 */
public class HeadNoveltyItem extends NoveltyItem implements Equipable {
	public HeadNoveltyItem(Properties properties) {
		super(properties);
	}

	@Override
	public EquipmentSlot getEquipmentSlot() {
		// Implementing Equipable lets the item go into the helmet slot, e.g. by right-click or
		// dispenser.
		return EquipmentSlot.HEAD;
	}
}
