// Stand-in for Minecraft's NbtOps (host, not rebuilt): DynamicOps over NBT tags (lists of one number type become arrays).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createNumeric(Number value) {
        // Keeps the tag type of each boxed number, while the game's NbtOps.createNumeric turns any
        // number into a DoubleTag.
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        if (value instanceof Double d) return DoubleTag.valueOf(d);
        // Other numbers (e.g. Gson's lazily parsed ones): whole numbers as int or long, the rest as double.
        BigDecimal big = new BigDecimal(value.toString());
        try {
            long whole = big.longValueExact();
            return whole == (int) whole ? IntTag.valueOf((int) whole) : LongTag.valueOf(whole);
        } catch (ArithmeticException e) {
            return DoubleTag.valueOf(big.doubleValue());
        }
    }

    @Override
    public Tag createInt(int value) { return IntTag.valueOf(value); }

    @Override
    public Tag createLong(long value) { return LongTag.valueOf(value); }

    @Override
    public Tag createFloat(float value) { return FloatTag.valueOf(value); }

    @Override
    public Tag createDouble(double value) { return DoubleTag.valueOf(value); }

    @Override
    public Tag createShort(short value) { return ShortTag.valueOf(value); }

    @Override
    public Tag createByte(byte value) { return ByteTag.valueOf(value); }

    @Override
    public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> list = values.toList();
        if (!list.isEmpty()) {
            byte type = list.get(0).getId();
            boolean same = list.stream().allMatch(t -> t.getId() == type);
            if (same && type == Tag.TAG_INT) return new IntArrayTag(list.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
            if (same && type == Tag.TAG_LONG) return new LongArrayTag(list.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
            if (same && type == Tag.TAG_BYTE) {
                byte[] bytes = new byte[list.size()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = ((NumericTag) list.get(i)).getAsByte();
                return new ByteArrayTag(bytes);
            }
            if (!same) {
                // Mixed element types: each element goes into a compound under the empty key.
                ListTag wrapped = new ListTag();
                // Every element is wrapped here, compounds included, while the game leaves a
                // compound unwrapped unless it is itself a one-entry wrapper under the empty key.
                for (Tag t : list) {
                    CompoundTag c = new CompoundTag();
                    c.put("", t);
                    wrapped.add(c);
                }
                return wrapped;
            }
        }
        ListTag tag = new ListTag();
        tag.addAll(list);
        return tag;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach((k, v) -> tag.put(k.getAsString(), v));
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag n) return DataResult.success(n.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) return DataResult.success(s.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            return DataResult.success(l.stream().map(t -> t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t));
        }
        if (input instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.getAsArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag a) {
            byte[] bytes = a.getAsArray();
            Tag[] tags = new Tag[bytes.length];
            for (int i = 0; i < bytes.length; i++) tags[i] = ByteTag.valueOf(bytes[i]);
            return DataResult.success(Arrays.stream(tags));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c) {
            return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return DynamicOps.convertWith(this, outOps, input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
