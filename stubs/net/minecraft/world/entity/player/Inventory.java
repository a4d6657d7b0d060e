// Stand-in for Minecraft's Inventory (host, not rebuilt): 36 main slots (0-8 the hotbar), 4 armour, 1 off hand, with real counts.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Has no save or load to a tag list as Minecraft's Inventory has.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (!s.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack out = s.split(amount);
        if (s.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        return out;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack slot, ItemStack stack) {
        return !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.isStackable()
                && slot.getCount() < Math.min(slot.getMaxStackSize(), getMaxStackSize());
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelected(), stack)) {
            return selected;
        }
        if (hasRemainingSpaceForItem(offhand.get(0), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the stack: onto stacks of the same item first, then into free slots. The stack shrinks by what
     * was added; true if all of it went in. A creative player's inventory takes everything.
     */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // With a slot given, the whole stack goes in only if that slot is empty, and otherwise
        // nothing is added; Minecraft's adds what fits to that slot's stack, and a damaged stack
        // replaces it.
        if (slot >= 0) {
            if (getItem(slot).isEmpty()) {
                setItem(slot, stack.copyAndClear());
                setChanged();
                return true;
            }
            return false;
        }
        if (stack.isDamaged() || !stack.isStackable()) {
            int free = getFreeSlot();
            if (free >= 0) {
                items.set(free, stack.copyAndClear());
                setChanged();
                return true;
            }
            if (player.hasInfiniteMaterials()) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.getCount();
            stack.setCount(addResource(stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        setChanged();
        return stack.isEmpty();
    }

    /** Puts as much of the stack as fits into one slot; returns the count left over. */
    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) {
            slot = getFreeSlot();
        }
        if (slot == -1) {
            return stack.getCount();
        }
        ItemStack there = getItem(slot);
        int room;
        if (there.isEmpty()) {
            there = stack.copyWithCount(0);
            setItem(slot, there);
            room = Math.min(stack.getMaxStackSize(), getMaxStackSize());
        } else {
            room = Math.min(there.getMaxStackSize(), getMaxStackSize()) - there.getCount();
        }
        int moved = Math.min(stack.getCount(), room);
        if (moved == 0) {
            return stack.getCount();
        }
        // Minecraft also gives a stack it grows here a short pop animation; nothing here does.
        there.grow(moved);
        return stack.getCount() - moved;
    }

    /** Adds the stack back; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    /**
     * sendPacket is ignored; Minecraft sends each changed slot to the client of a server player.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) {
                slot = getFreeSlot();
            }
            if (slot == -1) {
                player.drop(stack.copyAndClear(), false);
                break;
            }
            ItemStack there = getItem(slot);
            int room = Math.min(stack.getMaxStackSize(), getMaxStackSize()) - there.getCount();
            if (there.isEmpty()) {
                setItem(slot, stack.split(room));
            } else {
                int moved = Math.min(room, stack.getCount());
                there.grow(moved);
                stack.shrink(moved);
            }
        }
        setChanged();
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains(Predicate<ItemStack> predicate) {
        for (List<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (predicate.test(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int countItem(Item item) {
        int n = 0;
        for (List<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (s.is(item)) {
                    n += s.getCount();
                }
            }
        }
        return n;
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) {
            list.clear();
        }
    }

    /**
     * Empty stacks are ticked too; Minecraft skips them.
     */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }
}
