package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.CoinPusherSim;
import com.example.block.TallMachineBlock;
import com.example.compat.CompatBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.CoinPusherNetworking;
import com.example.prize.ModPrizes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The coin pusher's lower half. On the server it runs a {@link CoinPusherSim}: a player's token
 * drops a coin, and while the machine is in play the field steps every tick and coins falling into
 * the win tray pay that player. The field reaches nearby clients through
 * {@link CoinPusherNetworking}; on the client {@link #clientState} keeps the latest state for the
 * renderer. The field itself is not saved: a reloaded machine starts with a fresh field.
 */
public class CoinPusherBlockEntity extends CompatBlockEntity {
    /** Ticks between state broadcasts while in play, and while idle. */
    private static final int PLAY_SYNC = 2;
    /**
     * At 20 ticks a second, this sends one update every two seconds when idle.
     */
    private static final int IDLE_SYNC = 40;

    // Server side.
    @Nullable
    private CoinPusherSim sim;
    private boolean active;
    /** The player whose tokens are in play; wins pay them. */
    @Nullable
    private UUID operator;
    private long lastActivity;
    /**
     * Half of MIN_VALUE keeps "tick - lastInsertSimTick" from overflowing. With MIN_VALUE, 0 -
     * MIN_VALUE wraps negative and would block the first token forever.
     */
    private long lastInsertSimTick = Long.MIN_VALUE / 2;
    /** Tickets won since the operator's first token. */
    private int won;
    private final List<Integer> falls = new ArrayList<>();

    // Client side.
    @Nullable
    private CoinPusherNetworking.StatePayload clientState;

    public CoinPusherBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COIN_PUSHER, pos, state);
    }

    private CoinPusherSim sim() {
        // Created lazily because level is null while constructing. The seed mixes position and
        // game time, or 0 without a level.
        if (sim == null) sim = new CoinPusherSim(worldPosition.asLong() ^ (level != null ? level.getGameTime() : 0L));
        return sim;
    }

    /** A player puts in a token: pays {@link ArcadeEconomy#PUSHER_COST} (free in creative) and drops a coin. */
    public void insert(ServerPlayer player) {
        if (!(level instanceof ServerLevel sl)) return;
        CoinPusherSim field = sim();
        // Someone else's game stays theirs until the machine goes idle.
        if (active && operator != null && !operator.equals(player.getUUID())) {
            player.displayClientMessage(Component.translatable("minigamesarcade.coin_pusher.busy")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The slot cools down between tokens; nothing is taken meanwhile.
        if (field.tick() - lastInsertSimTick < ArcadeEconomy.PUSHER_INSERT_COOLDOWN) return;
        boolean free = player.hasInfiniteMaterials();
        // Players with infinite materials skip payment entirely. They are still reported to
        // ArcadeProgress as free.
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.PUSHER_COST)) {
            player.displayClientMessage(Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.PUSHER_COST)
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The coin drops somewhere across the middle of the shelf.
        field.insert(CoinPusherSim.SIZE / 2 + (sl.getRandom().nextDouble() - 0.5) * (CoinPusherSim.SIZE - 5.0));
        lastInsertSimTick = field.tick();
        // won resets only when a new session starts. Further tokens keep the running total.
        if (!active) won = 0;
        active = true;
        operator = player.getUUID();
        // Every token pushes back the idle timeout.
        lastActivity = sl.getGameTime();
        sl.playSound(null, worldPosition.above(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.6F, 1.6F);
        ArcadeProgress.onCoinPusherInsert(player, free);
        broadcast(sl);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CoinPusherBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        CoinPusherSim field = be.sim();
        long now = sl.getGameTime();
        if (!be.active) {
            // Idle machines still broadcast now and then, so players who come near see the field.
            if (now % IDLE_SYNC == 0L) be.broadcast(sl);
            return;
        }
        // Ticket wins from one step are summed into a single stack and one chime. Each capsule
        // pays one common prize on its own.
        int tickets = 0;
        for (CoinPusherSim.Fall fall : field.step()) {
            be.falls.add(CoinPusherNetworking.packFall(fall));
            if (!fall.win()) continue;
            if (fall.type() == CoinPusherSim.CAPSULE) {
                // A tickets value of 0 makes pay hand over the stack instead of crediting tickets.
                be.pay(sl, ModPrizes.randomCommon(sl.getRandom()), 0);
            } else {
                tickets += CoinPusherSim.tickets(fall);
            }
        }
        if (tickets > 0) {
            be.pay(sl, new ItemStack(ArcadeEconomy.prizeItem(), tickets), tickets);
            sl.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5F, 1.8F);
        }
        // Play ends once no token came for a while and the shower has finished.
        if (now - be.lastActivity > ArcadeEconomy.PUSHER_IDLE_TICKS && field.pending() == 0) {
            be.active = false;
            be.operator = null;
            be.broadcast(sl);
        } else if (now % PLAY_SYNC == 0L || !be.falls.isEmpty()) {
            be.broadcast(sl);
        }
    }

    /** Pays the operator, or drops the winnings in front of the machine when they left. */
    private void pay(ServerLevel sl, ItemStack prize, int tickets) {
        // When the operator is offline, winnings drop as items. Such tickets add nothing to won or
        // to progress.
        ServerPlayer player = operator == null ? null : sl.getServer().getPlayerList().getPlayer(operator);
        if (player != null && !player.hasDisconnected()) {
            if (tickets > 0) {
                ArcadeNetworking.giveTickets(player, tickets);
                ArcadeProgress.onCoinPusherPaid(player, tickets);
                won += tickets;
            } else {
                ArcadeNetworking.giveStack(player, prize);
            }
        } else {
            BlockState state = getBlockState();
            // A state without FACING drops the winnings to the north.
            Direction front = state.hasProperty(TallMachineBlock.FACING) ? state.getValue(TallMachineBlock.FACING) : Direction.NORTH;
            Block.popResource(sl, worldPosition.relative(front), prize);
        }
    }

    private void broadcast(ServerLevel sl) {
        CoinPusherSim field = sim();
        // Clients read the HUD by position: won, meter, shower target, pending, next capsule,
        // flash. Keep this order.
        List<Integer> hud = List.of(won, field.meter(), ArcadeEconomy.PUSHER_SHOWER_METER, field.pending(),
                field.nextCapsule(), field.avalanche() ? CoinPusherNetworking.FLASH_AVALANCHE : CoinPusherNetworking.FLASH_NONE);
        CoinPusherNetworking.broadcast(sl, worldPosition, new CoinPusherNetworking.StatePayload(worldPosition.immutable(),
                field.tick(), active, CoinPusherNetworking.packAll(field), List.copyOf(falls), hud));
        // Falls are cleared once sent, so each goes out once.
        falls.clear();
    }

    /** Client: the latest state from the server. */
    public void clientState(CoinPusherNetworking.StatePayload payload) {
        this.clientState = payload;
    }

    /** Client: the latest state from the server, or null before the first. */
    @Nullable
    public CoinPusherNetworking.StatePayload lastState() {
        return clientState;
    }
}
