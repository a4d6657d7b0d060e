package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.example.network.ArcadeNetworking;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blackjack table's main half: what each seated player's hand looks like to onlookers
 * (cards, the dealer's shown cards with -1 for the hole card, stake, phase, result and payout),
 * synced to clients. BlackjackNetworking mirrors each hand here; seats of players who left are
 * cleared on the server tick.
 */
public class BlackjackBlockEntity extends CompatBlockEntity {
    /** One seat: the player and {@code info} = staked, phase, result, paid. */
    private record Seat(UUID id, String name, List<Integer> cards, List<Integer> dealer, List<Integer> info) {
        /**
         * These field names are what gets saved and synced. Renaming one stops existing seats from
         * decoding.
         */
        static final Codec<Seat> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Seat::id),
                Codec.STRING.fieldOf("name").forGetter(Seat::name),
                Codec.INT.listOf().fieldOf("cards").forGetter(Seat::cards),
                Codec.INT.listOf().fieldOf("dealer").forGetter(Seat::dealer),
                Codec.INT.listOf().fieldOf("info").forGetter(Seat::info)
        ).apply(i, Seat::new));
    }

    /**
     * Keyed by player UUID, so each player has one seat. A LinkedHashMap keeps seating order for
     * hands(). Showing a seated player again keeps their place.
     */
    private final Map<UUID, Seat> seats = new LinkedHashMap<>();

    public BlackjackBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BLACKJACK, pos, state);
    }

    /** Shows a player's hand at the table. */
    public void show(ServerPlayer player, List<Integer> cards, List<Integer> dealerShown, int staked,
                     int phase, int result, int paid) {
        // The lists are copied, so later changes by the caller don't alter the seat. info is
        // always staked, phase, result, paid in that order.
        seats.put(player.getUUID(), new Seat(player.getUUID(), player.getName().getString(),
                List.copyOf(cards), List.copyOf(dealerShown), List.of(staked, phase, result, paid)));
        sync();
    }

    /** Each seated player's name and cards, in seating order, for the table display. */
    public Map<String, List<Integer>> hands() {
        // A fresh map is built on each call, in seating order.
        Map<String, List<Integer>> out = new LinkedHashMap<>();
        for (Seat s : seats.values()) out.put(s.name(), s.cards());
        return out;
    }

    /** Clears a player's seat. */
    public void clear(UUID player) {
        // Syncs only if the player actually had a seat.
        if (seats.remove(player) != null) sync();
    }

    /** Once a second, frees the seats of players who are gone or walked away from the table. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BlackjackBlockEntity be) {
        // Cheap exits come first: no seats, not a 20th game tick, or not a server level. At 20
        // ticks a second this runs once a second.
        if (be.seats.isEmpty() || level.getGameTime() % 20L != 0L || !(level instanceof ServerLevel sl)) return;
        boolean changed = be.seats.keySet().removeIf(id -> {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
            // A seat is freed if its player is offline, in another dimension or out of reach.
            return p == null || p.level() != sl || !ArcadeNetworking.inReach(p, pos);
        });
        // All removals in one pass share a single sync.
        if (changed) be.sync();
    }

    private void sync() {
        setChanged();
        // The packet goes only from a server-side level.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clearing first makes a client update replace the whole table instead of merging into it.
        seats.clear();
        for (Seat seat : input.read("seats", Seat.CODEC.listOf()).orElse(List.of())) {
            seats.put(seat.id(), seat);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Saved as a list in seating order. Loading keys the seats by id again, which restores
        // that order.
        output.store("seats", Seat.CODEC.listOf(), new ArrayList<>(seats.values()));
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives only the seats and reads them through loadAdditional.
        return saveCustomOnly(registries);
    }
}
