/*
 * Keeps a world-saved record of which player owns each arcade machine and uses it to reprice and
 * credit visitors' plays. onUse either claims a machine with the Owner Key or stamps the machine a
 * player last used in LAST_USED. current() reads that stamp back, expiring it by dimension, age
 * and distance, so that price, tooDear, onSpent and refund can find the machine being played.
 * onSpent credits the owner's till and remembers the charge in LAST_CHARGE so refund can reverse
 * it. act carries out the owner panel's actions, and the break listeners protect owned machines
 * and drop the till when one is removed.
 */
package com.example.arcade;

import com.example.ModBlocks;
import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.example.hamster.ModHamsters;
import com.example.item.OwnerKeyItem;
import com.example.network.ArcadeNetworking;
import com.example.network.OwnerNetworking;
import com.example.platform.PlayerBlockBreakEvents;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.UseBlockCallback;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Arcade Machine Ownership.
 *
 * <p>Any player can claim an arcade machine by right-clicking it with the
 * Owner Key. The machine then keeps what other players spend on it:
 * <ul>
 *   <li><b>Price multiplier 1–5×</b> — visitors pay {@code price × mult}.
 *   <li>Everything a visitor spends is credited to the machine's till.
 * </ul>
 *
 * <p>The Key's panel exposes the multiplier plus collect / release, and the
 * credit is taken back if a play is refunded.
 */
public final class MachineOwners {

    /**
     * Fifteen minutes in milliseconds (900000); current() drops a usage stamp older than this.
     */
    private static final long USE_MS = 15 * 60_000L;
    /**
     * Radius in blocks; current() compares the squared distance to the block centre against 144.
     */
    private static final double USE_RANGE = 12.0;

    /**
     * Per-machine record, serialised with the saved data.
     *
     * @param owner   owner's UUID as text
     * @param name    owner name (refreshed when the owner themselves uses
     *                the key — so visitors see a current name)
     * @param mult    price multiplier 1–5
     * @param till    accumulated unclaimed tickets
     * @param earned  lifetime takings (stats only)
     * @param plays   lifetime charged plays (stats only)
     */
    public static final class Machine {
        /**
         * The owner is written as a string and every other field is optional with a default, so a
         * record holding only an owner decodes as multiplier 1 with zero counters.
         */
        static final Codec<Machine> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("owner").forGetter(m -> m.owner.toString()),
            Codec.STRING.optionalFieldOf("name", "").forGetter(m -> m.name),
            Codec.INT.optionalFieldOf("mult", 1).forGetter(m -> m.mult),
            Codec.INT.optionalFieldOf("till", 0).forGetter(m -> m.till),
            Codec.INT.optionalFieldOf("earned", 0).forGetter(m -> m.earned),
            Codec.INT.optionalFieldOf("plays", 0).forGetter(m -> m.plays))
            .apply(i, Machine::new));

        /**
         * Final, so a machine's ownership cannot be transferred in place; releasing and
         * re-claiming creates a new record.
         */
        public final UUID owner;
        public String name;
        public int mult;
        public int till;
        public int earned;
        public int plays;

        /**
         * Decoding and claiming both pass through here, so the clamps below apply to saved data as
         * well as new records. An unparseable owner string does not throw; a fixed placeholder
         * UUID is used instead.
         */
        Machine(String owner, String name, int mult, int till, int earned, int plays) {
            UUID u;
            try {
                u = UUID.fromString(owner);
            } catch (IllegalArgumentException e) {
                u = new UUID(0, 0);
            }
            this.owner = u;
            this.name = name;
            // Keeps the multiplier in 1..5, e.g. a stored 7 becomes 5 and 0 becomes 1.
            this.mult = Math.max(1, Math.min(5, mult));
            this.till = Math.max(0, till);
            this.earned = Math.max(0, earned);
            this.plays = Math.max(0, plays);
        }
    }

    /** World-owned map of claimed machines, keyed by dimension + primary pos. */
    public static final class Data extends CompatSavedData {
        /**
         * Decodes the whole table as a string-keyed map of machines; a missing "machines" field
         * yields an empty table.
         */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Machine.CODEC)
                .optionalFieldOf("machines", Map.of())
                .forGetter(d -> d.machines))
            .apply(i, Data::new));
        /**
         * Registration handle that get() uses to load or create the single ownership table.
         */
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "arcade_machine_owners"),
            Data::new, CODEC, DataFixTypes.SAVED_DATA_SCOREBOARD);

        /**
         * Keyed by key(dimension, primary); every reader and writer must build keys the same way
         * or records become unreachable.
         */
        final Map<String, Machine> machines;

        public Data() {
            this(Map.of());
        }

        public Data(Map<String, Machine> machines) {
            // Copied into a HashMap because the incoming map may be the immutable Map.of(), and
            // put/remove are needed later.
            this.machines = new HashMap<>(machines);
        }

        /**
         * Always stored in the overworld's data storage, so one table serves every dimension; the
         * dimension is part of each key instead.
         */
        static Data get(MinecraftServer server) {
            return CompatSavedData.get(server.overworld().getDataStorage(), TYPE);
        }
    }

    /** Last arcade machine a player used, stamped on MAIN-hand use. */
    private record Used(String key, ResourceKey<Level> dimension, BlockPos pos, long ms) {}

    /**
     * Remembers one visitor charge: the machine key, the base price, the total paid and the credit
     * actually added to the till, so refund can undo exactly that amount.
     */
    private record Charge(String key, int base, int total, int credit) {}

    /**
     * Player UUID to last machine used; in memory only, not saved, and cleared on disconnect.
     */
    private static final Map<UUID, Used> LAST_USED = new HashMap<>();
    /**
     * Player UUID to that player's last credited charge; also in memory only.
     */
    private static final Map<UUID, Charge> LAST_CHARGE = new HashMap<>();

    private MachineOwners() {}

    /**
     * Must run once at startup; until it does, no claiming, usage stamps, break protection or
     * cache cleanup take place.
     */
    public static void register() {
        UseBlockCallback.EVENT.register(MachineOwners::onUse);

        // Owned machines can only be broken by their owner or by players
        // with infinite materials; cancelling here keeps the block in the world.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> {
            // Client-side breaks, non-player breakers and other blocks are always allowed through.
            if (!(level instanceof ServerLevel sl)
                || !(player instanceof ServerPlayer sp)
                || !ownable(state)) {
                return true;
            }
            // Resolves the primary position so that breaking any part of a multi-block machine
            // finds the same record.
            Machine m = machine(sl, AmbientMusic.primary(state, pos));
            if (m != null && !canManage(sp, m)) {
                sp.displayClientMessage(
                    Component.translatable("minigamesarcade.owner.protected", m.name)
                        .withStyle(ChatFormatting.RED), true);
                // Returning false cancels the break for players who are neither the owner nor
                // holding infinite materials.
                return false;
            }
            return true;
        });

        // The block is gone: drop the till as tokens and remove the record.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
            if (level instanceof ServerLevel sl && ownable(state)) {
                // Runs only after an allowed break; removed() ignores positions without a record.
                removed(sl, AmbientMusic.primary(state, pos));
            }
        });

        // Usage/charge caches must not leak across disconnects.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> {
            // Run on the server thread through execute so the static maps are changed where the
            // other hooks read them.
            LAST_USED.remove(handler.player.getUUID());
            LAST_CHARGE.remove(handler.player.getUUID());
        }));
    }

    /** Blocks claimable with the Owner Key, built lazily. */
    private static @Nullable Map<Block, Boolean> ownable;

    /**
     * Built on first call and cached, so the mod's blocks must already exist by then. The
     * IdentityHashMap compares Block instances by reference.
     */
    public static boolean ownable(BlockState state) {
        Map<Block, Boolean> m = ownable;
        if (m == null) {
            m = new IdentityHashMap<>();
            for (Block b : new Block[] {
                ModBlocks.ARCADE_CABINET, ModBlocks.GOLDEN_CABINET,
                ModBlocks.BLOCK_SLAYER_CABINET, ModBlocks.BEAR_SNIP_MACHINE,
                ModBlocks.BEELINE_CABINET, ModBlocks.CLAW_MACHINE,
                ModBlocks.SKEE_BALL, ModBlocks.PINBALL_MACHINE,
                ModBlocks.GARDEN_DEFENSE, ModBlocks.PLINKO_MACHINE,
                ModBlocks.COIN_PUSHER, ModBlocks.SLOT_MACHINE,
                ModBlocks.ROULETTE_TABLE, ModBlocks.BLACKJACK_TABLE,
                ModHamsters.RACE_TRACK, ModBlocks.STACKER_MACHINE,
                ModBlocks.PHOTO_BOOTH, ModBlocks.HOOP_SHOT,
                ModBlocks.BOWLING_ALLEY, ModBlocks.DANCE_DASH,
                ModBlocks.AIR_HOCKEY, ModBlocks.WHACK_MACHINE,
                ModBlocks.RACE_CABINET, ModBlocks.CRASH_ROCKET,
                ModBlocks.QUIZ_MACHINE, ModBlocks.SHOOTING_GALLERY,
                ModBlocks.HOOK_A_DUCK
            }) {
                m.put(b, Boolean.TRUE);
            }
            ownable = m;
        }
        return m.containsKey(state.getBlock());
    }

    /**
     * For example, a machine at 0,0,0 in the overworld gets the key "minecraft:overworld|0",
     * because that position packs to 0.
     */
    private static String key(ResourceKey<Level> dimension, BlockPos primary) {
        return dimension.location() + "|" + primary.asLong();
    }

    /** The record for the machine at {@code primary}, or null. Self-heals orphans. */
    public static @Nullable Machine machine(ServerLevel level, BlockPos primary) {
        Data data = Data.get(level.getServer());
        String k = key(level.dimension(), primary);
        Machine m = data.machines.get(k);
        if (m != null && level.isLoaded(primary) && !ownable(level.getBlockState(primary))) {
            data.machines.remove(k); // block replaced out from under the record
            data.setDirty();
            return null;
        }
        return m;
    }

    /**
     * Owners and infinite-material players pass; the latter can manage or break anyone's machine.
     */
    private static boolean canManage(ServerPlayer player, Machine m) {
        return m.owner.equals(player.getUUID()) || player.hasInfiniteMaterials();
    }

    /**
     * Returns PASS in every case except Owner Key use, so the machine's own interaction still runs
     * for ordinary clicks.
     */
    private static InteractionResult onUse(Player player, Level level,
            InteractionHand hand, BlockHitResult hit) {
        if (player.isSpectator()) return InteractionResult.PASS;
        BlockPos clicked = hit.getBlockPos();
        BlockState state = level.getBlockState(clicked);
        boolean key = player.getItemInHand(hand).getItem() instanceof OwnerKeyItem;
        if (!ownable(state)) {
            // Using any other block of this mod in the main hand ends the
            // last-used machine stamp.
            if (player instanceof ServerPlayer && hand == InteractionHand.MAIN_HAND) {
                // Only blocks in this mod's namespace clear the stamp; clicking other mods' or
                // vanilla blocks leaves it in place.
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                if ("minigamesarcade".equals(id.getNamespace())) {
                    LAST_USED.remove(player.getUUID());
                }
            }
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) {
            // On the client a key click still reports SUCCESS, matching the result the server
            // returns.
            return key ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }

        // Made immutable because it is stored in the Used record and the clicked position may be
        // mutable.
        BlockPos primary = AmbientMusic.primary(state, clicked).immutable();
        Machine m = machine(sl, primary);

        if (key) {
            useKey(sp, sl, primary, state, m);
            return InteractionResult.SUCCESS;
        }
        // Usage stamp for pricing/credits — MAIN hand only.
        if (hand == InteractionHand.MAIN_HAND) {
            if (m == null) {
                // Using an unowned machine clears the stamp so later charges are not credited to a
                // previously used owned machine.
                LAST_USED.remove(sp.getUUID());
            } else {
                LAST_USED.put(sp.getUUID(),
                    new Used(key(sl.dimension(), primary), sl.dimension(), primary,
                        System.currentTimeMillis()));
                // The price note is shown only to visitors, and only when they actually pay more
                // than the base price.
                if (m.mult > 1 && !m.owner.equals(sp.getUUID())) {
                    sp.displayClientMessage(
                        Component.translatable("minigamesarcade.owner.price_note",
                            m.name, m.mult).withStyle(ChatFormatting.GOLD), true);
                }
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * Branches three ways: no record means claim; someone else's machine gives a message;
     * otherwise the owner panel opens.
     */
    private static void useKey(ServerPlayer player, ServerLevel level, BlockPos primary,
                               BlockState state, @Nullable Machine m) {
        if (m == null) {
            Data data = Data.get(level.getServer());
            if (!player.hasInfiniteMaterials()) {
                // Counts this player's machines across all dimensions by scanning the whole table;
                // infinite-material players skip the 64-machine cap.
                int owned = 0;
                for (Machine other : data.machines.values())
                    if (other.owner.equals(player.getUUID())) owned++;
                if (owned >= 64) {
                    player.displayClientMessage(
                        Component.translatable("minigamesarcade.owner.too_many", 64)
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
            }
            // A fresh claim starts at multiplier 1 with an empty till and zero stats.
            m = new Machine(player.getUUID().toString(), player.getName().getString(),
                1, 0, 0, 0);
            data.machines.put(key(level.dimension(), primary), m);
            data.setDirty();
            level.playSound(null, primary, SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 0.7F, 1.5F);
            level.playSound(null, primary, SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.BLOCKS, 0.5F, 1.2F);
            level.sendParticles(ParticleTypes.WAX_ON,
                primary.getX() + 0.5, primary.getY() + 1.0, primary.getZ() + 0.5,
                16, 0.45, 0.7, 0.45, 0.0);
            player.sendSystemMessage(
                Component.translatable("minigamesarcade.owner.claimed", state.getBlock().getName())
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        if (!canManage(player, m)) {
            player.displayClientMessage(
                Component.translatable("minigamesarcade.owner.owned_by", m.name)
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        // Only the real owner's name is refreshed; an infinite-material manager opening the panel
        // leaves it unchanged.
        if (m.owner.equals(player.getUUID())) m.name = player.getName().getString();
        OwnerNetworking.sendPanel(player, primary, state, m);
    }

    // =========================================================================
    // Panel actions
    // =========================================================================

    /**
     * Actions: 0 sets the multiplier, 1 collects the till, 2 releases the machine.
     *
     * @return false if the action was refused or the machine was released.
     */
    public static boolean act(ServerPlayer player, BlockPos primary, int action, int value) {
        // Rechecks chunk loading, reach, block type and permission, because the action arrives
        // from a panel that may be stale.
        ServerLevel level = (ServerLevel) player.level();
        if (!level.isLoaded(primary) || !ArcadeNetworking.inReach(player, primary)) return false;
        BlockState state = level.getBlockState(primary);
        Machine m = ownable(state) ? machine(level, primary) : null;
        if (m == null || !canManage(player, m)) return false;
        Data data = Data.get(level.getServer());
        switch (action) {
            case 0 -> {
                // Clamps the requested multiplier, so a value of 9 becomes 5 and a value of -2
                // becomes 1.
                m.mult = Math.max(1, Math.min(5, value));
                data.setDirty();
            }
            case 1 -> collect(player, level, primary, m);
            case 2 -> {
                // The till is paid out to the acting player before the record is deleted, so
                // release never discards tokens.
                collect(player, level, primary, m);
                data.machines.remove(key(level.dimension(), primary));
                data.setDirty();
                level.playSound(null, primary, SoundEvents.IRON_DOOR_OPEN,
                    SoundSource.BLOCKS, 0.7F, 0.9F);
                player.sendSystemMessage(
                    Component.translatable("minigamesarcade.owner.released", state.getBlock().getName())
                        .withStyle(ChatFormatting.GRAY));
                // False tells the caller the machine is gone, so no refreshed panel is sent.
                return false;
            }
            default -> {}
        }
        // Resends the panel so the client shows the new multiplier or the emptied till.
        OwnerNetworking.sendPanel(player, primary, state, m);
        return true;
    }

    private static void collect(ServerPlayer player, ServerLevel level,
                                BlockPos primary, Machine m) {
        // An empty till does nothing, giving no sounds and no progress award.
        if (m.till <= 0) return;
        int tokens = m.till;
        // The till is zeroed before the items are handed out.
        m.till = 0;
        Data.get(level.getServer()).setDirty();
        ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), tokens);
        level.playSound(null, primary, SoundEvents.CHAIN_FALL, SoundSource.BLOCKS, 0.7F, 1.3F);
        level.playSound(null, primary, SoundEvents.EXPERIENCE_ORB_PICKUP,
            SoundSource.BLOCKS, 0.6F, 1.0F);
        // Only the real owner earns the progress entry, not an infinite-material manager
        // collecting for them.
        if (m.owner.equals(player.getUUID()))
            ArcadeProgress.award(player, "arcade_tycoon", "collected");
    }

    /** Block-break listener: drop the till as tokens and remove the record. */
    private static void removed(ServerLevel level, BlockPos primary) {
        Data data = Data.get(level.getServer());
        // Removing first means a second call for the same position finds nothing and drops
        // nothing.
        Machine m = data.machines.remove(key(level.dimension(), primary));
        if (m == null) return;
        data.setDirty();
        int left = m.till;
        while (left > 0) {
            // Splits the till into stacks of at most 64; a till of 150 drops 64, 64 and 22.
            int n = Math.min(64, left);
            left -= n;
            Block.popResource(level, primary,
                new ItemStack(ArcadeEconomy.playItem(), n));
        }
    }

    // =========================================================================
    // Summary — every machine this player owns, in all dimensions
    // =========================================================================

    /** Sums the caller's machines. @return number of machines owned. */
    public static int summary(ServerPlayer player) {
        // Totals across every dimension, because the table is shared; the count decides which
        // message is sent.
        int count = 0, till = 0, earned = 0;
        for (Machine m : Data.get(player.level().getServer()).machines.values()) {
            if (!m.owner.equals(player.getUUID())) continue;
            count++;
            till += m.till;
            earned += m.earned;
        }
        player.sendSystemMessage(Component.translatable(
            count == 0 ? "minigamesarcade.owner.summary_none"
                : "minigamesarcade.owner.summary", count, till, earned)
            .withStyle(ChatFormatting.GOLD));
        return count;
    }

    // =========================================================================
    // Reward hooks
    // =========================================================================

    private static @Nullable Machine current(ServerPlayer player) {
        // No stamp means the player is not at an owned machine, so callers fall back to the base
        // price and no credit.
        Used u = LAST_USED.get(player.getUUID());
        if (u == null) return null;
        ServerLevel level = (ServerLevel) player.level();
        // A stamp is discarded on a dimension change, after USE_MS, or beyond USE_RANGE of the
        // block centre; a player 13 blocks away gives 169 > 144, which clears it.
        if (level.dimension() != u.dimension()
            || System.currentTimeMillis() - u.ms() > USE_MS
            || player.distanceToSqr(u.pos().getX() + 0.5, u.pos().getY() + 0.5,
                u.pos().getZ() + 0.5) > USE_RANGE * USE_RANGE) {
            LAST_USED.remove(player.getUUID());
            return null;
        }
        Machine m = machine(level, u.pos());
        // Clears the stamp if the record has vanished, for example after a release or a
        // self-healed orphan.
        if (m == null) LAST_USED.remove(player.getUUID());
        return m;
    }

    /** The price the player pays at the machine they last used. */
    public static int price(ServerPlayer player, int base) {
        Machine m = current(player);
        // With base 3 and multiplier 4 a visitor pays 12, while the owner, or anyone without a
        // valid stamp, pays 3.
        return m == null || m.owner.equals(player.getUUID()) ? base : base * m.mult;
    }

    /** Chatter for the "not enough tokens" path of a visitor's play. */
    public static void tooDear(ServerPlayer player, int total) {
        // Sends nothing when the player is not at an owned machine.
        Machine m = current(player);
        if (m != null) {
            player.sendSystemMessage(
                Component.translatable("minigamesarcade.owner.too_dear", m.name, total)
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** Called once per charged play. Visitors' plays credit the machine's
     *  till (capped at 9999) and record the charge so a refunded play can
     *  be reversed exactly. */
    public static void onSpent(ServerPlayer player, int base, int total) {
        Machine m = current(player);
        // Clearing LAST_CHARGE here stops a later refund from reversing an older visitor charge.
        if (m == null || m.owner.equals(player.getUUID())) {
            LAST_CHARGE.remove(player.getUUID());
            return;
        }
        // Limits the credit so the till reaches at most 9999; with a till of 9990 and a total of
        // 20 the credit is 9.
        int credit = Math.min(9999 - m.till,
            total * 100 / 100);
        // Stops a till already above 9999 from producing a negative credit.
        credit = Math.max(0, credit);
        m.till += credit;
        m.earned += credit;
        m.plays++;
        Data.get(player.level().getServer()).setDirty();
        // current() has just validated this stamp, so the charge records the same machine key that
        // was credited.
        Used u = LAST_USED.get(player.getUUID());
        LAST_CHARGE.put(player.getUUID(),
            new Charge(u == null ? "" : u.key(), base, total, credit));
    }

    /** Reverses {@link #onSpent} for an aborted play. @return tokens to refund. */
    public static int refund(ServerPlayer player, int base) {
        // A charge is reversed only when the base price matches. It is removed before use, so
        // repeating the refund takes the fallback path.
        Charge c = LAST_CHARGE.get(player.getUUID());
        if (c != null && c.base() == base) {
            LAST_CHARGE.remove(player.getUUID());
            Data data = Data.get(player.level().getServer());
            Machine m = data.machines.get(c.key());
            if (m != null) {
                // The amount taken back is limited by the current till, so a till of 5 with a
                // credit of 12 returns 5 from the till.
                int back = Math.min(m.till, c.credit());
                m.till -= back;
                m.earned = Math.max(0, m.earned - back);
                m.plays = Math.max(0, m.plays - 1);
                data.setDirty();
            }
            // Returns the full multiplied total the player actually paid, not the base price.
            return c.total();
        }
        // No matching charge: take this play's share back from the till of
        // the machine the player is currently using, if a visitor's.
        Machine at = current(player);
        if (at != null && !at.owner.equals(player.getUUID())) {
            int back = Math.min(at.till, base * 100 / 100);
            at.till -= back;
            at.earned = Math.max(0, at.earned - back);
            Data.get(player.level().getServer()).setDirty();
        }
        return base;
    }
}
