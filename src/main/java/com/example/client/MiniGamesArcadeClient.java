/*
 * Wires up the client side of the arcade. onInitializeClient loads the client config and registers
 * helpers, block entity and entity renderers, and a per-tick cleanup. It then calls registerWaveA,
 * registerWaveB and registerWaveC, reaching registerPinball only through registerWaveB, and
 * finally adds its own arcade, shop, prize and jackpot receivers. Every receiver hands its work to
 * the client thread with execute and then does one of three things: builds a fresh screen from the
 * payload, forwards the payload to the current screen when that screen has the matching type, or
 * writes it into shared client state such as ClientArcadeState, ClawWorldState, PhotoSession or
 * CustomPrizes. Payloads that find no matching screen are mostly dropped, except granted arcade
 * runs and pending photo sessions, which are handed back to the server as forfeit or cancel
 * packets.
 */
package com.example.client;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeGame;
import com.example.arcade.CustomPrizes;
import com.example.block.BearSnipMachineBlock;
import com.example.block.BeelineCabinetBlock;
import com.example.block.BlockSlayerCabinetBlock;
import com.example.block.entity.CoinPusherBlockEntity;
import com.example.client.disco.DiscoClient;
import com.example.client.hamster.HamsterClient;
import com.example.client.lasertag.ClientLaserTag;
import com.example.client.lasertag.LaserVestRenderer;
import com.example.client.platform.BlockEntityRendererRegistry;
import com.example.client.platform.ClientModInitializer;
import com.example.client.platform.ClientPlayConnectionEvents;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.client.platform.EntityRendererRegistry;
import com.example.client.prize.PrizeClient;
import com.example.client.spectate.StreamClient;
import com.example.entity.ModEntities;
import com.example.network.ArcadeNetworking;
import com.example.network.ClawNetworking;
import com.example.network.CoinPusherNetworking;
import com.example.network.DecorNetworking;
import com.example.network.DuelNetworking;
import com.example.network.LeaderboardNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.PinballNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;
import com.example.network.StackerNetworking;
import com.example.network.WheelNetworking;

import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point for the arcade mod.
 * Registers block entity and entity renderers, client helpers, and the
 * network receivers that open screens, forward results and show toasts.
 */
public class MiniGamesArcadeClient implements ClientModInitializer {
    /**
     * Public and static, so every client class shares this one logger name; here it is used only
     * for the load message.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("minigamesarcade");

    /**
     * Toast id for jackpot announcements, kept separate from DAILY_TOAST so the two kinds of toast
     * carry different ids.
     */
    private static final SystemToast.SystemToastId JACKPOT_TOAST = new SystemToast.SystemToastId();

    /**
     * Registration only: renderers and receivers are set up here, and each receiver body runs
     * later, every time its payload arrives.
     */
    @Override
    public void onInitializeClient() {
        LOGGER.info("Maple's Arcade client loaded");
        // The config is loaded before any renderer, helper or receiver below is registered.
        ArcadeClientConfig.load();
        CabinetItemModels.register();
        BlockRenderLayers.register();
        AmbientMusicPlayer.register();

        // ── BlockEntityRenderer registrations ──────────────────────────────
        BlockEntityRendererRegistry.register(ModBlockEntities.ARCADE_CABINET,
            ctx -> new CabinetScreenRenderer());
        // Per-tick cleanup for the cabinet screen renderer.
        ClientTickEvents.END_CLIENT_TICK.register(client -> CabinetScreenRenderer.tickCleanup(client));

        // The claw renderer is built from the provider context, unlike the cabinet renderer above,
        // whose lambda ignores its context.
        BlockEntityRendererRegistry.register(ModBlockEntities.CLAW_MACHINE, ClawMachineRenderer::new);

        // The wave methods run in the order A, B, C; registerPinball has no call of its own here
        // and runs from inside registerWaveB.
        registerWaveA();
        registerWaveB();
        registerWaveC();
        // ── Network handlers ───────────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.OpenArcadePayload.TYPE, (payload, ctx) -> {
            // execute moves the handler onto the client's main thread, where the level, screens
            // and ClientArcadeState are read and changed; every receiver in this class does the
            // same.
            ctx.client().execute(() -> {
                // Boards and pot are stored before setScreen, so the cached values are already in
                // place when the chosen screen is constructed.
                ClientArcadeState.setBoards(payload.pos(), payload.boards());
                ClientArcadeState.setPot(payload.pot());
                // Pick the menu screen by cabinet block type; anything else gets the classic arcade menu.
                var st = ctx.client().level == null ? null : ctx.client().level.getBlockState(payload.pos());
                // With no level loaded, st stays null, so skee, claw and the Beeline test are all
                // false and the classic ArcadeMenuScreen opens.
                var skee = st != null && st.getBlock() instanceof BlockSlayerCabinetBlock;
                var claw = st != null && st.getBlock() instanceof BearSnipMachineBlock;
                // The checks run in order: a BlockSlayerCabinetBlock matches first, then
                // BearSnipMachineBlock, then BeelineCabinetBlock; a block of any other type falls
                // through to ArcadeMenuScreen.
                ctx.client().setScreen(skee ? new BlockSlayerScreen(payload.pos())
                        : claw ? new BearSnipScreen(payload.pos())
                        : (st != null && st.getBlock() instanceof BeelineCabinetBlock) ? new BeelineScreen(payload.pos())
                        : new ArcadeMenuScreen(payload.pos()));
            });
        });
        // The pot is refreshed before the screen is consulted, so it updates even when the run
        // ends up forfeited.
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.RunStartedPayload.TYPE, (payload, ctx) -> {
            ctx.client().execute(() -> {
                ClientArcadeState.setPot(payload.pot());
                // Only an open ArcadeRunScreen can accept the run; any other screen, or no screen
                // at all, takes the else branch below.
                var screen = ctx.client().screen;
                if (screen instanceof ArcadeRunScreen s) {
                    // The screen didn't take a granted run: forfeit it.
                    boolean ok = s.onRunStarted(payload);
                    // There are three outcomes. If the screen accepts, nothing is sent. If it
                    // refuses a granted run, the token goes back as a forfeit. If it refuses a run
                    // the server did not grant, nothing is sent, because there is no run to
                    // release.
                    if (!ok && payload.ok()) {
                        ClientPlayNetworking.send(new ArcadeNetworking.ForfeitRunPayload(payload.pos(), payload.token()));
                    }
                } else if (payload.ok()) {
                    // A run was granted but no run screen is open: forfeit it.
                    ClientPlayNetworking.send(new ArcadeNetworking.ForfeitRunPayload(payload.pos(), payload.token()));
                }
            });
        });
        // Scores are cached per cabinet position and game before being forwarded, so the cache
        // stays current even when no run screen is open.
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.ScoresPayload.TYPE, (payload, ctx) -> {
            ctx.client().execute(() -> {
                var game = ArcadeGame.byId(payload.game());
                // When byId returns null, the score cache is skipped, but the pot update and the
                // forward to the run screen below still happen.
                if (game != null) ClientArcadeState.setScores(payload.pos(), game, payload.scores());
                ClientArcadeState.setPot(payload.pot());
                // Forward to the active run screen.
                var screen = ctx.client().screen;
                if (screen instanceof ArcadeRunScreen rs) rs.onServerScores(payload);
            });
        });

        // Prize Counter / Change Machine / Muncher — open the shop screen for the cabinet.
        ClientPlayNetworking.registerGlobalReceiver(ShopNetworking.OpenShopPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                // The pot is set first, then the screen, just as the arcade menu receiver does.
                ClientArcadeState.setPot(payload.pot());
                // kind picks the screen: 0 opens ChangeMachineScreen, 2 opens MuncherScreen, and
                // any other value, 1 included, opens PrizeCounterScreen.
                ctx.client().setScreen(switch (payload.kind()) {
                    case 0 -> new ChangeMachineScreen(payload.pos());
                    case 2 -> new MuncherScreen(payload.pos());
                    default -> new PrizeCounterScreen(payload.pos());
                });
            }));

        // Prize Admin — custom prizes synced from the server; cleared on disconnect.
        ClientPlayNetworking.registerGlobalReceiver(PrizeAdminNetworking.SyncPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> CustomPrizes.applySync(payload.replaceBuiltin(), payload.admin(), payload.entries())));
        // Custom prizes are reset on the client thread through c.execute when the connection
        // closes, so entries synced by one server are not kept for the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(CustomPrizes::resetClient));

        // Shop result — notify the open shop screen.
        ClientPlayNetworking.registerGlobalReceiver(ShopNetworking.ShopResultPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                // A result that arrives after the shop screen was closed or replaced is dropped.
                var screen = ctx.client().screen;
                if (screen instanceof ArcadeShopScreen s) s.onResult(payload);
            }));

        // Jackpot toast
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.JackpotWonPayload.TYPE, (payload, ctx) -> {
            ctx.client().execute(() -> {
                // The pot is set to the fixed value 100 here rather than to a figure taken from
                // the payload.
                ClientArcadeState.setPot(100);
                // byId may return null for a game id this client does not recognise; the body
                // argument below handles that case.
                var game = ArcadeGame.byId(payload.game());
                Component title = Component.translatable("minigamesarcade.jackpot.toast_title");
                // The body arguments are winner, amount and game name. The name falls back in
                // steps: a known game uses its titleKey, otherwise the key
                // minigamesarcade.game.<id> is used if the language has it, otherwise the raw id
                // is shown. For an id foo with neither, the toast shows foo.
                Component body = Component.translatable("minigamesarcade.jackpot.toast_body",
                    payload.winner(),
                    payload.amount(),
                    game != null
                        ? Component.translatable(game.titleKey())
                        : Language.getInstance().has("minigamesarcade.game." + payload.game())
                            ? Component.translatable("minigamesarcade.game." + payload.game())
                            : Component.literal(payload.game()));
                // The toast goes through the client's toast manager under JACKPOT_TOAST. The chime
                // after it plays as a UI sound at pitch 2 and volume 0.6, so it does not depend on
                // the player's position.
                SystemToast.add(ctx.client().getToasts(), JACKPOT_TOAST, title, body);
                // Audible chime with the toast.
                ctx.client().getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.NOTE_BLOCK_CHIME.value(), 2f, 0.6f));
            });
        });
    }

    /**
     * Registers the duel and claw machine receivers, then the GumBubbles and PrizeClient helpers.
     * StartPayload and OpenClawPayload open their screens; the other duel and claw screen updates
     * reach only an already open screen of the right type.
     */
    private static void registerWaveA() {
        // ── Wave A: versus + claw machine ──────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.StartPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ctx.client().setScreen(new DuelScreen(payload))));
        // State and end packets are matched on match id: a payload whose match differs from the
        // open DuelScreen's matchId, such as one from an earlier match, is ignored.
        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.StatePayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var screen = ctx.client().screen;
                if (screen instanceof DuelScreen s && s.matchId() == payload.match()) s.onState(payload);
            }));
        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.EndPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var screen = ctx.client().screen;
                if (screen instanceof DuelScreen s && s.matchId() == payload.match()) s.onEnd(payload);
            }));
        // Notices go to the duel lobby screen (if one is open) or to the action bar.
        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.NoticePayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var screen = ctx.client().screen;
                // A lobby screen handles the notice itself; otherwise the notice becomes a
                // translated action-bar message.
                if (screen instanceof DuelLobbyScreen l) {
                    l.onNotice(payload);
                } else {
                    // With no player there is nowhere to show the notice, so it is dropped.
                    if (ctx.client().player != null) {
                        // payload.key() is used as the translation key with arg as its single
                        // argument; true sends the message to the action bar instead of chat.
                        ctx.client().player.displayClientMessage(Component.translatable(payload.key(), payload.arg()), true);
                    }
                }
            }));

        // ── Wave A: claw machine ───────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.OpenClawPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ctx.client().setScreen(new ClawScreen(payload.pos(), payload.layout()))));
        // Started and result payloads go only to an open ClawScreen and are dropped otherwise.
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawStartedPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var screen = ctx.client().screen;
                if (screen instanceof ClawScreen s) s.onStarted(payload);
            }));
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawResultPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var screen = ctx.client().screen;
                if (screen instanceof ClawScreen s) s.onResult(payload);
            }));
        // Move and show payloads update ClawWorldState whatever screen is open, so they still
        // apply when no ClawScreen is showing.
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawMovePayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ClawWorldState.onMove(payload)));
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawShowPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ClawWorldState.onShow(payload)));

        // The helpers are registered after the claw receivers, with PrizeClient last in this wave.
        GumBubbles.register();

        PrizeClient.register();
    }

    /**
     * Toast id for daily-quest completion, used by the DailyPayload receiver at the end of
     * registerWaveB.
     */
    private static final SystemToast.SystemToastId DAILY_TOAST = new SystemToast.SystemToastId();

    /**
     * Registers the neon sign and leaderboard renderers, plus the receiver that opens the sign
     * editor.
     */
    private static void registerWaveC() {
        // ── Wave C: neon signs + leaderboard displays ─────────────────────
        BlockEntityRendererRegistry.register(ModBlockEntities.NEON_SIGN, NeonSignRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.LEADERBOARD, LeaderboardRenderer::new);
        // The edit screen starts from the server's current line1, line2 and color for the sign at
        // pos.
        ClientPlayNetworking.registerGlobalReceiver(DecorNetworking.OpenSignPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ctx.client().setScreen(
                new NeonSignEditScreen(payload.pos(), payload.line1(), payload.line2(), payload.color()))));
    }

    /**
     * Pinball receivers, called only from registerWaveB. The open payload passes best, top and pot
     * straight into a new PinballScreen, while started and result payloads reach only a
     * PinballScreen that is already open.
     */
    private static void registerPinball() {
        ClientPlayNetworking.registerGlobalReceiver(PinballNetworking.OpenPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ctx.client().setScreen(
                new PinballScreen(payload.pos(), payload.best(), payload.top(), payload.pot()))));
        ClientPlayNetworking.registerGlobalReceiver(PinballNetworking.StartedPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var s = ctx.client().screen;
                if (s instanceof PinballScreen ps) ps.onStarted(payload);
            }));
        ClientPlayNetworking.registerGlobalReceiver(PinballNetworking.ResultPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var s = ctx.client().screen;
                if (s instanceof PinballScreen ps) ps.onResult(payload);
            }));
    }

    /**
     * Registers most of the machines: renderers, per-game client helpers, and receivers for the
     * coin pusher, photo booth, stacker, prize wheel, pinball, leaderboard config, Plinko and
     * daily quests. Each machine's renderer sits next to its helper or receivers.
     */
    private static void registerWaveB() {
        // ── Wave B: machine renderers and client helpers ──
        EntityRendererRegistry.register(ModEntities.SKEE_BALL, ThrownItemRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.SKEE_LANE, SkeeLaneRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.PRIZE_WHEEL, PrizeWheelRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.STACKER_MACHINE, StackerMachineRenderer::new);
        // Hoop machines: the ball is drawn as a thrown item at 0.55 scale.
        EntityRendererRegistry.register(ModEntities.HOOP_BALL, ctx -> (EntityRenderer) new ThrownItemRenderer(ctx, 0.55f, false));
        BlockEntityRendererRegistry.register(ModBlockEntities.HOOP_MACHINE, HoopMachineRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.BOWLING_LANE, BowlingLaneRenderer::new);
        ClientHoop.register();
        // Dance machine renderer + client handlers.
        BlockEntityRendererRegistry.register(ModBlockEntities.DANCE_MACHINE, DanceMachineRenderer::new);
        ClientDance.register();
        // Air hockey and coin pusher renderers.
        BlockEntityRendererRegistry.register(ModBlockEntities.AIR_HOCKEY, AirHockeyRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.COIN_PUSHER, CoinPusherRenderer::new);

        // Slot machine renderer.
        BlockEntityRendererRegistry.register(ModBlockEntities.SLOT_MACHINE, SlotMachineRenderer::new);

        // ── Streams / spectating ──
        StreamClient.register();
        // Machine owner client handlers.
        OwnerClient.register();
        // Casino machine client handlers.
        CasinoClient.register();
        NewMachinesClient.register();
        // Hamster wheel client.
        HamsterClient.register();

        // Coin pusher: apply server state to the block entity.
        ClientPlayNetworking.registerGlobalReceiver(CoinPusherNetworking.StatePayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                // Coin pusher state is written straight into the block entity rather than into a
                // screen; with no level loaded, the payload is dropped.
                if (ctx.client().level != null) {
                    var be = ctx.client().level.getBlockEntity(payload.pos());
                    // If the position holds no block entity, or one of another type, for example
                    // because that chunk is not loaded on this client, the state is dropped.
                    if (be instanceof CoinPusherBlockEntity cp) cp.clientState(payload);
                }
            }));

        ClientAirHockey.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.WHACK_MACHINE, WhackMachineRenderer::new);
        ClientRace.register();
        ClientGarden.register();
        ClientStatsBook.register();   // book viewer
        ClientBowling.register();
        ClientLaserTag.register();
        LaserVestRenderer.register();

        ClientSessionGuard.register();
        SoundTunerClient.register();

        // Mini jukebox renderer + client playback state.
        BlockEntityRendererRegistry.register(ModBlockEntities.MINI_JUKEBOX, MiniJukeboxRenderer::new);
        // Holds client playback state; MiniJukeboxRenderer reads the envelope and beat from
        // ClientJukebox by block position.
        ClientJukebox.register();
        DiscoClient.register();

        // Wave D: the Prize Shelf BE renderer; seats render nothing.
        BlockEntityRendererRegistry.register(ModBlockEntities.PRIZE_SHELF, PrizeShelfRenderer::new);
        EntityRendererRegistry.register(ModEntities.SEAT, NoopRenderer::new);

        // Photo booth: capture + session handling.
        PhotoCapture.register();
        // The capture and session helpers are registered before the photo receivers below, which
        // read and feed PhotoSession.
        PhotoSession.register();
        ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.OpenPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                // Don't open the booth screen over an active photo session.
                if (!PhotoSession.active())
                    ctx.client().setScreen(new PhotoBoothScreen(payload.pos()));
            }));
        // When a booth screen is open, the begin payload always goes to it. Without one, status 0
        // or 1 sends a CancelPayload carrying the token back to the server, and any other status
        // is ignored.
        ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.BeginPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var screen = ctx.client().screen;
                if (screen instanceof PhotoBoothScreen ps) ps.onBegin(payload);
                else if (payload.status() == 0 || payload.status() == 1) {
                    // No booth screen to take the photo: cancel it on the server.
                    ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(payload.token()));
                }
            }));
        // Printed results go to PhotoSession, not to a screen, so they apply whether or not the
        // booth screen is still open.
        ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.PrintedPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> PhotoSession.onPrinted(payload)));

        // Wave D: Stacker
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.OpenPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ctx.client().setScreen(new StackerScreen(payload.pos(), false))));
        // Begin refreshes the pot before forwarding, so the pot stays current even if the
        // StackerScreen was closed; result and end payloads are only forwarded.
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.BeginPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                ClientArcadeState.setPot(payload.pot());
                var s = ctx.client().screen;
                if (s instanceof StackerScreen ss) ss.onBegin(payload);
            }));
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.ResultPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var s = ctx.client().screen;
                if (s instanceof StackerScreen ss) ss.onResult(payload);
            }));
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.EndPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var s = ctx.client().screen;
                if (s instanceof StackerScreen ss) ss.onEnd(payload);
            }));

        // Wave D: Prize Wheel
        ClientPlayNetworking.registerGlobalReceiver(WheelNetworking.OpenPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ctx.client().setScreen(new PrizeWheelScreen(payload.pos(), payload.freeTier()))));

        // Skee-Ball client handlers.
        ClientSkee.register();
        // Pinball.
        registerPinball();

        // Wave E: leaderboard config
        ClientPlayNetworking.registerGlobalReceiver(LeaderboardNetworking.OpenConfigPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ctx.client().setScreen(new LeaderboardConfigScreen(payload))));

        // Plinko board screen
        ClientPlayNetworking.registerGlobalReceiver(PlinkoNetworking.OpenPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> ctx.client().setScreen(new PlinkoScreen(payload.pos()))));
        // Plinko results reach only an open PlinkoScreen and are dropped otherwise.
        ClientPlayNetworking.registerGlobalReceiver(PlinkoNetworking.ResultPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                var s = ctx.client().screen;
                if (s instanceof PlinkoScreen ps) ps.onResult(payload);
            }));

        // ── Wave E: daily quests ───────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.DailyPayload.TYPE, (payload, ctx) ->
            ctx.client().execute(() -> {
                // Daily progress is stored on every payload, whether or not a quest was just
                // completed.
                ClientArcadeState.setDaily(payload.game(), payload.target(), payload.done(),
                    payload.streak(), payload.bonus());
                // The toast fires only when the payload is flagged justCompleted, so plain
                // progress updates stay silent.
                if (payload.justCompleted()) {
                    var g = ArcadeGame.byId(payload.game());
                    // The body arguments are bonus, streak and game name. Unlike the jackpot
                    // toast, an unknown game falls straight back to the raw id with no
                    // language-key lookup.
                    SystemToast.add(ctx.client().getToasts(), DAILY_TOAST,
                        Component.translatable("minigamesarcade.daily.toast_title"),
                        Component.translatable("minigamesarcade.daily.toast_body",
                            payload.bonus(), payload.streak(),
                            g == null ? Component.literal(payload.game()) : Component.translatable(g.titleKey())));
                }
            }));
    }
}
