/*
 * Runs a four-lane betting race at a track block. use() charges each player's stake, fills a
 * random open lane and moves the track from idle to lobby. tick() then moves lobby to racing to
 * result and back to idle, measuring each phase from phaseStart in game time. start() fills empty
 * lanes with house runners, fixes the finishing places and draws the seed. finish() pays out
 * tickets and records wins. Clients rebuild the race from getUpdateTag, and HamsterRace turns the
 * seed and places into each runner's motion.
 */
package com.example.hamster;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.MachineOwners;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.example.network.ArcadeNetworking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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
 * A hamster race track: takes stakes for four runners, then runs the whole race as one
 * seeded timeline server-side; clients get the seed and phase through the update tag.
 */
public class HamsterRaceBlockEntity extends CompatBlockEntity {

    /** One runner. Empty lanes get a house runner at start. */
    public static final class Lane {
        /**
         * An empty name marks an open lane; empty() tests only this field.
         */
        public String name = "";
        public String backer = "";
        public int look;
        /** This runner's win count (0 for house runners). */
        public int wins;
        /** Finishing place, 0-3. */
        public int place;

        /**
         * UUID of the backing player; house runners keep null. It stops a second entry and finds
         * the player to pay at the finish.
         */
        @Nullable UUID player;
        /**
         * free is set when the player has infinite materials and paid no stake; own when the
         * runner is the held hamster item; named when that item had a custom name, which recordWin
         * uses to find it again.
         */
        boolean free, own, named;

        public boolean empty() {
            return name.isEmpty();
        }
    }

    /**
     * This instance's own Random picks the lane, house looks and names, the place order and the
     * seed.
     */
    private final Random random = new Random();
    private final Lane[] lanes = new Lane[HamsterRace.LANES];
    /** The stake per runner, chosen between races. */
    private int stake = HamsterRace.STAKES[0];
    private int phase = HamsterRace.PHASE_IDLE;
    /**
     * Game time when the current phase began; tick() derives elapsed time from it.
     */
    private long phaseStart;
    /**
     * Drawn in start(); with each lane's place it fixes all finish ticks through HamsterRace.
     */
    private long seed;

    public HamsterRaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModHamsters.RACE_TRACK_ENTITY, pos, state);
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = new Lane();
        }
    }

    public Lane lane(int i) {
        return lanes[i];
    }

    public int phase() {
        return phase;
    }

    public int stake() {
        return stake;
    }

    public long phaseStart() {
        return phaseStart;
    }

    public long seed() {
        return seed;
    }

    /** Right-click: sneak to cycle the stake between races, otherwise enter a runner. */
    public void use(ServerPlayer player) {
        // Reach is checked against all four track positions, not only the block itself.
        if (!(level instanceof ServerLevel server) || !inReach(player)) {
            return;
        }
        // Entries and stake changes are refused once the race has started and until the result
        // clears.
        if (phase == HamsterRace.PHASE_RACING || phase == HamsterRace.PHASE_RESULT) {
            player.displayClientMessage(Component.translatable("minigamesarcade.hamster_race.running")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        // The stake can only change while idle, because lobby entrants have already paid the
        // current stake. Example: stake 2 gives at 1 and the next stake is STAKES[2] = 5, while 5
        // wraps to 1. The click pitch rises with at.
        if (phase == HamsterRace.PHASE_IDLE && player.isShiftKeyDown()) {
            int at = 0;
            for (int i = 0; i < HamsterRace.STAKES.length; i++) {
                if (HamsterRace.STAKES[i] == stake) {
                    at = i;
                }
            }
            stake = HamsterRace.STAKES[(at + 1) % HamsterRace.STAKES.length];
            server.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.BLOCKS, 0.5F, 1.0F + at * 0.2F);
            player.displayClientMessage(Component.translatable("minigamesarcade.hamster_race.stake", stake)
                    .withStyle(ChatFormatting.GOLD), true);
            sync();
            return;
        }
        // One pass collects the open lanes and rejects a player already backing a lane.
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < lanes.length; i++) {
            if (player.getUUID().equals(lanes[i].player)) {
                player.displayClientMessage(Component.translatable("minigamesarcade.hamster_race.already")
                        .withStyle(ChatFormatting.YELLOW), true);
                return;
            }
            if (lanes[i].empty()) {
                open.add(i);
            }
        }
        // When the track is full this returns before any payment is taken.
        if (open.isEmpty()) {
            return;
        }
        boolean free = player.hasInfiniteMaterials();
        // takeItems takes stake play items; on failure the message shows the price MachineOwners
        // gives for this player.
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), stake)) {
            player.displayClientMessage(Component.translatable("minigamesarcade.coin.need", MachineOwners.price(player, stake))
                    .withStyle(ChatFormatting.RED), true);
            server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.4F, 0.6F);
            return;
        }
        // The lane is picked at random among the open ones, so players cannot pick a position.
        Lane lane = lanes[open.get(random.nextInt(open.size()))];
        ItemStack held = player.getMainHandItem();
        // With a hamster item in the main hand, that hamster runs and its look and win count are
        // copied. An unnamed item races as the player's name plus "'s". Otherwise a random racer
        // with a free house name is backed.
        lane.own = held.getItem() instanceof HamsterItem;
        if (lane.own) {
            lane.look = HamsterItem.look(held, server.getRandom()).pack();
            lane.wins = held.getOrDefault(ModHamsters.WINS, 0);
            Component custom = held.get(DataComponents.CUSTOM_NAME);
            lane.named = custom != null;
            lane.name = custom != null ? clip(custom.getString()) : clip(player.getName().getString() + "'s");
        } else {
            lane.look = HamsterLook.randomRacer(random).pack();
            lane.name = houseName();
        }
        lane.backer = player.getName().getString();
        lane.player = player.getUUID();
        lane.free = free;
        // Only the first entry opens the lobby and starts its timer; later entries don't extend
        // it.
        if (phase == HamsterRace.PHASE_IDLE) {
            phase = HamsterRace.PHASE_LOBBY;
            phaseStart = server.getGameTime();
        }
        ArcadeProgress.award(player, "hamster_race", "played");
        server.playSound(null, worldPosition, SoundEvents.RABBIT_AMBIENT, SoundSource.BLOCKS, 0.8F, 1.7F);
        server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.BLOCKS, 0.5F, 1.2F);
        player.displayClientMessage(Component.translatable(lane.own
                ? "minigamesarcade.hamster_race.entered" : "minigamesarcade.hamster_race.backed", lane.name)
                .withStyle(ChatFormatting.GREEN), true);
        sync();
    }

    /**
     * False if the block state is no longer a race block. Otherwise each of four positions
     * stepping along HamsterRaceBlock.along is tested.
     */
    private boolean inReach(ServerPlayer player) {
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof HamsterRaceBlock)) {
            return false;
        }
        for (int part = 0; part < 4; part++) {
            if (ArcadeNetworking.inReach(player, worldPosition.relative(HamsterRaceBlock.along(state), part))) {
                return true;
            }
        }
        return false;
    }

    /** +1 win on the player's matching hamster item (matched by look and name). */
    private static void recordWin(ServerPlayer player, Lane lane) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            HamsterLook look = stack.getItem() instanceof HamsterItem ? HamsterItem.peek(stack) : null;
            if (look == null || look.pack() != lane.look) {
                continue;
            }
            Component custom = stack.get(DataComponents.CUSTOM_NAME);
            // An unnamed stack is skipped when the lane was named. A named stack is skipped when
            // its clipped name differs from the lane's name.
            if (custom == null ? lane.named : !clip(custom.getString()).equals(lane.name)) {
                continue;
            }
            stack.set(ModHamsters.WINS, stack.getOrDefault(ModHamsters.WINS, 0) + 1);
            return;
        }
    }

    /**
     * Strips whitespace, uses "Hamster" for a blank name and cuts the rest to 14 characters.
     * Example: " Sir Squeaks-a-Lot " becomes "Sir Squeaks-a-".
     */
    private static String clip(String name) {
        String s = name.strip();
        return s.isEmpty() ? "Hamster" : (s.length() > 14 ? s.substring(0, 14) : s);
    }

    /**
     * Names already on a lane are removed so no two runners share one. There are 16 house names
     * and 4 lanes, so the list is never empty.
     */
    private String houseName() {
        List<String> names = new ArrayList<>(List.of(HamsterRace.HOUSE_NAMES));
        for (Lane l : lanes) {
            names.remove(l.name);
        }
        return names.get(random.nextInt(names.size()));
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, HamsterRaceBlockEntity be) {
        if (level instanceof ServerLevel server) {
            be.tick(server);
        }
    }

    private void tick(ServerLevel server) {
        long t = server.getGameTime() - phaseStart;
        BlockPos at = worldPosition;
        switch (phase) {
            case HamsterRace.PHASE_LOBBY -> {
                boolean full = true;
                for (Lane l : lanes) {
                    full &= !l.empty();
                }
                // The race starts as soon as all four lanes are taken, or once LOBBY_TICKS have
                // passed.
                if (full || t >= HamsterRace.LOBBY_TICKS) {
                    start(server);
                }
            }
            case HamsterRace.PHASE_RACING -> {
                // run counts from the end of the 30-tick countdown. It is negative during the
                // countdown, which beeps at t = 0, 10 and 20.
                long run = t - HamsterRace.COUNTDOWN_TICKS;
                if (run < 0) {
                    if (t % 10 == 0) {
                        server.playSound(null, at, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.7F, 0.8F);
                    }
                } else if (run == 0) {
                    server.playSound(null, at, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.9F, 1.6F);
                    server.playSound(null, at, SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.7F, 1.3F);
                } else {
                    // Footstep patter every third tick while the race runs.
                    if (run % 3 == 0 && run < HamsterRace.raceTicks(seed)) {
                        server.playSound(null, at, SoundEvents.WOOL_STEP, SoundSource.BLOCKS, 0.35F,
                                1.7F + random.nextFloat() * 0.3F);
                    }
                    // A rising roll as the leader nears the line.
                    int home = HamsterRace.finishTick(seed, 0);
                    // Plays on even ticks between 65% and 100% of the winner's finish tick, with
                    // pitch rising from 0.9 toward 1.9. Example: with home 200 it runs from 132 to
                    // 198, and at run 180 the pitch is 0.9 + 50/70 ≈ 1.61.
                    if (run > home * 0.65 && run < home && run % 2 == 0) {
                        server.playSound(null, at, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS,
                                0.35F, 0.9F + (run - home * 0.65F) / (home * 0.35F));
                    }
                    if (run == HamsterRace.finishTick(seed, 0)) {
                        // The instant first place crosses the line: fanfare and particles.
                        server.playSound(null, at, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 1.0F, 1.4F);
                        server.playSound(null, at, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.5F, 1.5F);
                        server.playSound(null, at, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 0.7F, 1.2F);
                        server.playSound(null, at, SoundEvents.VILLAGER_CELEBRATE, SoundSource.BLOCKS, 0.6F, 1.3F);
                        server.sendParticles(ParticleTypes.WAX_ON, at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5,
                                14, 0.7, 0.2, 0.7, 0.0);
                    }
                    // Waits 6 ticks past the last place's finish, so the last runner is seen
                    // crossing before payouts.
                    if (run >= HamsterRace.raceTicks(seed) + 6) {
                        finish(server);
                    }
                }
            }
            case HamsterRace.PHASE_RESULT -> {
                // After RESULT_TICKS every lane is replaced by a fresh Lane, which clears names,
                // backers and places; the stake is kept.
                if (t >= HamsterRace.RESULT_TICKS) {
                    for (int i = 0; i < lanes.length; i++) {
                        lanes[i] = new Lane();
                    }
                    phase = HamsterRace.PHASE_IDLE;
                    phaseStart = server.getGameTime();
                    sync();
                }
            }
            default -> { }
        }
    }

    /**
     * Empty lanes are filled in lane order, so each houseName call sees the names given just
     * before.
     */
    private void start(ServerLevel server) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < lanes.length; i++) {
            Lane l = lanes[i];
            if (l.empty()) {
                l.look = HamsterLook.randomRacer(random).pack();
                l.name = houseName();
            }
            order.add(i);
        }
        // Places are a shuffled 0..3, decided here apart from the seed; the seed only shapes
        // timing and motion.
        Collections.shuffle(order, random);
        for (int place = 0; place < order.size(); place++) {
            lanes[order.get(place)].place = place;
        }
        seed = random.nextLong();
        phase = HamsterRace.PHASE_RACING;
        phaseStart = server.getGameTime();
        sync();
    }

    /**
     * The winner's name is read from place 0 for every lane, including house lanes.
     */
    private void finish(ServerLevel server) {
        String winner = "";
        for (Lane l : lanes) {
            if (l.place == 0) {
                winner = l.name;
            }
            // House lanes and backers who are offline get no payout or message.
            ServerPlayer player = l.player == null ? null : server.getServer().getPlayerList().getPlayer(l.player);
            if (player == null) {
                continue;
            }
            // Example with stake 5: first place gets 15 tickets, second gets 5, third and fourth
            // get 0.
            int tickets = l.place == 0 ? stake * HamsterRace.WIN_PAYS
                    : l.place == 1 ? stake * HamsterRace.PLACE_PAYS : 0;
            if (tickets > 0) {
                ArcadeNetworking.giveTickets(player, tickets);
            }
            // A win is recorded on an item only when the player raced their own hamster.
            if (l.place == 0) {
                ArcadeProgress.award(player, "hamster_champion", "won");
                if (l.own) {
                    recordWin(player, l);
                }
                server.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 1.4F);
            }
            if (tickets > 0) {
                server.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 1.2F);
            }
            // The message key is suffixed with the place, 0 to 3.
            player.displayClientMessage(Component.translatable(
                    "minigamesarcade.hamster_race.place." + l.place, l.name, tickets)
                    .withStyle(l.place == 0 ? ChatFormatting.GOLD
                            : l.place == 1 ? ChatFormatting.GREEN : ChatFormatting.GRAY), true);
        }
        Component call = Component.translatable("minigamesarcade.hamster_race.winner", winner)
                .withStyle(ChatFormatting.YELLOW);
        // Bystanders within 10 blocks (squared distance under 100) who backed no lane see the
        // winner line.
        for (ServerPlayer near : server.players()) {
            boolean racing = false;
            for (Lane l : lanes) {
                racing |= near.getUUID().equals(l.player);
            }
            if (!racing && near.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                    worldPosition.getZ() + 0.5) < 100.0) {
                near.displayClientMessage(call, true);
            }
        }
        phase = HamsterRace.PHASE_RESULT;
        phaseStart = server.getGameTime();
        sync();
    }

    /**
     * setChanged marks the block for saving. The block update sends the packet built from
     * getUpdateTag, which is how clients see each state change.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A saved stake not listed in STAKES falls back to the first stake.
        int saved = input.getIntOr("stake", HamsterRace.STAKES[0]);
        stake = HamsterRace.STAKES[0];
        for (int s : HamsterRace.STAKES) {
            if (s == saved) {
                stake = s;
            }
        }
        phase = input.getIntOr("phase", HamsterRace.PHASE_IDLE);
        phaseStart = input.getLongOr("start", 0);
        seed = input.getLongOr("seed", 0);
        // Lanes missing from the tag load as empty, because getUpdateTag skips empty lanes; this
        // clears lanes on the client when the server resets them.
        for (int i = 0; i < lanes.length; i++) {
            Lane l = lanes[i];
            l.name = input.getStringOr("n" + i, "");
            l.backer = input.getStringOr("b" + i, "");
            l.look = input.getIntOr("l" + i, 0);
            l.wins = input.getIntOr("v" + i, 0);
            l.place = input.getIntOr("p" + i, 0);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only the stake is written here; phase, seed and lanes are written by getUpdateTag.
        output.putInt("stake", stake);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Builds on the saved data (the stake) and adds the phase timing, the seed and each filled
        // lane. The UUID and the free, own and named flags are not sent.
        CompoundTag tag = saveCustomOnly(registries);
        tag.putInt("phase", phase);
        tag.putLong("start", phaseStart);
        tag.putLong("seed", seed);
        for (int i = 0; i < lanes.length; i++) {
            Lane l = lanes[i];
            if (!l.empty()) {
                tag.putString("n" + i, l.name);
                tag.putString("b" + i, l.backer);
                tag.putInt("l" + i, l.look);
                tag.putInt("v" + i, l.wins);
                tag.putInt("p" + i, l.place);
            }
        }
        return tag;
    }
}
