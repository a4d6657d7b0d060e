/*
 * Runs the server side of Garden Defense. Opening the machine sends the player's progress and
 * prices. A start is validated, charged, and stored as a per-player Session holding a random seed
 * and a nonzero token. The client later submits its actions, which GardenSim replays with that
 * seed and loadout before any coins, tickets, jackpot or Gamba case are paid and progress is
 * saved. SESSIONS and LAST_START are static maps keyed by player UUID that start, submit, the
 * disconnect hook and the tick sweep all share, so register must be called once to install those
 * hooks.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.GardenDefenseBlock;
import com.example.block.TallMachineBlock;
import com.example.network.ArcadeNetworking;
import com.example.network.GardenNetworking;
import com.example.network.SpectateNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Server authority for Garden Defense: gates access to the machine, starts
 * runs, verifies submitted runs by replaying them in {@link GardenSim},
 * persists progress, and pays out.
 */
public final class GardenManager {
    private GardenManager() {}

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * One in-flight run: token must match on submit, seed and loadout drive the replay, startMs
     * feeds the speed check and expiry, and free marks runs started by a player with infinite
     * materials.
     */
    private record Session(UUID player, ResourceKey<Level> dimension, BlockPos pos,
                           int level, int loadout, long seed, long token,
                           long startMs, boolean free) {}

    /**
     * Holds at most one session per player, so a new start replaces the old one and the earlier
     * run's token stops matching.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Last accepted run start per player, for the start cooldown. */
    private static final Map<UUID, Long> LAST_START = new HashMap<>();
    /**
     * Counts server ticks so the expiry sweep in tick runs only on every 200th tick.
     */
    private static long serverTicks;

    /**
     * Dropping the LAST_START entry on disconnect means a player who rejoins is not held to the
     * start cooldown.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(GardenManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SESSIONS.remove(handler.player.getUUID());
            LAST_START.remove(handler.player.getUUID());
        });
    }

    /**
     * Only the lower half of the tall machine counts, so every request must carry the bottom
     * block's position.
     */
    private static boolean isMachine(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof GardenDefenseBlock
                && state.getValue(TallMachineBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    /**
     * The best array is cloned so the view sent to the client never aliases the stored progress.
     */
    public static GardenNetworking.View view(GardenProgressSavedData.Progress p) {
        return new GardenNetworking.View(p.unlocked, p.cards, p.coins,
                p.slots, p.loadout, p.beaten, p.best.clone());
    }

    private static GardenProgressSavedData.Progress progress(ServerPlayer player) {
        return GardenProgressSavedData.get(player.level().getServer())
                .of(player.getUUID());
    }

    /**
     * If the player is sent to spectate instead, the machine is not opened; otherwise the payload
     * carries the first and last level costs plus the top scores for this machine.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        if (SpectateNetworking.tryWatch(player, pos)) return;
        ServerLevel level = (ServerLevel) player.level();
        if (!isMachine(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.BLOCKS, 0.5f, 1.4f);
        ServerPlayNetworking.send(player, new GardenNetworking.OpenPayload(pos.immutable(),
                view(progress(player)),
                ArcadeEconomy.gardenCost(0),
                ArcadeEconomy.gardenCost(GardenSim.LEVEL_COUNT - 1),
                ArcadeScoresSavedData.get(level).top(pos,
                        ArcadeGame.GARDEN_DEFENSE.id())));
    }

    /**
     * Failure reply with zero token, seed and loadout; status 3 is used for invalid requests and
     * cooldown, 4 for a locked level and 2 for failed payment, while a success sends 0, or 1 for a
     * free run.
     */
    private static void reply(ServerPlayer player, GardenNetworking.StartPayload p, int status) {
        ServerPlayNetworking.send(player, new GardenNetworking.StartedPayload(
                p.pos(), status, 0L, p.level(), 0L, 0));
    }

    /**
     * Checks run from cheapest to costliest, with payment last, so a rejected request never
     * charges the player.
     */
    public static void start(ServerPlayer player, GardenNetworking.StartPayload p) {
        ServerLevel level = (ServerLevel) player.level();
        BlockPos pos = p.pos();
        if (!level.isLoaded(pos) || !isMachine(level, pos)
                || !ArcadeNetworking.inReach(player, pos)
                || p.level() < 0 || p.level() >= GardenSim.LEVEL_COUNT) {
            reply(player, p, 3);
            return;
        }
        GardenProgressSavedData data =
                GardenProgressSavedData.get(level.getServer());
        GardenProgressSavedData.Progress prog = data.of(player.getUUID());
        if (p.level() > prog.unlocked) {
            reply(player, p, 4);
            return;
        }
        // Zero means none of the requested cards are both owned and fit within the deck slots.
        int loadout = prog.validLoadout(p.loadout());
        if (loadout == 0) {
            reply(player, p, 3);
            return;
        }
        // Start cooldown, free runs included: caps machine-start spam.
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.getUUID());
        // LAST_START is only written after a start succeeds, so rejected attempts do not restart
        // the cooldown.
        if (last != null && now - last < ArcadeEconomy.START_COOLDOWN_MS) {
            reply(player, p, 3);
            return;
        }
        int cost = ArcadeEconomy.gardenCost(p.level());
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, cost)) {
            reply(player, p, 2);
            return;
        }
        long token;
        // Nonzero token.
        do { token = RANDOM.nextLong(); } while (token == 0);
        long seed = RANDOM.nextLong();
        SESSIONS.put(player.getUUID(), new Session(player.getUUID(), level.dimension(),
                pos.immutable(), p.level(), loadout, seed, token, now, free));
        LAST_START.put(player.getUUID(), now);
        prog.loadout = loadout; // remember the deck for next time
        data.changed();
        ArcadeNetworking.recordPaidRun(player, ArcadeGame.GARDEN_DEFENSE, free);
        // Levels priced above the game's base cost feed the jackpot twice the surcharge; for
        // example, a cost three above base adds 6.
        if (cost > ArcadeGame.GARDEN_DEFENSE.cost() && !free)
            ArcadeJackpotSavedData.get(level.getServer())
                    .add((cost - ArcadeGame.GARDEN_DEFENSE.cost()) * 2);
        level.playSound(null, pos, SoundEvents.ZOMBIE_AMBIENT, SoundSource.BLOCKS, 0.6f, 1.3f);
        ServerPlayNetworking.send(player, new GardenNetworking.StartedPayload(
                pos.immutable(), free ? 1 : 0, token, p.level(), seed, loadout));
    }

    /**
     * The logged level is 1-based, and the failed result includes the current progress view so the
     * client can resync.
     */
    private static void reject(ServerPlayer player, Session s, String reason) {
        MiniGamesArcade.LOGGER.warn("Rejected Garden Defense run from {} (level {}): {}",
                player.getName().getString(), s.level + 1, reason);
        ServerPlayNetworking.send(player, new GardenNetworking.ResultPayload(s.pos, false,
                false, s.level, 0, 0, 0, 0, -1, false, view(progress(player))));
    }

    public static void submit(ServerPlayer player, GardenNetworking.SubmitPayload p) {
        Session s = SESSIONS.get(player.getUUID());
        // Submissions with no session, a wrong token or a different machine are ignored silently;
        // the session is removed before any other check, so each token is consumed once even if
        // the run is then rejected.
        if (s == null || s.token != p.token() || !s.pos.equals(p.pos())) return;
        SESSIONS.remove(player.getUUID());

        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(s.dimension);
        long elapsed = System.currentTimeMillis() - s.startMs;
        // The run is void if the player changed dimension, the machine is gone, or the player is
        // more than 12 blocks from its center (the squared distance is compared with 144).
        if (level == null || !player.level().dimension().equals(s.dimension)
                || !isMachine(level, s.pos)
                || player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 12 * 12) {
            reject(player, s, "left the machine");
            return;
        }

        // Authoritative replay: the submitted actions, checked against the
        // seeded simulation.
        GardenSim.Result r = GardenSim.replay(s.level, s.seed, GardenSim.cardsOf(s.loadout),
                p.actions(), p.endTick());
        if (!r.valid()) {
            reject(player, s, r.reason());
            return;
        }
        // Wall-clock plausibility: at least 85% of the simulated run time.
        if (elapsed < r.ticks() * 50L * 0.85) {
            reject(player, s, "too fast (" + elapsed + " ms for " + r.ticks() + " ticks)");
            return;
        }
        // Claimed scores must stay under the level's score cap.
        if (r.score() > GardenSim.scoreCap(s.level)) {
            reject(player, s, "score " + r.score() + " above the level cap "
                    + GardenSim.scoreCap(s.level));
            return;
        }

        GardenProgressSavedData data =
                GardenProgressSavedData.get(server);
        GardenProgressSavedData.Progress prog = data.of(player.getUUID());
        // Read before the beaten mask is updated, so only repeat wins halve winCoins; for example,
        // 75 becomes Math.round(37.5) = 38.
        boolean beatenBefore = prog.beat(s.level);
        int coins = r.killCoins() + r.waveCoins() + r.sunCoins()
                + (int) Math.round(r.winCoins() * (beatenBefore ? 0.5 : 1.0));
        // The coin balance is capped at 99999.
        prog.coins = Math.min(99999, prog.coins + coins);
        prog.best[s.level] = Math.max(prog.best[s.level], r.score());
        boolean unlockedNext = false;
        boolean last = s.level == GardenSim.LEVEL_COUNT - 1;
        if (r.won()) {
            // A win sets this level's beaten bit; unlocked advances to the next level only when it
            // was behind and this is not the final level, so unlockedNext is true just the first
            // time.
            prog.beaten |= 1 << s.level;
            if (!last && prog.unlocked < s.level + 1) {
                prog.unlocked = s.level + 1;
                unlockedNext = true;
            }
        }
        data.changed();

        if (s.free) {}
        // Tickets are computed from level, win and waves cleared, and are granted even on free
        // runs.
        int tickets = ArcadeEconomy.gardenTickets(s.level, r.won(), r.wavesCleared());
        if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
        int jackpot = 0;
        // Winning a boss level or the final level can drop a Gamba case;
        // only a paid final-level win claims the jackpot.
        boolean bossLevel = GardenSim.LEVELS[s.level].bosses().length > 0;
        // Free runs never claim the jackpot; a zero return means nothing was paid out.
        if (r.won() && last && !s.free) // final win claims the jackpot
            jackpot = ArcadeNetworking.claimJackpot(player, ArcadeGame.GARDEN_DEFENSE);
        // A positive jackpot selects JACKPOT odds, otherwise TOP_TIER odds; passing s.free makes
        // free runs ineligible inside GambaCompat.
        if (r.won() && (last || bossLevel)) // case thresholds: final level or boss
            GambaCompat.bonus(player, jackpot > 0
                            ? GambaCompat.Occasion.JACKPOT
                            : GambaCompat.Occasion.TOP_TIER, s.free,
                    Component.translatable("minigamesarcade.game.garden_defense"));
        int rank = ArcadeNetworking.finishExternalRun(player, s.pos,
                ArcadeGame.GARDEN_DEFENSE, r.score(), tickets, jackpot, s.free);
        // s.level is 0-based, so this holds for index 4 and above.
        if (r.won() && s.level + 1 >= 5)  // won level 5 or later
            ArcadeProgress.award(player, "crop_protector", "score");
        if (r.won() && last)
            ArcadeProgress.award(player, "lawn_legend", "won");

        Vec3 at = Vec3.atCenterOf(s.pos.above());
        if (r.won()) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_LEVELUP,
                    SoundSource.BLOCKS, 0.8f, 1.1f);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.4, at.z,
                    14, 0.4, 0.3, 0.4, 0.1);
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ZOMBIE_AMBIENT,
                    SoundSource.BLOCKS, 0.7f, 0.8f);
        }
        Component levelName = Component.translatable("minigamesarcade.garden.level."
                + GardenSim.LEVELS[s.level].id());
        player.sendSystemMessage(Component.translatable(
                r.won() ? "minigamesarcade.garden.chat.won"
                        : "minigamesarcade.garden.chat.lost",
                s.level + 1, levelName, r.score(), coins, tickets)
                .withStyle(r.won() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        ServerPlayNetworking.send(player, new GardenNetworking.ResultPayload(s.pos, true,
                r.won(), s.level, r.score(), coins, tickets, jackpot, rank,
                unlockedNext, view(prog)));
    }

    /**
     * Item 100 buys a deck slot and other values buy cards; status 1 is success, 2 not enough
     * coins and 3 invalid, and the progress payload is sent even on failure so the client stays in
     * sync.
     */
    public static void buy(ServerPlayer player, GardenNetworking.BuyPayload p) {
        ServerLevel level = (ServerLevel) player.level();
        if (!level.isLoaded(p.pos()) || !isMachine(level, p.pos())
                || !ArcadeNetworking.inReach(player, p.pos())) return;
        GardenProgressSavedData data =
                GardenProgressSavedData.get(level.getServer());
        GardenProgressSavedData.Progress prog = data.of(player.getUUID());
        int status;
        if (p.item() == 100) { // deck slot purchase
            int price = ArcadeEconomy.gardenSlotPrice(prog.slots);
            // A negative slot price means no further slots can be bought.
            if (price < 0) status = 3;
            else if (prog.coins < price) status = 2;
            else {
                prog.coins -= price;
                prog.slots++;
                status = 1;
            }
        } else if (!prog.forSale(p.item())) {
            status = 3; // unknown card, already owned, or still locked
        } else {
            int price = ArcadeEconomy.GARDEN_CARD_PRICE[p.item()];
            if (prog.coins < price) status = 2;
            else {
                prog.coins -= price;
                prog.cards |= 1 << p.item();
                // A newly bought card is equipped automatically only while the loadout has fewer
                // cards than the deck has slots.
                if (Integer.bitCount(prog.loadout) < prog.slots)
                    prog.loadout |= 1 << p.item(); // free slot -> equip on purchase
                status = 1;
            }
        }
        if (status == 1) {
            data.changed();
            level.playSound(null, p.pos(), SoundEvents.VILLAGER_YES,
                    SoundSource.BLOCKS, 0.6f, 1.2f);
        }
        ServerPlayNetworking.send(player, new GardenNetworking.ProgressPayload(
                p.pos(), view(prog), status));
    }

    private static void tick(MinecraftServer server) {
        // Sessions are kept in memory only, and submit removes finished ones, so this sweep just
        // evicts abandoned runs.
        if (++serverTicks % 200 != 0 || SESSIONS.isEmpty()) return;
        long now = System.currentTimeMillis();
        // 22 minutes is 1,320,000 ms; older sessions are dropped, so later submits for them are
        // ignored.
        long max = 22 * 60_000L;
        SESSIONS.values().removeIf(s -> now - s.startMs > max);
    }
}
