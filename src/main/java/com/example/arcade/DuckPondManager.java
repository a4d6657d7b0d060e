package com.example.arcade;

import com.example.block.HookADuckBlock;
import com.example.block.entity.HookADuckBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerTickEvents;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side session engine for the Hook a Duck machine. One player per
 * machine; right-clicking with a rod while the bobber floats next to a duck
 * catches it. Tickets are paid out when the session ends.
 */
public final class DuckPondManager {
    private DuckPondManager() {}

    /**
     * Per-player play state. `caughtAt[i]` is the session tick duck i was caught at, or -1 while
     * it still swims; `hooks` counts catches left and ends the session early when it reaches 0.
     */
    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final boolean free;
        final long start;
        long end;
        final long seed;
        final List<DuckRules.Duck> ducks;
        final int[] caughtAt;
        int hooks = 3;
        int tickets;
        int caught;
        boolean golden;
        // Server-side: which duck's trigger zone our bobber is currently in.
        int bite = -1;
        // When `bite` last began (duck joined the zone) — for the sync.
        long biteStart;
        // When the bobber was last inside a zone — a brief grace window means
        // reeling a frame off the duck still counts.
        long biteLast;

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long start, long seed) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.start = start;
            // Sessions last 800 ticks, the same length DuckRules.travel ramps the speed over;
            // changing one without the other desyncs the ramp from the clock.
            this.end = start + 800L;
            this.seed = seed;
            this.ducks = DuckRules.ducks(seed);
            this.caughtAt = new int[ducks.size()];
            Arrays.fill(caughtAt, -1);
        }
    }

    /**
     * Each session is indexed twice: by player here and by machine in MACHINES. Both entries are
     * put together in start and removed together in finish, so the two maps stay in step.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Master position key -> the player at that machine (one player per machine). */
    private static final Map<String, UUID> MACHINES = new HashMap<>();
    private static final Random RANDOM = new Random();

    /**
     * Dimension plus packed position, so the same coordinates in two dimensions are different
     * machines.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim.location() + "@" + pos.asLong();
    }

    /** Wire the limit/disconnect ticker and the bite-to-reel interaction. */
    public static void register() {
        // The tick both advances the clock and ends sessions whose player, level or machine has
        // gone.
        ServerTickEvents.END_SERVER_TICK.register(DuckPondManager::tick);
        // Nobody carries an active session (or a machine reservation) past a
        // dropped connection.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> {
            Session session = SESSIONS.get(handler.player.getUUID());
            // payOut is false, so a disconnect forfeits the tickets and the machine resets with
            // -1.
            if (session != null) finish(s, null, session, false);
        });
        // Right-clicking with a rod reels in at the pond.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickItem.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player
                    && event.getItemStack().getItem() instanceof FishingRodItem
                    && reel(player)) {
                // Cancelling stops the vanilla rod use from running as well, which would otherwise
                // reel or recast the hook a second time.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        });
    }

    /** Whether this stack is a play token. */
    public static boolean isToken(ItemStack stack) {
        return stack.is(ArcadeEconomy.playItem());
    }

    // ---- machine plumbing ---------------------------------------------------

    private static boolean isMaster(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only the part-4 block of the multiblock is the master; every session and key is tied to
        // that position.
        return state.getBlock() instanceof HookADuckBlock
                && state.getValue(HookADuckBlock.PART) == 4;
    }

    private static void machine(ServerLevel level, BlockPos pos, Consumer<HookADuckBlockEntity> action) {
        // The isLoaded check keeps getBlockEntity from loading chunks just to update the display.
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof HookADuckBlockEntity be) {
            action.accept(be);
        }
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound,
                              float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private static Vec3 centre(BlockPos master) {
        return new Vec3(master.getX() + 0.5, master.getY() + DuckRules.WATER_Y, master.getZ() + 0.5);
    }

    private static Vec3 signPos(BlockPos master) {
        return new Vec3(master.getX() + 0.5, master.getY() + 2.9, master.getZ() + 0.5);
    }

    private static void sync(ServerLevel level, Session s) {
        // The block entity gets the whole visible state, bite included, so every change that the
        // client should show is followed by a sync.
        machine(level, s.pos, be -> be.update(s.hooks, s.tickets, s.caughtAt, s.bite, s.biteStart));
    }

    // ---- start --------------------------------------------------------------

    /** Pays for one play and starts a session. */
    public static void insertToken(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;
        // A repeat token at your own running machine is ignored silently, and nothing is charged.
        if (SESSIONS.containsKey(player.getUUID())) {
            // Already in a session; only warn when it's at another machine.
            if (!SESSIONS.get(player.getUUID()).pos.equals(pos)) {
                player.displayClientMessage(Component.translatable("minigamesarcade.hook_a_duck.finish_first")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            return;
        }
        if (MACHINES.containsKey(key(level.dimension(), pos))) {
            player.displayClientMessage(Component.translatable("minigamesarcade.hook_a_duck.busy")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Players with infinite materials, such as creative players, play without paying, and
        // their session is marked free so it feeds no jackpot.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.DUCK_COST)) {
            player.displayClientMessage(Component.translatable("minigamesarcade.coin.need",
                    ArcadeEconomy.DUCK_COST).withStyle(ChatFormatting.RED), true);
            return;
        }
        start(player, pos, free);
    }

    /** Click on the machine: a free session for creative players, otherwise a prompt to insert a token. */
    public static void clicked(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;
        if (SESSIONS.containsKey(player.getUUID())) return;
        boolean busy = MACHINES.containsKey(key(level.dimension(), pos));
        // When no session owns the machine but its block entity still shows one, that display is
        // closed first so a new game starts from a clean state.
        if (!busy) machine(level, pos, be -> { if (be.active()) be.finish(-1, level.getGameTime()); });
        if (busy) {
            player.displayClientMessage(Component.translatable("minigamesarcade.hook_a_duck.busy")
                    .withStyle(ChatFormatting.RED), true);
        } else if (player.hasInfiniteMaterials()) {
            start(player, pos, true);
        } else {
            player.displayClientMessage(Component.translatable("minigamesarcade.hook_a_duck.insert",
                    2, 3), true);
        }
    }

    private static void start(ServerPlayer player, BlockPos pos, boolean free) {
        ServerLevel level = player.serverLevel();
        // OR-ing in 1 makes the seed odd and so never 0, which DuckRules treats as "no golden
        // duck"; every real session still gets its 50/50 roll.
        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(),
                free, level.getGameTime(), RANDOM.nextLong() | 1L);
        SESSIONS.put(player.getUUID(), s);
        MACHINES.put(key(level.dimension(), pos), player.getUUID());
        // Only paid plays add to the shared jackpot pool.
        if (!free) ArcadeJackpotSavedData.get(level.getServer()).add(4);
        ArcadeProgress.onMachinePlayed(player, 2, free, "hook_a_duck");
        machine(level, pos, be -> be.start(player.getName().getString(), s.start, s.end, s.seed, s.hooks));
        Vec3 sign = signPos(pos);
        sound(level, sign, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 1.4F);
        sound(level, sign, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.9F, 1.2F);
        Vec3 c = centre(pos);
        level.sendParticles(ParticleTypes.SPLASH, c.x, c.y + 0.1, c.z, 30, 0.8, 0.05, 0.8, 0.1);
        // Only the message depends on this; the session starts either way.
        boolean hasRod = player.getMainHandItem().getItem() instanceof FishingRodItem
                || player.getOffhandItem().getItem() instanceof FishingRodItem
                || player.getInventory().items.stream().anyMatch(st -> st.getItem() instanceof FishingRodItem);
        player.displayClientMessage(Component.translatable(
                hasRod ? "minigamesarcade.hook_a_duck.started"
                        : "minigamesarcade.hook_a_duck.started_no_rod", 3)
                .withStyle(hasRod ? ChatFormatting.GREEN : ChatFormatting.GOLD), true);
    }

    // ---- reeling ------------------------------------------------------------

    /** The hook's position relative to the pond centre — only while it's floating
     * as a bobber on the pond of this cabinet; otherwise null. */
    @Nullable
    private static Vec3 bobberOnPond(FishingHook hook, Session s) {
        // Removed hooks and hooks in another dimension never count, even at matching coordinates.
        if (hook.isRemoved() || !hook.level().dimension().equals(s.dimension)) return null;
        Vec3 local = hook.position().subtract(centre(s.pos));
        // A hook still flying in can pass through the water height, so also
        // demand that it has nearly come to rest.
        boolean over = Math.abs(local.x) < 1.42 && Math.abs(local.z) < 1.42;
        boolean onWater = local.y > -0.1 && local.y < 0.25
                && hook.getDeltaMovement().lengthSqr() < 0.01;
        return over && onWater ? local : null;
    }

    /**
     * Right-click with the rod: if it's sitting as a bobber right here, reel it
     * in. In a duck's trigger zone that's a catch; anywhere else (or nothing
     * there yet) it's just a reel-back. Returns true when the press was fishing.
     */
    private static boolean reel(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        FishingHook hook = player.fishing;
        if (s == null || hook == null) return false;
        Vec3 local = bobberOnPond(hook, s);
        if (local == null) {
            // Not a floating bobber on the pond: either reeling in an ordinary
            // cast anywhere else, or a snag out of range. Only claim the press
            // when it's close to this cabinet.
            Vec3 rel = hook.position().subtract(centre(s.pos));
            // This box is slightly larger than the bobber test, so a hook snagged beside the
            // cabinet is still taken back here and not handed to vanilla.
            if (Math.abs(rel.x) > 1.6
                    || Math.abs(rel.z) > 1.6
                    || Math.abs(rel.y) > 1.0) return false;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        Vec3 at = hook.position();
        // The hook is discarded before the catch check, so every claimed press ends the cast, hit
        // or miss.
        hook.discard();
        player.swing(player.getMainHandItem().getItem() instanceof FishingRodItem
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FISHING_BOBBER_RETRIEVE,
                SoundSource.NEUTRAL, 1.0F, 0.4F / (RANDOM.nextFloat() * 0.4F + 0.8F));
        // The bobber can reel in a frame or two after the duck slid out of the
        // zone, so allow a brief grace window before calling it a miss.
        boolean biting = s.bite >= 0 && now - s.biteLast <= 4
                && s.caughtAt[s.bite] < 0 && now < s.end && s.hooks > 0;
        if (!biting) {
            player.displayClientMessage(Component.translatable("minigamesarcade.hook_a_duck.missed")
                    .withStyle(ChatFormatting.GRAY), true);
            // A miss drops the bite so the next cast has to find a duck again.
            s.bite = -1;
            sync(level, s);
            return true;
        }
        catchDuck(player, level, s, s.bite, now, at);
        return true;
    }

    private static void catchDuck(ServerPlayer player, ServerLevel level, Session s,
                                  int i, long now, Vec3 at) {
        DuckRules.Duck duck = s.ducks.get(i);
        int pay = DuckRules.tickets(duck.kind());
        // Stored relative to the session start so it fits an int and lines up with DuckRules
        // session time.
        s.caughtAt[i] = (int) (now - s.start);
        s.hooks--;
        s.caught++;
        s.tickets += pay;
        s.bite = -1;
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.1, at.z, 20, 0.15, 0.05, 0.15, 0.1);
        sound(level, at, SoundEvents.GENERIC_SPLASH, 0.5F, 1.6F);
        sound(level, at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.9F, 1.2F + 0.2F * duck.kind());
        if (duck.kind() == DuckRules.GOLDEN) {
            s.golden = true;
            level.sendParticles(ParticleTypes.WAX_ON, at.x, at.y + 0.4, at.z, 20, 0.25, 0.25, 0.25, 0.6);
            sound(level, at, SoundEvents.PLAYER_LEVELUP, 0.7F, 1.6F);
            ArcadeProgress.award(player, "lucky_duck", "golden");
        } else {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.3, at.z, 6, 0.2, 0.15, 0.2, 0.0);
        }
        String colour = switch (duck.kind()) {
            case DuckRules.BLUE -> "blue";
            case DuckRules.PINK -> "pink";
            case DuckRules.GOLDEN -> "golden";
            default -> "yellow";
        };
        player.displayClientMessage(Component.translatable("minigamesarcade.hook_a_duck.caught",
                Component.translatable("minigamesarcade.hook_a_duck.duck_" + colour), pay, s.hooks)
                .withStyle(duck.kind() == DuckRules.GOLDEN ? ChatFormatting.GOLD : ChatFormatting.AQUA), true);
        // Last hook used: a 30-tick outro, never extending a session already ending sooner.
        if (s.hooks <= 0) s.end = Math.min(s.end, now + 30);
        sync(level, s);
    }

    // ---- the clock + the fish eye ------------------------------------------

    private static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) return;
        // Iterates over a copy because finish removes entries from SESSIONS during the loop.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            // A player who is gone, a level that is missing or a master block that was broken ends
            // the game without payout.
            if (player == null || level == null || !isMaster(level, s.pos)) {
                finish(server, player, s, false);
                continue;
            }
            Vec3 c = centre(s.pos);
            // 144 is 12 squared, so the player may wander up to 12 blocks from the pond centre;
            // walking off still pays out.
            boolean away = !player.level().dimension().equals(s.dimension)
                    || player.isSpectator() || player.distanceToSqr(c) > 144.0;
            if (away) {
                player.sendSystemMessage(Component.translatable("minigamesarcade.hook_a_duck.walked_away")
                        .withStyle(ChatFormatting.YELLOW));
                finish(server, player, s, true);
                continue;
            }
            long now = level.getGameTime();
            if (now >= s.end) {
                finish(server, player, s, true);
                continue;
            }
            long left = s.end - now;
            // Once every 20 ticks in the last 100 (about 5 s), a tick sound counts down, but only
            // while hooks remain.
            if (left <= 100 && left % 20 == 0 && s.hooks > 0) {
                sound(level, signPos(s.pos), SoundEvents.NOTE_BLOCK_HAT.value(), 0.8F, 1.6F);
            }
            // With no hooks left, bites are no longer tracked during the outro.
            if (s.hooks > 0) watchBobber(player, level, s, now);
        }
    }

    /**
     * Duck positions follow from the seed and the time, so zone membership is
     * worked out here each tick. Entering a zone flags the duck and syncs it;
     * leaving clears it after a short grace. Nothing is caught here — only an
     * actual reel catches.
     */
    private static void watchBobber(ServerPlayer player, ServerLevel level, Session s, long now) {
        FishingHook hook = player.fishing;
        Vec3 local = hook == null ? null : bobberOnPond(hook, s);
        // Keep the bite for a few ticks after leaving the zone (see `biteLast`).
        int nearest = -1;
        if (local != null) {
            // Same session time that DuckRules uses, so server zones match the ducks the client
            // draws.
            double t = now - s.start;
            // Squared trigger radius.
            double best = ArcadeEconomy.DUCK_BITE_RADIUS * ArcadeEconomy.DUCK_BITE_RADIUS;
            for (int i = 0; i < s.ducks.size(); i++) {
                // Caught ducks are off the water and can never re-trigger.
                if (s.caughtAt[i] >= 0) continue;
                DuckRules.Duck d = s.ducks.get(i);
                double dx = DuckRules.x(d, t) - local.x;
                double dz = DuckRules.z(d, t) - local.z;
                double dist = dx * dx + dz * dz;
                if (dist < best) {
                    best = dist;
                    nearest = i;
                }
            }
        }
        if (nearest >= 0) {
            s.biteLast = now;
            // Effects and a sync fire only when the bite moves to a different duck, not every tick
            // it stays.
            if (nearest != s.bite) {
                s.bite = nearest;
                s.biteStart = now;
                Vec3 at = hook.position();
                level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.05, at.z, 8, 0.05, 0.0, 0.05, 0.05);
                level.sendParticles(ParticleTypes.BUBBLE, at.x, at.y, at.z, 4, 0.05, 0.0, 0.05, 0.02);
                // "Something tugging on the line" — what you're meant to hear it as.
                level.playSound(null, at.x, at.y, at.z, SoundEvents.FISHING_BOBBER_SPLASH,
                        SoundSource.NEUTRAL, 0.35F, 1.3F + RANDOM.nextFloat() * 0.3F);
                sync(level, s);
            }
        } else if (s.bite >= 0 && now - s.biteLast > 4) {
            s.bite = -1;
            sync(level, s);
        }
    }

    // ---- leaving ------------------------------------------------------------

    /** Quit key while fishing. Returns true if a session was ended. */
    public static boolean quit(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) return false;
        finish(player.level().getServer(), player, s, true);
        return true;
    }

    /** Payout, jackpot, GAMBA bonus, sounds, and the machine's reset — the whole close. */
    private static void finish(MinecraftServer server, @Nullable ServerPlayer player,
                               Session s, boolean payOut) {
        // The maps are cleared first so that even an early return below leaves no stale
        // reservation.
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        ServerLevel level = server.getLevel(s.dimension);
        if (level == null) return;
        long now = level.getGameTime();
        if (player != null && payOut) {
            int tickets = s.tickets;
            if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
            int jackpot = 0;
            // At least 14 tickets, on a paid play, claims the jackpot. GAMBA below also fires for
            // a golden catch or for free play.
            if (s.tickets >= 14 && !s.free) {
                jackpot = ArcadeNetworking.claimJackpot(player, "hook_a_duck", "block.minigamesarcade.hook_a_duck");
            }
            if (s.tickets >= 14 || s.golden) {
                GambaCompat.bonus(player,
                        jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                        s.free, Component.translatable("block.minigamesarcade.hook_a_duck"));
            }
            // The amount reported includes any jackpot, and so does the machine's display.
            ArcadeProgress.onTicketsPaid(player, tickets + jackpot);
            int paid = tickets + jackpot;
            machine(level, s.pos, be -> be.finish(paid, now));
            Vec3 sign = signPos(s.pos);
            sound(level, sign, paid > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                    0.7F, paid > 0 ? 1.2F : 0.7F);
            Component msg = paid > 0
                    ? Component.translatable("minigamesarcade.hook_a_duck.finished", s.caught, paid)
                            .withStyle(ChatFormatting.GOLD)
                    : Component.translatable("minigamesarcade.hook_a_duck.finished_none")
                            .withStyle(ChatFormatting.GRAY);
            player.sendSystemMessage(msg);
        } else {
            // -1 tells the machine there was no payout, as opposed to a paid total of 0.
            machine(level, s.pos, be -> be.finish(-1, now));
        }
    }
}
