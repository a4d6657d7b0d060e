/*
 * Runs the server side of a prize wheel cabinet, from opening the wheel screen to paying out a
 * landed spin. A spin request is checked for tier range, a loaded position within reach, an idle
 * wheel and a 1500 ms per-player cooldown. It is then paid with tickets unless the player holds a
 * free-spin credit for that tier or is creative, and only then is a segment rolled and the
 * animation started on the block entity. resolve later reads the stored result, builds tier-scaled
 * prizes, hands them over or drops them, and plays effects. LAST_SPIN and FREE are shared
 * per-player maps keyed by UUID, and register must run before any packets flow.
 */
package com.example.network;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.PrizeWheel;
import com.example.block.PrizeWheelBlock;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.prize.ModPrizes;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class WheelNetworking {
    /**
     * One shared generator drives the segment roll, spin length, turn count, landing offset and
     * skin picks.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Wall-clock millis of each player's last accepted spin, used for the 1500 ms gap; the entry
     * is removed when the player disconnects.
     */
    private static final Map<UUID, Long> LAST_SPIN = new ConcurrentHashMap<>();
    /**
     * At most one free-spin credit per player, since a new SPIN_AGAIN result overwrites the old
     * one. A credit leaves only when it is used or found expired, not on disconnect.
     */
    private static final Map<UUID, FreeSpin> FREE = new ConcurrentHashMap<>();

    /**
     * until is an absolute System.currentTimeMillis() deadline; tier is the only tier the credit
     * pays for.
     */
    private record FreeSpin(int tier, long until) {}

    /**
     * Both payload ids share the "minigamesarcade" namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Server-to-client payload that opens the wheel at pos; freeTier carries the credited tier, or
     * -1 when there is none.
     */
    public record OpenPayload(BlockPos pos, int freeTier) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("wheel_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenPayload::pos, ByteBufCodecs.VAR_INT, OpenPayload::freeTier, OpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client-to-server spin request; the codec accepts any int tier, so range checking is left to
     * handleSpin.
     */
    public record SpinPayload(BlockPos pos, int tier) implements CustomPacketPayload {
        public static final Type<SpinPayload> TYPE = new Type<>(id("wheel_spin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SpinPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SpinPayload::pos, ByteBufCodecs.VAR_INT, SpinPayload::tier, SpinPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private WheelNetworking() {}

    /**
     * Registers both payload types before the receiver that decodes SpinPayload.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpinPayload.TYPE, SpinPayload.CODEC);

        // The handler does not touch the world itself; it queues handleSpin on the server's
        // executor so world and block entity access happens in server task order.
        ServerPlayNetworking.registerGlobalReceiver(SpinPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleSpin(player, payload));
        });
        // Only the cooldown entry is dropped, so an unexpired free-spin credit survives a
        // reconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            LAST_SPIN.remove(handler.player.getUUID()));
    }

    /** The tier a player may spin for free (spin-again), or -1. */
    private static int freeTier(ServerPlayer player) {
        // Credits expire lazily: nothing sweeps FREE, so a stale entry is removed only when it is
        // looked up here.
        FreeSpin credit = FREE.get(player.getUUID());
        if (credit == null) return -1;
        // The comparison is strict, so a credit is still valid at exactly its until millisecond.
        if (System.currentTimeMillis() > credit.until()) {
            FREE.remove(player.getUUID());
            return -1;
        }
        return credit.tier();
    }

    /**
     * A busy wheel gets only a message and no packet. When the position holds no wheel block
     * entity, the instanceof test fails and the open packet is still sent.
     */
    public static void open(ServerPlayer player, BlockPos center) {
        ServerLevel level = (ServerLevel) player.level();
        if (level.getBlockEntity(center) instanceof PrizeWheelBlockEntity be && be.busy(level.getGameTime())) {
            player.displayClientMessage(
                Component.translatable("minigamesarcade.wheel.busy").withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        // A null player argument means the chime is sent to everyone nearby, the opener included.
        level.playSound(null, center, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5F, 1.3F);
        // Calling freeTier here can also purge an expired credit before the client sees it.
        ServerPlayNetworking.send(player, new OpenPayload(center, freeTier(player)));
    }

    /**
     * Every rejection happens before any tickets are taken, so a refused request costs nothing and
     * does not start the cooldown.
     */
    private static void handleSpin(ServerPlayer player, SpinPayload payload) {
        ServerLevel level = (ServerLevel) player.level();
        BlockPos pos = payload.pos();
        int tier = payload.tier();
        // Range check must come before WHEEL_COSTS[tier] is indexed.
        if (tier < 0 || tier >= PrizeWheel.tiers()) return;
        if (!level.isLoaded(pos) || !ArcadeNetworking.inReach(player, pos)) return;
        if (!(level.getBlockEntity(pos) instanceof PrizeWheelBlockEntity be)) return;
        long gameTime = level.getGameTime();
        if (be.busy(gameTime)) {
            player.displayClientMessage(
                Component.translatable("minigamesarcade.wheel.busy").withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_SPIN.get(player.getUUID());
        // Silent rejection: with last = 10,000 and now = 11,200, the gap is 1,200 < 1500, so
        // nothing happens.
        if (last != null && now - last < 1500) return;

        // A credit only pays for its own tier; spinning another tier is charged normally and
        // leaves the credit in place.
        boolean credit = freeTier(player) == tier;
        boolean creative = player.hasInfiniteMaterials();
        int cost = ArcadeEconomy.WHEEL_COSTS[tier];
        // Short-circuit order means takeTickets is called only when neither a credit nor creative
        // mode covers the spin, so free spins never deduct.
        if (!credit && !creative && !ArcadeNetworking.takeTickets(player, cost)) {
            player.displayClientMessage(
                Component.translatable("minigamesarcade.wheel.no_tickets", cost).withStyle(ChatFormatting.RED), true);
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.7F, 0.6F);
            return;
        }
        // The credit is consumed and the cooldown stamped only once the spin is certain to start.
        if (credit) FREE.remove(player.getUUID());
        LAST_SPIN.put(player.getUUID(), now);

        // The winning segment is fixed here on the server, and the animation target below is
        // derived from it.
        int seg = PrizeWheel.roll(RANDOM, tier);
        // Inclusive range MIN..MAX; for example, MIN 60 and MAX 100 give bound 41 and results 60
        // to 100. Math.max keeps the bound at least 1 if MAX < MIN, which yields MIN.
        int ticks = ArcadeEconomy.WHEEL_SPIN_MIN_TICKS
            + RANDOM.nextInt(Math.max(1, ArcadeEconomy.WHEEL_SPIN_MAX_TICKS - ArcadeEconomy.WHEEL_SPIN_MIN_TICKS + 1));
        int turns = ArcadeEconomy.WHEEL_MIN_TURNS
            + RANDOM.nextInt(Math.max(1, ArcadeEconomy.WHEEL_MAX_TURNS - ArcadeEconomy.WHEEL_MIN_TURNS + 1));
        // nextFloat is in [0,1), so the offset falls in [-0.38, 0.38) and is handed to
        // PrizeWheel.target with the segment and turn count.
        float offset = (RANDOM.nextFloat() - 0.5F)
            * 0.76F;

        // The spin starts from the wheel's current rest angle, so it continues from where the last
        // spin stopped.
        float from = be.restAngle();
        float to = PrizeWheel.target(from, seg, turns, offset);
        // Spinner name and UUID are stored on the block entity because resolve has no other way to
        // find who spun.
        be.startSpin(gameTime, ticks, from, to, seg, tier, player.getName().getString(), player.getUUID());
        level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.5F, 1.6F);
        // Pitch rises by 0.25 per tier: tier 0 plays at 1.0, tier 2 at 1.5.
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.8F, 1.0F + tier * 0.25F);
        // Progress records a cost of 0 for credited or creative spins.
        ArcadeProgress.onWheelSpun(player, tier, !credit && !creative ? cost : 0);
    }

    // ---- resolution
    private static Item randomSkin() {
        // weighted pool; Gold is the rarest pull
        Item[] pool = {
            ModItems.SKIN_CLASSIC, ModItems.SKIN_CLASSIC,
            ModItems.SKIN_NEON, ModItems.SKIN_NEON, ModItems.SKIN_NEON,
            ModItems.SKIN_CREEPER, ModItems.SKIN_CREEPER, ModItems.SKIN_CREEPER,
            ModItems.SKIN_RUBY, ModItems.SKIN_RUBY,
            ModItems.SKIN_GOLD
        };
        // 11 entries, so the odds are classic 2/11, neon 3/11, creeper 3/11, ruby 2/11 and gold
        // 1/11.
        return pool[RANDOM.nextInt(pool.length)];
    }

    /** Grab-bag pick from the registered plush block set. */
    private static Item randomPlush() {
        // An empty plush list falls back to a prize ticket instead of calling nextInt(0).
        List<Block> plushies = ModBlocks.PLUSHIES;
        return plushies.isEmpty() ? ModItems.PRIZE_TICKET
            : plushies.get(RANDOM.nextInt(plushies.size())).asItem();
    }

    /** Resolve a landed wheel and deliver its reward. */
    public static void resolve(ServerLevel level, BlockPos pos, PrizeWheelBlockEntity be) {
        // Marked paid before the result is validated, so even an out-of-range result ends up paid.
        be.markPaid();
        int seg = be.result();
        // Results outside 0..15 are dropped before indexing the segment list.
        if (seg < 0 || seg >= 16) return;
        ArcadeEconomy.WheelSegment s = PrizeWheel.segments().get(seg);
        // Unlike handleSpin, which rejects a bad tier, this clamps the stored tier into
        // 0..tiers-1.
        int tier = Math.max(0, Math.min(PrizeWheel.tiers() - 1, be.tier()));
        int mult = ArcadeEconomy.WHEEL_TIER_MULT[tier];
        UUID who = be.spinnerId();
        // player is null when no spinner was recorded or that player is no longer online.
        @Nullable ServerPlayer player = who == null ? null
            : level.getServer().getPlayerList().getPlayer(who);

        List<ItemStack> prizes = new ArrayList<>();
        int ticketValue = 0;
        int ticketsWon = 0;

        // ticketValue is only an estimate that feeds the broadcast threshold, while ticketsWon is
        // set only by TICKETS and JACKPOT. The tier multiplier scales every kind except the
        // jackpot cabinet and its fixed 2000 value.
        switch (s.kind()) {
            case TICKETS -> {
                // For example, amount 25 at mult 3 gives 75 tickets, which addItems splits into
                // stacks.
                ticketsWon = s.amount() * mult;
                ticketValue = ticketsWon;
                addItems(prizes, ArcadeEconomy.prizeItem(), ticketsWon);
            }
            case TOKENS -> {
                addItems(prizes, ArcadeEconomy.playItem(), s.amount() * mult);
                // Each token counts as 3 tickets toward the broadcast threshold.
                ticketValue = s.amount() * mult * 3;
            }
            case PLUSH -> {
                for (int i = 0; i < mult; i++) prizes.add(new ItemStack(randomPlush()));
                ticketValue = 60 * mult;
            }
            case SKIN -> {
                for (int i = 0; i < mult; i++) prizes.add(new ItemStack(randomSkin()));
                ticketValue = 150 * mult;
            }
            case NOVELTY -> {
                for (int i = 0; i < mult; i++) prizes.add(ModPrizes.randomCommon(level.getRandom()));
                ticketValue = 45 * mult;
            }
            case DIAMOND -> {
                addItems(prizes, Items.DIAMOND, mult);
                ticketValue = 50 * mult;
            }
            case JACKPOT -> {
                prizes.add(new ItemStack(ModBlocks.GOLDEN_CABINET.asItem()));
                ticketsWon = 100 * mult;
                addItems(prizes, ArcadeEconomy.prizeItem(), ticketsWon);
                ticketValue = 2000;
            }
            // A credit needs a known spinner, lasts WHEEL_FREE_SPIN_MS from now and applies to
            // this same tier; it gives no items.
            case SPIN_AGAIN -> { if (who != null) FREE.put(who, new FreeSpin(tier, System.currentTimeMillis() + ArcadeEconomy.WHEEL_FREE_SPIN_MS)); }
            case BANKRUPT -> { /* nothing */ }
        }

        Component segName = Component.translatable(s.nameKey());
        Component prizeText = describe(s, prizes, segName);

        // hasDisconnected also catches a player object still listed while the player is leaving;
        // in that case the else branch drops the prizes.
        if (player != null && !player.hasDisconnected()) {
            for (ItemStack stack : prizes) ArcadeNetworking.giveStack(player, stack);
            switch (s.kind()) {
                case SPIN_AGAIN -> player.displayClientMessage(
                    Component.translatable("minigamesarcade.wheel.spin_again").withStyle(ChatFormatting.AQUA), true);
                case BANKRUPT -> player.displayClientMessage(
                    Component.translatable("minigamesarcade.wheel.bankrupt").withStyle(ChatFormatting.DARK_RED), true);
                default -> player.displayClientMessage(
                    Component.translatable("minigamesarcade.wheel.won", prizeText).withStyle(ChatFormatting.GOLD), true);
            }
            // The chat line is skipped for results that produced no items.
            if (!prizes.isEmpty()) {
                player.sendSystemMessage(
                    Component.translatable("minigamesarcade.wheel.won_chat", prizeText).withStyle(ChatFormatting.GOLD));
            }
            // Gamba extras: a jackpot gets the jackpot bonus, other wins a tier-scaled bonus roll.
            Component wheel = Component.translatable("minigamesarcade.gamba.source.prize_wheel");
            if (s.kind() == ArcadeEconomy.WheelKind.JACKPOT) {
                GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, false, wheel);
            } else if (s.kind() != ArcadeEconomy.WheelKind.BANKRUPT
                    && s.kind() != ArcadeEconomy.WheelKind.SPIN_AGAIN) {
                // The tier is clamped to the last chance entry; with a 3-entry array, tier 4 uses
                // index 2.
                double chance = ArcadeEconomy.GAMBA_WHEEL_BONUS_CHANCE[
                    Math.min(tier, ArcadeEconomy.GAMBA_WHEEL_BONUS_CHANCE.length - 1)];
                GambaCompat.bonus(player, chance, ArcadeEconomy.GAMBA_TOP_TIER_WEIGHTS, false, wheel);
            }
            // Reported for every kind, bankrupt and spin-again included.
            ArcadeProgress.onWheelWon(player, s.kind(), ticketsWon);
        } else {
            // Spinner left mid-spin: drop it in front of the cabinet instead.
            Direction facing = be.getBlockState().hasProperty(PrizeWheelBlock.FACING)
                ? be.getBlockState().getValue(PrizeWheelBlock.FACING) : Direction.NORTH;
            // Drops land one block below the wheel, one step out in the direction it faces.
            BlockPos drop = pos.below().relative(facing);
            for (ItemStack stack : prizes) Block.popResource(level, drop, stack);
        }

        // Besides jackpot and diamond, any ticket estimate of 300 or more counts; for example, a
        // SKIN at mult 2 gives 150 × 2 = 300.
        boolean big = s.kind() == ArcadeEconomy.WheelKind.JACKPOT
            || s.kind() == ArcadeEconomy.WheelKind.DIAMOND
            || ticketValue >= 300;
        // The broadcast needs a stored spinner name but not an online spinner, and it goes to
        // every player on the server.
        if (big && !be.spinner().isEmpty()) {
            level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable(s.kind() == ArcadeEconomy.WheelKind.JACKPOT
                        ? "minigamesarcade.wheel.jackpot_broadcast" : "minigamesarcade.wheel.broadcast",
                    Component.literal(be.spinner()).withStyle(ChatFormatting.AQUA), prizeText)
                    .withStyle(ChatFormatting.GOLD), false);
        }
        // Effects play whether the prizes were handed over or dropped.
        effects(level, pos, be.getBlockState(), s.kind(), big);
    }

    /**
     * Splits count into full stacks plus a remainder: 150 tickets with a stack size of 64 become
     * 64, 64 and 22. A count of zero or less adds nothing, and max is at least 1 so the loop
     * always advances.
     */
    private static void addItems(List<ItemStack> out, Item item, int count) {
        int max = Math.max(1, item.getDefaultMaxStackSize());
        while (count > 0) {
            int n = Math.min(count, max);
            out.add(new ItemStack(item, n));
            count -= n;
        }
    }

    /**
     * No items, as for bankrupt or spin-again, so the text is just the segment name.
     */
    private static Component describe(ArcadeEconomy.WheelSegment s, List<ItemStack> prizes, Component segName) {
        if (prizes.isEmpty()) return segName;
        // Merge stacks of the same item so "4x Novelty" reads as one line.
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack stack : prizes) {
            boolean done = false;
            for (ItemStack m : merged) {
                // Growing only the copies in merged leaves the original stacks in prizes
                // unchanged; those stacks are handed out after describe returns.
                if (ItemStack.isSameItem(m, stack)) { m.grow(stack.getCount()); done = true; break; }
            }
            if (!done) merged.add(stack.copyWithCount(stack.getCount()));
        }
        // Builds text such as "3x Diamond, 1x …" from the merged counts and hover names.
        MutableComponent text = Component.empty();
        for (int i = 0; i < merged.size(); i++) {
            ItemStack m = merged.get(i);
            if (i > 0) text.append(Component.literal(", "));
            text.append(Component.literal(m.getCount() + "x ")).append(m.getHoverName());
        }
        return text;
    }

    private static void effects(ServerLevel level, BlockPos center, BlockState state,
                                ArcadeEconomy.WheelKind kind, boolean big) {
        // NORTH is the fallback when the state has no FACING property.
        Direction facing = state.hasProperty(PrizeWheelBlock.FACING)
            ? state.getValue(PrizeWheelBlock.FACING) : Direction.NORTH;
        // The effect origin sits 0.45 of a block from the centre toward the facing side, just in
        // front of the wheel face.
        double fx = center.getX() + 0.5 + facing.getStepX() * 0.45;
        double fy = center.getY() + 0.5;
        double fz = center.getZ() + 0.5 + facing.getStepZ() * 0.45;
        // Bankrupt and spin-again both return early, so they never reach the big-win fireworks
        // even though they are never marked big.
        if (kind == ArcadeEconomy.WheelKind.BANKRUPT) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE, fx, fy, fz, 24, 0.6, 0.6, 0.6, 0.02);
            level.playSound(null, center, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 0.9F, 0.6F);
            return;
        }
        if (kind == ArcadeEconomy.WheelKind.SPIN_AGAIN) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, fx, fy, fz, 20, 0.7, 0.7, 0.7, 0.04);
            level.playSound(null, center, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, 1.2F);
            return;
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, fx, fy, fz, 14, 0.8, 0.8, 0.8, 0.0);
        level.playSound(null, center, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8F, 1.2F);
        if (!big) return;
        // Three bursts at i = -1, 0 and +1 along the wheel's right direction, 1.3 blocks apart,
        // with the outer two raised by 0.3.
        Direction right = PrizeWheelBlock.right(facing);
        for (int i = -1; i <= 1; i++) {
            double bx = fx + right.getStepX() * i * 1.3;
            double bz = fz + right.getStepZ() * i * 1.3;
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FIREWORK,
                bx, fy + 1.9 + Math.abs(i) * 0.3, bz, 40, 0.15, 0.15, 0.15, 0.18);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, fx, fy, fz, 30, 1.0, 1.0, 1.0, 0.1);
        level.playSound(null, center, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.BLOCKS, 1.5F, 1.0F);
        level.playSound(null, center, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 1.2F, 1.0F);
        level.playSound(null, center, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.BLOCKS, 1.0F, 1.0F);
        // JACKPOT is always big, so these extras add to the full celebration above.
        if (kind == ArcadeEconomy.WheelKind.JACKPOT) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                fx, fy, fz, 120, 1.2, 1.2, 1.2, 0.5);
            level.playSound(null, center, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.BLOCKS, 1.5F, 0.8F);
            level.playSound(null, center, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.5F, 1.0F);
        }
    }
}
