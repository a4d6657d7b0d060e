// Stand-in for Minecraft's EquipmentSlotGroup (host, not rebuilt): the slots an attribute modifier applies in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY,
    MAINHAND,
    OFFHAND,
    HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    ARMOR,
    BODY;

    public boolean test(EquipmentSlot slot) {
        switch (this) {
            case ANY: return true;
            case MAINHAND: return slot == EquipmentSlot.MAINHAND;
            case OFFHAND: return slot == EquipmentSlot.OFFHAND;
            case HAND: return slot.getType() == EquipmentSlot.Type.HAND;
            case FEET: return slot == EquipmentSlot.FEET;
            case LEGS: return slot == EquipmentSlot.LEGS;
            case CHEST: return slot == EquipmentSlot.CHEST;
            case HEAD: return slot == EquipmentSlot.HEAD;
            case ARMOR: return slot.isArmor();
            default: return slot == EquipmentSlot.BODY;
        }
    }
}
