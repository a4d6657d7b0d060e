// Stand-in for Minecraft's ItemStack (host, not rebuilt): an item, a count and data components over the item's defaults.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    /** Marks a default component the stack has removed. */
    private static final Object REMOVED = new Object();

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** A stack's component changes as a map "namespace:id" -> value, and "!namespace:id" -> {} for a removed default. */
    private static final Codec<Map<DataComponentType<?>, Object>> PATCH_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Map<DataComponentType<?>, Object>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<DataComponentType<?>, Object> out = new HashMap<>();
                for (Pair<T, T> e : (Iterable<Pair<T, T>>) entries::iterator) {
                    String key = ops.getStringValue(e.getFirst()).result().orElse("");
                    boolean removed = key.startsWith("!");
                    ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null) {
                        return DataResult.error(() -> "Unknown data component: " + key);
                    }
                    if (removed) {
                        out.put(type, null);
                        continue;
                    }
                    Codec<?> codec = type.codec();
                    if (codec == null) {
                        return DataResult.error(() -> "Data component is not persistent: " + key);
                    }
                    DataResult<?> value = codec.parse(ops, e.getSecond());
                    if (value.isError()) {
                        return DataResult.error(() -> "Bad data component " + key + ": " + value.error().get().message());
                    }
                    out.put(type, value.getOrThrow());
                }
                return DataResult.success(Pair.of(out, ops.empty()));
            });
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Object> input, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : input.entrySet()) {
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                if (e.getValue() == null) {
                    out.put(ops.createString("!" + id), ops.createMap(Map.of()));
                    continue;
                }
                Codec codec = e.getKey().codec();
                if (codec == null) {
                    continue;
                }
                DataResult<T> value = codec.encodeStart(ops, e.getValue());
                if (value.isError()) {
                    return DataResult.error(() -> "Can't write data component " + id + ": " + value.error().get().message());
                }
                out.put(ops.createString(id.toString()), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }
    };

    /** {id, count, components}; an empty stack can't be written or read. */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.<ItemStack>create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(ItemStack::componentPatch)
    ).apply(i, ItemStack::fromParts)).validate(s -> s.isEmpty()
            ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(s));

    /** Like CODEC, and an empty stack is written as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            boolean empty = input.equals(ops.empty())
                    || ops.getMapValues(input).result().map(m -> m.findAny().isEmpty()).orElse(false);
            return empty ? DataResult.success(Pair.of(EMPTY, ops.empty())) : CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : CODEC.encode(input, ops, prefix);
        }
    };

    /** Count (0 = empty), item id and the component changes (as SNBT text). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    buf.writeVarInt(0);
                    return;
                }
                buf.writeVarInt(stack.getCount());
                buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
                // Unlike Minecraft, which writes the patch in binary with each component's stream
                // codec, this writes SNBT text through PATCH_CODEC, so components that have no
                // codec are left out.
                Tag patch = PATCH_CODEC.encodeStart(NbtOps.INSTANCE, stack.componentPatch()).getOrThrow();
                buf.writeUtf(patch.toString(), Integer.MAX_VALUE / 4);
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) {
                    return EMPTY;
                }
                Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
                CompoundTag patch;
                try {
                    patch = TagParser.parseTag(buf.readUtf(Integer.MAX_VALUE / 4));
                } catch (CommandSyntaxException e) {
                    throw new IllegalArgumentException("Bad item components: " + e.getMessage(), e);
                }
                return fromParts(item, count, PATCH_CODEC.parse(NbtOps.INSTANCE, patch).getOrThrow());
            });

    /** Like OPTIONAL_STREAM_CODEC, refusing an empty stack. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    // Minecraft throws EncoderException here and DecoderException on read; this
                    // stub throws IllegalArgumentException for both.
                    throw new IllegalArgumentException("Empty ItemStack not allowed");
                }
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Empty ItemStack not allowed");
                }
                return stack;
            });

    @Nullable private final Item item;
    private int count;
    /** The stack's own changes to the item's default components (a value, or REMOVED). */
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    private static ItemStack fromParts(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        ItemStack stack = new ItemStack(item, count);
        patch.forEach((type, value) -> {
            if (value == null) {
                stack.patch.put(type, REMOVED);
            } else {
                stack.patch.put(type, value);
            }
        });
        return stack;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack out = copyWithCount(n);
        shrink(n);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = new ItemStack(item, count);
        out.patch.putAll(patch);
        return out;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    public ItemStack copyAndClear() {
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(Holder<Item> other) {
        return getItem() == other.value();
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    // ---- data components

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        Object v = patch.get(type);
        if (v == REMOVED) {
            return null;
        }
        if (v != null) {
            return (T) v;
        }
        return item.defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T old = (T) get((DataComponentType<?>) type);
        if (this == EMPTY) {
            return old;
        }
        if (value == null) {
            remove(type);
        } else if (Objects.equals(value, item.defaultComponent(type))) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
        return old;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (this == EMPTY) {
            return old;
        }
        if (item.defaultComponent(type) != null) {
            patch.put(type, REMOVED);
        } else {
            patch.remove(type);
        }
        return old;
    }

    /** The stack's own component changes: values set, and defaults removed (mapped to null). */
    public Map<DataComponentType<?>, Object> componentPatch() {
        Map<DataComponentType<?>, Object> out = new HashMap<>();
        patch.forEach((k, v) -> out.put(k, v == REMOVED ? null : v));
        return out;
    }

    // ---- names, stacking, damage

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    /**
     * This and getMaxDamage read only the item's values, while Minecraft reads the stack's
     * MAX_STACK_SIZE and MAX_DAMAGE components, so a stack's own change to them is ignored here.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public int getMaxDamage() {
        return getItem().getMaxDamage();
    }

    public boolean isDamageableItem() {
        // Minecraft also requires a damage component and no unbreakable component; this stub
        // checks only the item's max damage.
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        // Reads only the stack's patch, with no clamping, where Minecraft reads the full component
        // including the item default and clamps it to between 0 and the max damage.
        Object v = patch.get(DataComponents.DAMAGE);
        return v instanceof Integer i ? i : 0;
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    // ---- use

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        // Passes straight to the item; Minecraft's also applies adventure-mode block rules and
        // awards the item-used stat on success.
        return getItem().useOn(context);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public void releaseUsing(Level level, LivingEntity entity, int remaining) {
        getItem().releaseUsing(this, level, entity, remaining);
    }

    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        if (!isEmpty()) {
            getItem().inventoryTick(this, level, entity, slot, selected);
        }
    }

    // ---- comparison

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
