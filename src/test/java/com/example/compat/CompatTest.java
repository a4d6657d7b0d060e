/*
 * Checks the compat helpers against real vanilla types: ValueOutput and ValueInput over a
 * CompoundTag, including defaults and codec-backed lists; ShapeCompat.rotateHorizontal turning a
 * north-facing shape to the four horizontal facings; and StreamCodecCompat.composite
 * round-tripping a nine-field record.
 */
package com.example.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;

import io.netty.buffer.Unpooled;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.junit.jupiter.api.Test;

class CompatTest {

    /**
     * A registry provider whose lookup finds nothing; enough here because the codecs used never
     * look up a registry entry.
     */
    private static final HolderLookup.Provider NO_REGISTRIES = new HolderLookup.Provider() {
        @Override
        public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(
                net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
            return Optional.empty();
        }
    };

    @Test
    void valueInputDefaultsApplyOnlyToAbsentOrOtherKindsOfKeys() {
        CompoundTag tag = new CompoundTag();
        ValueOutput out = new ValueOutput(tag, NO_REGISTRIES);
        out.putInt("lives", 0);
        out.putLong("finish", 12L);
        out.putString("name", "Ann");
        out.putBoolean("open", false);

        ValueInput in = new ValueInput(tag, NO_REGISTRIES);
        // A stored zero comes back as zero: the default is used only when the key is absent or
        // holds another kind of tag, as the next lines check with a missing key, a string read as
        // a long and an int read as a string.
        assertEquals(0, in.getIntOr("lives", 5));
        assertEquals(5, in.getIntOr("missing", 5));
        assertEquals(12L, in.getLongOr("finish", -10000L));
        assertEquals(-10000L, in.getLongOr("name", -10000L));
        assertEquals("Ann", in.getStringOr("name", ""));
        assertEquals("", in.getStringOr("lives", ""));
        assertEquals(false, in.getBooleanOr("open", true));
        // An int stored under the key is not an int array, so the array read is empty rather than
        // a one-element array.
        assertEquals(Optional.empty(), in.getIntArray("lives"));
    }

    @Test
    void readAndStoreRoundTripThroughACodec() {
        CompoundTag tag = new CompoundTag();
        ValueOutput out = new ValueOutput(tag, NO_REGISTRIES);
        out.store("bets", Codec.INT.listOf(), List.of(3, 0, 7));
        out.putIntArray("table", new int[] {1, 2});

        ValueInput in = new ValueInput(tag, NO_REGISTRIES);
        assertEquals(List.of(3, 0, 7), in.read("bets", Codec.INT.listOf()).orElseThrow());
        // An int array written as such reads back as a list through the codec.
        assertEquals(List.of(1, 2), in.read("table", Codec.INT.listOf()).orElseThrow());
        assertArrayEquals(new int[] {1, 2}, in.getIntArray("table").orElseThrow());
        // Unreadable data is empty, not an error.
        assertEquals(Optional.empty(), in.read("table", Codec.STRING));
    }

    @Test
    void aNorthShapeTurnsToAllFourFacings() {
        // A strip along the north edge: full width in x, a quarter block deep in z.
        VoxelShape frontStrip = Shapes.box(0, 0, 0, 1, 0.5, 0.25);
        Map<Direction, VoxelShape> shapes = ShapeCompat.rotateHorizontal(frontStrip);

        assertEquals(4, shapes.size());
        assertEquals(new AABB(0, 0, 0, 1, 0.5, 0.25), shapes.get(Direction.NORTH).bounds());
        // Turned to face east, the quarter-deep north strip becomes x from 0.75 to 1 with full
        // depth in z; south puts it at z 0.75 to 1 and west at x 0 to 0.25.
        assertEquals(new AABB(0.75, 0, 0, 1, 0.5, 1), shapes.get(Direction.EAST).bounds());
        assertEquals(new AABB(0, 0, 0.75, 1, 0.5, 1), shapes.get(Direction.SOUTH).bounds());
        assertEquals(new AABB(0, 0, 0, 0.25, 0.5, 1), shapes.get(Direction.WEST).bounds());
    }

    record Nine(int a, int b, int c, int d, int e, int f, int g, int h, String name) {
    }

    @Test
    void aRecordOfNineFieldsRoundTrips() {
        // INT and VAR_INT fields are mixed: -2 goes through the fixed four-byte INT and 80000
        // needs a multi-byte var-int, so field order and widths must match on both sides.
        StreamCodec<FriendlyByteBuf, Nine> codec = StreamCodecCompat.composite(
                ByteBufCodecs.VAR_INT, Nine::a, ByteBufCodecs.INT, Nine::b, ByteBufCodecs.VAR_INT, Nine::c,
                ByteBufCodecs.VAR_INT, Nine::d, ByteBufCodecs.VAR_INT, Nine::e, ByteBufCodecs.VAR_INT, Nine::f,
                ByteBufCodecs.VAR_INT, Nine::g, ByteBufCodecs.VAR_INT, Nine::h, ByteBufCodecs.STRING_UTF8, Nine::name,
                Nine::new);
        Nine value = new Nine(1, -2, 300, 4, 5, 6, 7, 80000, "ninth");
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        assertEquals(value, codec.decode(buf));
        // No bytes left after decoding shows the decoder read exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
    }
}
