/*
 * Runs the server half of the photo booth as a short session per player. A StartPayload is checked
 * for booth, reach, style, cooldown and booth occupancy, then paid for, and it creates a Session
 * keyed by player UUID with a random nonzero token returned in BeginPayload. The client then
 * uploads ShotPayloads strictly in index order. Each valid, rate-permitted shot is sanitized,
 * framed and printed as a locked map, with a PrintedPayload reply. The session ends when the last
 * shot is printed, on cancel, on disconnect, or in the per-second expiry sweep. Sessions with no
 * shot taken are refunded when closed through close.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.PhotoFrames;
import com.example.block.PhotoBoothBlock;
import com.example.block.TallMachineBlock;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.MapItemColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Photo booth server side. The server starts sessions (with a cooldown, one user per booth,
 * and payment), validates each uploaded 128x128 shot, applies the frame style and prints it
 * onto a locked filled map. Strips also get a collage of all their shots.
 */
public final class PhotoNetworking {
    /**
     * Status codes for BeginPayload.status (first group) and PrintedPayload.status (second group).
     */
    public static final int OK = 0, FREE = 1, NO_FUNDS = 2, BUSY = 3, INVALID = 4, COOLDOWN = 5;
    public static final int PRINT_OK = 0, PRINT_REJECTED = 1, PRINT_RATE_LIMITED = 2;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Sent by openBooth to make the client open the booth screen for the lower booth block at pos.
     */
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("photo_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client asks to start: a frame style, and strip or snapshot. */
    public record StartPayload(BlockPos pos, int style, boolean strip) implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("photo_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StartPayload::pos,
                ByteBufCodecs.VAR_INT, StartPayload::style,
                ByteBufCodecs.BOOL, StartPayload::strip,
                StartPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server's go: a token naming this session, how many shots are owed, and today's stamp. */
    public record BeginPayload(int status, long token, int shots, String date) implements CustomPacketPayload {
        public static final Type<BeginPayload> TYPE = new Type<>(id("photo_begin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BeginPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, BeginPayload::status,
                ByteBufCodecs.VAR_LONG, BeginPayload::token,
                ByteBufCodecs.VAR_INT, BeginPayload::shots,
                ByteBufCodecs.stringUtf8(16), BeginPayload::date,
                BeginPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One shot's pixels (128x128 map colours), upstream. */
    public record ShotPayload(long token, int index, byte[] pixels) implements CustomPacketPayload {
        public static final Type<ShotPayload> TYPE = new Type<>(id("photo_shot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ShotPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, ShotPayload::token,
                ByteBufCodecs.VAR_INT, ShotPayload::index,
                ByteBufCodecs.byteArray(16384), ShotPayload::pixels,
                ShotPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client abandons a session. */
    public record CancelPayload(long token) implements CustomPacketPayload {
        public static final Type<CancelPayload> TYPE = new Type<>(id("photo_cancel"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CancelPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_LONG, CancelPayload::token, CancelPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Per-shot print result: printed, rejected or rate limited. */
    public record PrintedPayload(long token, int index, int status) implements CustomPacketPayload {
        public static final Type<PrintedPayload> TYPE = new Type<>(id("photo_printed"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PrintedPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, PrintedPayload::token,
                ByteBufCodecs.VAR_INT, PrintedPayload::index,
                ByteBufCodecs.VAR_INT, PrintedPayload::status,
                PrintedPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One in-flight session: where, the style and lane, and the shots taken so far. */
    private static final class Session {
        final long token;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final int style;
        final int shots;            // 1, or the strip size
        final int cost;             // tokens charged, already paid
        final boolean free;
        final long createdMs;
        final List<byte[]> raw = new ArrayList<>(); // clean frames for the strip collage
        /**
         * Zero until the first accepted upload, which is how rateOk knows to skip the gap check
         * for it.
         */
        long lastUploadMs;
        /**
         * Count of accepted shots, which is also the index the next upload must carry.
         */
        int taken;

        Session(long token, ResourceKey<Level> dimension, BlockPos pos, int style,
                int shots, int cost, boolean free, long now) {
            this.token = token;
            this.dimension = dimension;
            this.pos = pos;
            this.style = style;
            this.shots = shots;
            this.cost = cost;
            this.free = free;
            this.createdMs = now;
        }
    }

    /**
     * Source of session tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** player -> active session. */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Start-side cooldown. */
    private static final Map<UUID, Long> LAST_SESSION = new ConcurrentHashMap<>();

    /** Upload-side rate limit: a burst floor plus a rolling per-minute budget per player. */
    private static final Map<UUID, Deque<Long>> UPLOADS = new ConcurrentHashMap<>();

    /**
     * STAMP gives the short date sent to the client and drawn by PhotoFrames; LONG_DATE is used
     * only in the printed map's lore.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yy", Locale.ROOT);
    private static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK);

    private PhotoNetworking() { }

    /**
     * Payloads are registered before their receivers; each receiver reads the player on the
     * network thread and defers the real work to the server thread.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BeginPayload.TYPE, BeginPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PrintedPayload.TYPE, PrintedPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShotPayload.TYPE, ShotPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CancelPayload.TYPE, CancelPayload.CODEC);

        // Packets are handled on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (p, c) -> {
            ServerPlayer sp = c.player();
            c.server().execute(() -> handleStart(sp, p));
        });
        ServerPlayNetworking.registerGlobalReceiver(ShotPayload.TYPE, (p, c) -> {
            ServerPlayer sp = c.player();
            c.server().execute(() -> handleShot(sp, p));
        });
        ServerPlayNetworking.registerGlobalReceiver(CancelPayload.TYPE, (p, c) -> {
            ServerPlayer sp = c.player();
            c.server().execute(() -> {
                Session s = SESSIONS.get(sp.getUUID());
                if (s != null && s.token == p.token()) close(sp, s);
            });
        });

        // Closing on disconnect refunds an untouched paid session while the player object still
        // exists; the upload history is dropped as well.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            Session sess = SESSIONS.get(h.player.getUUID());
            if (sess != null) close(h.player, sess); // refunds an untouched session
            UPLOADS.remove(h.player.getUUID());
        });
        ServerTickEvents.END_SERVER_TICK.register(PhotoNetworking::tick);
    }

    /** Plays the booth-open cue and opens the booth screen for the player. */
    public static void openBooth(ServerPlayer sp, BlockPos lowerPos) {
        // lowerPos is copied with immutable() because the caller may pass a mutable position.
        sp.level().playSound(null, lowerPos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.6F);
        ServerPlayNetworking.send(sp, new OpenPayload(lowerPos.immutable()));
    }

    /**
     * Only the lower half counts, so every session is keyed by the booth's lower position and the
     * two halves never count as two booths.
     */
    private static boolean isBooth(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof PhotoBoothBlock
                && state.getValue(TallMachineBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    private static String stamp() {
        return LocalDate.now().format(STAMP);
    }

    /**
     * Order matters: cheap validation first, then cooldown and occupancy, then the player's old
     * session is closed and refunded before the new one is paid for. The cooldown is stamped only
     * after payment succeeds, so a failed start does not lock the player out.
     */
    private static void handleStart(ServerPlayer sp, StartPayload p) {
        ServerLevel level = (ServerLevel) sp.level();
        BlockPos pos = p.pos().immutable();
        String date = stamp();
        // We verify reach ourselves; we never trust the client's say-so.
        if (!level.isLoaded(pos) || !isBooth(level, pos) || !ArcadeNetworking.inReach(sp, pos)
                || p.style() < 0 || p.style() >= PhotoFrames.styles()) {
            ServerPlayNetworking.send(sp, new BeginPayload(INVALID, 0, 0, date));
            return;
        }
        long now = System.currentTimeMillis();

        Long last = LAST_SESSION.get(sp.getUUID());
        // Example: with a cooldown of 5000 ms, a start 3000 ms after the last successful one is
        // answered COOLDOWN.
        if (last != null && now - last < ArcadeEconomy.PHOTO_SESSION_COOLDOWN_MS) {
            ServerPlayNetworking.send(sp, new BeginPayload(COOLDOWN, 0, 0, date));
            return;
        }
        // One user at a time per booth.
        for (Map.Entry<UUID, Session> e : SESSIONS.entrySet()) {
            // The player's own session is skipped so a retake at the same booth is not reported as
            // BUSY.
            if (e.getKey().equals(sp.getUUID())) continue;
            Session other = e.getValue();
            if (other.pos.equals(pos) && other.dimension.equals(level.dimension())) {
                ServerPlayNetworking.send(sp, new BeginPayload(BUSY, 0, 0, date));
                return;
            }
        }

        // A retake supersedes the player's old session; it is refunded if no shot was taken.
        Session previous = SESSIONS.get(sp.getUUID());
        if (previous != null) close(sp, previous);

        // Math.max guards against a configured strip size of zero or less, so a strip always owes
        // at least one shot.
        int shots = p.strip() ? Math.max(1, ArcadeEconomy.PHOTO_STRIP_SHOTS) : 1;
        int cost = p.strip() ? ArcadeEconomy.PHOTO_STRIP_COST : ArcadeEconomy.PHOTO_COST;
        boolean free = sp.hasInfiniteMaterials();
        // Players with infinite materials skip payment and get a session with cost 0, so close
        // never refunds them.
        if (!free && cost > 0 && !ArcadeNetworking.payPlay(sp, cost)) {
            ServerPlayNetworking.send(sp, new BeginPayload(NO_FUNDS, 0, 0, date));
            return;
        }
        // Only sessions that actually start set the cooldown clock.
        LAST_SESSION.put(sp.getUUID(), now);
        // Zero is rejected because failure replies carry token 0, and a real session must never
        // match that.
        long token;
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);
        SESSIONS.put(sp.getUUID(), new Session(token, level.dimension(), pos, p.style(),
                shots, free ? 0 : cost, free, now));
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5F, 1.5F);
        ServerPlayNetworking.send(sp, new BeginPayload(free ? FREE : OK, token, shots, date));
    }

    /**
     * Two limits, both checked before anything is recorded, so a rejected upload uses up no
     * budget. First, uploads closer together than PHOTO_MIN_UPLOAD_GAP_MS within one session fail.
     * Second, timestamps older than 60 s are dropped and a thirteenth upload inside any 60 s
     * window fails. Example: uploads at 0 s and then every 4 s reach 12 entries at 44 s, so one at
     * 48 s is refused until the 0 s entry ages out past 60 s.
     */
    private static boolean rateOk(ServerPlayer sp, Session s, long now) {
        if (s.lastUploadMs > 0 && now - s.lastUploadMs < ArcadeEconomy.PHOTO_MIN_UPLOAD_GAP_MS) return false;
        Deque<Long> times = UPLOADS.computeIfAbsent(sp.getUUID(), u -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > 60_000L) times.pollFirst();
        if (times.size() >= 12) return false;
        times.addLast(now);
        s.lastUploadMs = now;
        return true;
    }

    private static void handleShot(ServerPlayer sp, ShotPayload p) {
        Session s = SESSIONS.get(sp.getUUID());
        // Token mismatches are dropped without a reply, so stale uploads from a closed or
        // superseded session get no answer.
        if (s == null || s.token != p.token()) return; // unknown/retired token -> drop
        long now = System.currentTimeMillis();

        byte[] px = p.pixels();
        // Requiring index == taken makes shots arrive as 0, 1, 2 and so on, so repeats and skips
        // are rejected; the dimension and reach are checked against the booth, not the player's
        // claim.
        if (p.index() != s.taken || px == null || px.length != 16384
                || !sp.level().dimension().equals(s.dimension) || !ArcadeNetworking.inReach(sp, s.pos)) {
            // Out-of-order, wrongly sized or out-of-reach uploads are rejected.
            MiniGamesArcade.LOGGER.debug("Photo booth: rejected upload from {} (index {} / {}, {} bytes)",
                    sp.getName().getString(), p.index(), s.taken, px == null ? -1 : px.length);
            ServerPlayNetworking.send(sp, new PrintedPayload(s.token, p.index(), PRINT_REJECTED));
            return;
        }
        if (!rateOk(sp, s, now)) {
            ServerPlayNetworking.send(sp, new PrintedPayload(s.token, p.index(), PRINT_RATE_LIMITED));
            return;
        }

        // Sanitize, keep a clean copy for the strip, then apply the frame style.
        byte[] shot = px.clone();
        PhotoFrames.sanitize(shot);
        s.raw.add(shot.clone());
        // The seed mixes the token with the shot index before the increment, so each shot in a
        // session gets a different value.
        PhotoFrames.apply(shot, s.style, stamp(), s.token ^ s.taken);
        s.taken++;

        // Tokens spent are counted once, at the first print.
        if (s.taken == 1 && !s.free && s.cost > 0) sp.awardStat(ArcadeProgress.TOKENS_SPENT, s.cost);

        ServerLevel level = (ServerLevel) sp.level();
        // For strips the 1-based shot number is passed for the lore; a snapshot passes 0, which
        // print uses to leave out the shot line.
        ItemStack photo = print(level, sp, shot, s.style,
                s.shots > 1 ? s.taken : 0, s.shots, false);
        ArcadeNetworking.giveStack(sp, photo);
        sp.awardStat(ArcadeProgress.PHOTOS_TAKEN);
        ArcadeProgress.onPhotoTaken(sp);

        // Shutter sounds and flash particles at the camera.
        double mx = s.pos.getX() + 0.5, my = s.pos.getY() + 1.6, mz = s.pos.getZ() + 0.5;
        level.playSound(null, s.pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.8F, 1.9F);
        level.playSound(null, s.pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.6F, 0.6F);
        level.sendParticles(ParticleTypes.END_ROD, mx, my, mz, 14, 0.25, 0.25, 0.25, 0.04);
        level.sendParticles(ParticleTypes.WAX_OFF, mx, my, mz, 8, 0.3, 0.3, 0.3, 0.1);
        // taken was already incremented, so taken - 1 is the index of the shot just printed.
        ServerPlayNetworking.send(sp, new PrintedPayload(s.token, s.taken - 1, PRINT_OK));

        // The two-argument remove only deletes the entry if it still maps to this session object.
        if (s.taken >= s.shots) {
            // Strip complete: assemble the collage from the clean frames.
            if (s.shots > 1) {
                byte[] strip = PhotoFrames.collage(s.raw, stamp());
                ArcadeNetworking.giveStack(sp, print(level, sp, strip, s.style, 0, s.shots, true));
            }
            level.playSound(null, s.pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6F, 0.8F);
            SESSIONS.remove(sp.getUUID(), s);
        }
    }

    /** Builds the locked, labelled filled-map item for one printed shot. */
    private static ItemStack print(ServerLevel level, ServerPlayer sp, byte[] clean, int style,
                                   int shot, int shots, boolean strip) {
        // Each print gets a fresh map id and locked map data, so later map updates cannot change
        // the picture.
        MapId id = level.getFreeMapId();
        MapItemSavedData data = MapItemSavedData.createFresh(sp.getX(), sp.getZ(), (byte) 0, false, false,
                level.dimension());
        // Math.min bounds the copy by whichever array is shorter.
        System.arraycopy(clean, 0, data.colors, 0, Math.min(clean.length, data.colors.length));
        data = data.locked(); // immutable once printed
        level.setMapData(id, data);
        data.setDirty();
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        stack.set(DataComponents.MAP_ID, id);
        stack.set(DataComponents.MAP_COLOR, new MapItemColor(16727752));
        stack.set(DataComponents.ITEM_NAME,
                Component.translatable(strip ? "item.minigamesarcade.photo_strip"
                        : "item.minigamesarcade.photo_snapshot").withStyle(ChatFormatting.LIGHT_PURPLE));

        List<Component> lore = new ArrayList<>();
        lore.add(line(Component.translatable("minigamesarcade.photo.lore.by", sp.getName().getString()),
                ChatFormatting.AQUA));
        lore.add(line(Component.translatable("minigamesarcade.photo.lore.date",
                LocalDate.now().format(LONG_DATE)), ChatFormatting.GRAY));
        lore.add(line(Component.translatable("minigamesarcade.photo.lore.frame",
                Component.translatable("minigamesarcade.photo.style." + PhotoFrames.styleKey(style))),
                ChatFormatting.GRAY));
        // A positive shot number adds a shot n of m lore line; 0 omits it.
        if (shot > 0) {
            lore.add(line(Component.translatable("minigamesarcade.photo.lore.shot", shot, shots),
                    ChatFormatting.GRAY));
        }
        lore.add(line(Component.translatable("minigamesarcade.photo.lore.booth"), ChatFormatting.DARK_PURPLE));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * Item lore is drawn in italics by default in Minecraft, so italic is turned off explicitly
     * along with the colour.
     */
    private static Component line(MutableComponent c, ChatFormatting f) {
        return c.withStyle(s -> s.withColor(f).withItalic(false));
    }

    /** Retires a session; an untouched (zero-shot) paid session is refunded in full. */
    private static void close(ServerPlayer sp, Session s) {
        SESSIONS.remove(sp.getUUID(), s);
        if (s.taken == 0 && !s.free && s.cost > 0) ArcadeNetworking.refundTokens(sp, s.cost);
    }

    /** Expiry sweep (once a second): online players get their held tokens back. */
    private static void tick(MinecraftServer server) {
        // At 20 ticks a second this runs about once a second, and it returns early when there are
        // no sessions.
        if (server.getTickCount() % 20 != 0 || SESSIONS.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The sweep iterates over a copy because close removes from SESSIONS during the loop.
        for (Map.Entry<UUID, Session> e : new ArrayList<>(SESSIONS.entrySet())) {
            Session s = e.getValue();
            // A minute per session plus eight seconds per shot.
            if (now - s.createdMs <= 60_000L + 8_000L * s.shots) continue;
            ServerPlayer sp = server.getPlayerList().getPlayer(e.getKey());
            // An offline player has no ServerPlayer to refund, so the session is only removed.
            if (sp != null) close(sp, s);
            else SESSIONS.remove(e.getKey(), s);
        }
    }
}
