/*
 * Streams the screen of a console being played to the server and decodes the streams of other
 * consoles for display. Each client tick compares the open screen with the console last announced,
 * sends start or stop messages when that changes, and captures the framebuffer when the server has
 * asked for HQ frames, or when the 250 ms LQ interval has passed. HQ frames are sent as compressed
 * 16x16 tile deltas against the last committed image, and LQ frames as a small full image.
 * Incoming frames land in per-console Feed objects keyed by position, each backed by a registered
 * dynamic texture. HQ deltas are queued and played out by pump, while LQ frames are decoded and
 * uploaded as soon as they arrive.
 */
package com.example.client.spectate;

import com.example.client.compat.Pixels;
import com.example.client.platform.ClientPlayConnectionEvents;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.network.SpectateNetworking;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Sending side of arcade streaming, and the per-console frame store that
 * {@link SpectateScreen} draws from. Runs on the main client thread.
 */
public final class StreamClient {

    /**
     * Frames are diffed and sent in square tiles of this many pixels, so a 480x270 capture splits
     * into 30 by 17 tiles.
     */
    private static final int TILE = 16,
            /**
             * Target compressed size of one HQ delta frame; changed tiles are
             * trimmed to fit it.
             */
            HQ_BUDGET = 12000;
    /**
     * LQ frames go out at most once per 250 ms; an HQ frame with no changed tiles is still sent
     * once 500 ms have passed since the last one.
     */
    private static final long LQ_INTERVAL_MS = 250, KEEPALIVE_MS = 500;
    /**
     * A feed counts as live if a frame arrived this recently.
     */
    public static final long LIVE_MS = 1500;

    /**
     * Console this client has told the server it is streaming, or null when none is announced.
     */
    @Nullable
    private static BlockPos announced;
    private static String announcedGame = "";
    /**
     * The watcher count and the HQ and LQ wishes are set by the server's control payload and
     * cleared by stopSending.
     */
    private static int watchers;
    private static boolean wantHq, wantLq;
    /**
     * Last refresh value seen from the server, -1 when none; any change makes the next HQ frame a
     * full one.
     */
    private static int refresh = -1;
    /**
     * Set while a capture is running, so a capture never starts while another is still in
     * progress.
     */
    private static boolean capturing;
    private static long lastLqMs, lastHqSendMs;
    /**
     * Width and height of the image in sent, the pixels the receivers are assumed to hold, which
     * HQ deltas are diffed against.
     */
    private static int encW, encH;
    private static int[] sent;
    /**
     * Tile index where the next change scan starts, so tiles cut by the budget go first next time.
     */
    private static int rr;
    /**
     * When set, the next HQ frame resets the diff base and carries flag 1.
     */
    private static boolean resetPending = true;

    /**
     * A decoded frame, ready to bind through the render state.
     */
    public static final class Feed {
        public final ResourceLocation id;
        final DynamicTexture texture;
        public final int w, h;
        /**
         * Decoded frame, w*h opaque ARGB values in row-major order, copied into the texture by
         * upload.
         */
        final int[] argb;
        public long lastMs;
        public int watchers;
        public String game = "";
        /**
         * Set when argb has changed since the last upload.
         */
        boolean dirty;

        /**
         * Incoming deltas, timestamped with when they arrived and applied at a
         * steady cadence rather than as they land.
         */
        final java.util.ArrayDeque<Pending> queue = new java.util.ArrayDeque<>();
        long lastApplyMs;
        /**
         * Smoothed time between packets; playout is paced by this.
         */
        double interval = 50;
        /**
         * Stays 0 until the first HQ packet, so no gap is measured for that packet.
         */
        long lastArrivalMs;

        Feed(ResourceLocation id, DynamicTexture texture, int w, int h) {
            this.id = id;
            this.texture = texture;
            this.w = w;
            this.h = h;
            this.argb = new int[w * h];
        }
    }

    /**
     * Bit 1 of flags means the frame starts from black instead of building on the current image.
     */
    private record Pending(int flags, byte[] data, long arrival) {
    }

    /**
     * Feeds keyed by console BlockPos.asLong, HQ and LQ kept apart because their sizes differ.
     */
    private static final Map<Long, Feed> HQ_FEEDS = new HashMap<>(), LQ_FEEDS = new HashMap<>();
    /**
     * Grows with every texture made, so a feed rebuilt after a size change gets a fresh texture
     * id.
     */
    private static int nextFeedId;

    private StreamClient() {
    }

    /**
     * Each receiver only schedules its work with execute, so every change to this class's static
     * state runs on the client thread.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.ControlPayload.TYPE, (p, ctx) -> ctx.client().execute(() -> {
            watchers = p.watchers();
            wantHq = p.hq();
            wantLq = p.lq();
            if (p.refresh() != refresh) {
                refresh = p.refresh();
                resetPending = true;
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.WatchPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> ctx.client().setScreen(new SpectateScreen(p.pos(), p.player(), p.game()))));

        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.FeedPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> receive(ctx.client(), p)));

        // An end notice only affects a spectate screen open on that same console.
        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.EndPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    Screen screen = ctx.client().screen;
                    if (screen instanceof SpectateScreen s && s.pos().equals(p.pos())) s.ended();
                }));

        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.CheeredPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    // This client is the one streaming the cheered console.
                    if (announced != null && announced.equals(p.pos())) {
                        Cheers.add(ctx.client(), p.kind(), p.from());
                    } else {
                        // Otherwise show it on the spectate screen watching that console.
                        Screen screen = ctx.client().screen;
                        if (screen instanceof SpectateScreen s && s.pos().equals(p.pos())) {
                            s.cheered(p.from(), p.kind());
                        }
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.BetsPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    Screen screen = ctx.client().screen;
                    if (screen instanceof SpectateScreen s && s.pos().equals(p.pos())) s.bets(p);
                }));

        // An open list screen is refreshed in place; a new one is opened only when no other screen
        // is showing.
        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.TabletListPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    Screen screen = ctx.client().screen;
                    if (screen instanceof SpectateListScreen s) s.update(p);
                    else if (ctx.client().screen == null) ctx.client().setScreen(new SpectateListScreen(p));
                }));

        Cheers.register();
        ClientTickEvents.END_CLIENT_TICK.register(StreamClient::tick);
        // On disconnect, cheers are cleared, the stream state is reset and every feed texture is
        // released, so nothing carries over to the next server.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(() -> {
            Cheers.clear();
            announced = null;
            stopSending();
            releaseAll(c, HQ_FEEDS);
            releaseAll(c, LQ_FEEDS);
        }));
    }

    private static void releaseAll(Minecraft mc, Map<Long, Feed> feeds) {
        for (Feed f : feeds.values()) mc.getTextureManager().release(f.id);
        feeds.clear();
    }

    /**
     * Dropping sent and setting resetPending make the next HQ frame a full one; nothing is sent
     * until a new control payload asks for it.
     */
    private static void stopSending() {
        watchers = 0;
        wantHq = false;
        wantLq = false;
        refresh = -1;
        sent = null;
        resetPending = true;
    }

    /**
     * How many are watching <em>this</em> console, or 0 when not streaming.
     */
    public static int watchers() {
        return announced == null ? 0 : watchers;
    }

    /**
     * A change of console stops sending before announcing again, while a change of game on the
     * same console only announces again.
     */
    private static void tick(Minecraft mc) {
        Screen screen = mc.screen;
        BlockPos pos = screen instanceof Streamable s && mc.player != null ? s.streamPos() : null;
        String gameKey = pos != null ? ((Streamable) screen).streamGame() : "";
        if (pos != null && (!pos.equals(announced) || !gameKey.equals(announcedGame))) {
            if (!pos.equals(announced)) stopSending();
            announced = pos.immutable();
            announcedGame = gameKey;
            ClientPlayNetworking.send(new SpectateNetworking.StreamPayload(true, announced, gameKey));
        } else if (pos == null && announced != null) {
            ClientPlayNetworking.send(new SpectateNetworking.StreamPayload(false, announced, ""));
            announced = null;
            stopSending();
        }

        // The LQ interval is checked here, so a tick that only wants LQ captures nothing until 250
        // ms have passed since the last LQ send.
        long now = System.currentTimeMillis();
        boolean lqDue = wantLq && now - lastLqMs >= LQ_INTERVAL_MS;
        if (announced != null && (wantHq || lqDue) && !capturing
                && screen instanceof Streamable s) {
            capture(mc, s.streamRect(), wantHq, lqDue);
        }

        // Drop feeds that have gone quiet for ten seconds; HQ feeds are kept while a
        // spectate screen is open.
        boolean spectating = screen instanceof SpectateScreen;
        // LQ feeds always expire, and HQ feeds only expire while no spectate screen is open.
        expire(mc, HQ_FEEDS, now, spectating);
        expire(mc, LQ_FEEDS, now, false);
    }

    /**
     * When keep is true, nothing is removed; otherwise a feed silent for more than 10 s loses its
     * texture and its map entry.
     */
    private static void expire(Minecraft mc, Map<Long, Feed> feeds, long now, boolean keep) {
        Iterator<Map.Entry<Long, Feed>> it = feeds.entrySet().iterator();
        while (it.hasNext()) {
            Feed f = it.next().getValue();
            if (!keep && now - f.lastMs > 10_000) {
                mc.getTextureManager().release(f.id);
                it.remove();
            }
        }
    }

    /**
     * Reads the main framebuffer within the screen's rectangle and sends whatever
     * the requested feeds need.
     */
    private static void capture(Minecraft mc, int[] rect, boolean hq, boolean lq) {
        RenderTarget target = mc.getMainRenderTarget();
        // The rect is in GUI units, and the read is done in framebuffer pixels, so everything is
        // scaled; a 1920x1080 framebuffer at scale 2 with rect {0,0,960,540} gives gw 960, gh 540,
        // pw 1920 and ph 1080.
        int scale = (int) Math.max(1, mc.getWindow().getGuiScale());
        int fbW = target.width, fbH = target.height;
        int gw = Math.min(rect[2], fbW / scale), gh = Math.min(rect[3], fbH / scale);
        // The origin is clamped so the whole pw by ph block stays inside the framebuffer.
        int px0 = Math.max(0, Math.min(fbW - gw * scale, rect[0] * scale));
        int py0 = Math.max(0, Math.min(fbH - gh * scale, rect[1] * scale));
        int pw = gw * scale, ph = gh * scale;
        if (gw <= 0 || gh <= 0) return;

        // Sample at most 640 pixels in either direction.
        int step = 1;
        while (gw / step > 640 || gh / step > 640) step++;
        // For the example, step 1 leaves 960 over 640, so step becomes 2 and the output is
        // 480x270.
        int every = step;
        int ow = gw / step, oh = gh / step;

        capturing = true;
        ByteBuffer data = MemoryUtil.memAlloc(pw * ph * 4);
        try {
            // The rect's top is converted to GL's bottom-left origin; with py0 0 and ph 1080 on a
            // 1080-row framebuffer, texY is 0.
            int texY = fbH - py0 - ph; // GL rows run bottom-up
            GlStateManager._glBindFramebuffer(GlConst.GL_READ_FRAMEBUFFER, target.frameBufferId);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(px0, texY, pw, ph, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
            // Rebinds the main target for drawing after the read binding changed it.
            target.bindWrite(false);

            int[] img = new int[ow * oh];
            int half = scale / 2;
            for (int y = 0; y < oh; y++) {
                // Takes the centre of each sampled block: in the example, y 0 gives (0*2+1)*2+1 =
                // 3, and row = 1079-3 = 1076 in the bottom-up buffer.
                int row = ph - 1 - ((y * every + every / 2) * scale + half); // flip, and sample the centre pixel
                for (int x = 0; x < ow; x++) {
                    int v = data.getInt(((row * pw) + (x * every + every / 2) * scale + half) * 4);
                    int r = v & 0xFF, g = (v >> 8) & 0xFF, b = (v >> 16) & 0xFF;
                    // Packs the colour to 16-bit 5-6-5; r 255, g 128, b 0 gives 0xFC00.
                    img[y * ow + x] = (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3);
                }
            }
            long now = System.currentTimeMillis();
            if (announced != null) {
                if (hq) sendHq(img, ow, oh, now);
                if (lq) {
                    sendLq(img, ow, oh);
                    lastLqMs = now;
                }
            }
        } catch (RuntimeException e) {
            // A read can fail transiently (a resize in flight); try again next tick.
        } finally {
            MemoryUtil.memFree(data);
            capturing = false;
        }
    }

    /**
     * Flag 1 goes out whenever the diff base is reset, which happens after a refresh change, after
     * stopSending or after a size change, so receivers clear their image before applying.
     */
    private static void sendHq(int[] img, int w, int h, long now) {
        int flags = 0;
        if (resetPending || sent == null || encW != w || encH != h) {
            encW = w;
            encH = h;
            sent = new int[w * h];
            // Real pixels are 16-bit values and never equal this, so every tile counts as changed.
            Arrays.fill(sent, 0xFFFFFFFF); // no tile can match this, so all go out
            rr = 0;
            resetPending = false;
            flags = 1;
        }
        int[] have = sent;
        // Tiles round up at the edges, so 480x270 gives 30 by 17 = 510 tiles; the 640 cap keeps
        // every index within two bytes.
        int tx = (w + TILE - 1) / TILE, ty = (h + TILE - 1) / TILE, tiles = tx * ty;

        // Collect what changed starting from where we left off, so that no tile is
        // forever last in line.
        int[] changed = new int[tiles];
        int n = 0;
        for (int k = 0; k < tiles; k++) {
            int t = (rr + k) % tiles;
            if (tileChanged(img, have, w, h, t % tx, t / tx)) changed[n++] = t;
        }
        // With no change and no reset, nothing is sent until the keepalive time has passed, and
        // then an empty delta goes out.
        if (n == 0 && flags == 0 && now - lastHqSendMs < KEEPALIVE_MS) return;

        int take = n;
        byte[] packed = null;
        // Fit the budget as far as that turns out to be needed. Compressed size moves a
        // lot with content, so estimate linearly and then confirm.
        for (int attempt = 0; attempt < 4; attempt++) {
            packed = deflate(packTiles(img, w, h, tx, changed, take));
            if (packed.length <= HQ_BUDGET || take <= 1) break;
            double scale = HQ_BUDGET / (double) packed.length;
            take = Math.max(1, (int) (take * scale * 0.9));
        }
        // After four tries the data may still be over budget; only data over 30000 bytes is
        // dropped, and nothing is committed in that case.
        if (packed == null || packed.length > 30_000) return; // even one tile did not fit

        // Commit only what actually went, so the next pass picks up the rest.
        for (int i = 0; i < take; i++) {
            int t = changed[i];
            copyTile(img, have, w, h, t % tx, t / tx);
        }
        // When the budget cut the list, the next scan starts just after the last tile sent; when
        // every changed tile went, rr stays as it was.
        if (take > 0 && take < n) rr = (changed[take - 1] + 1) % tiles;
        lastHqSendMs = now;
        ClientPlayNetworking.send(new SpectateNetworking.FramePayload(1, w, h, flags, packed));
    }

    /**
     * Returns at the first differing pixel; edge tiles are clipped to w and h.
     */
    private static boolean tileChanged(int[] img, int[] have, int w, int h, int tx, int ty) {
        int x1 = Math.min(w, tx * TILE + TILE), y1 = Math.min(h, ty * TILE + TILE);
        for (int y = ty * TILE; y < y1; y++) {
            int i = y * w + tx * TILE, e = y * w + x1;
            for (int p = i; p < e; p++) if (img[p] != have[p]) return true;
        }
        return false;
    }

    private static void copyTile(int[] img, int[] have, int w, int h, int tx, int ty) {
        int x0 = tx * TILE, x1 = Math.min(w, x0 + TILE), y1 = Math.min(h, ty * TILE + TILE);
        for (int y = ty * TILE; y < y1; y++)
            System.arraycopy(img, y * w + x0, have, y * w + x0, x1 - x0);
    }

    /**
     * Each tile is written as a 2-byte big-endian index followed by its pixels row by row, 2 bytes
     * each, high byte first; edge tiles carry fewer pixels, and apply works that out from w and h.
     */
    private static byte[] packTiles(int[] img, int w, int h, int tx, int[] tiles, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(count * (TILE * TILE * 2 + 2));
        for (int k = 0; k < count; k++) {
            int t = tiles[k];
            out.write(t >> 8);
            out.write(t);
            int x0 = (t % tx) * TILE, y0 = (t / tx) * TILE;
            int x1 = Math.min(w, x0 + TILE), y1 = Math.min(h, y0 + TILE);
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    int c = img[y * w + x];
                    out.write(c >> 8);
                    out.write(c);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * The reduced frame, {@link #LQ_W} by {@link #LQ_MAX_H} at most.
     */
    private static final int LQ_W = 80, LQ_MAX_H = 64;

    /**
     * The height keeps the aspect ratio within the caps: 480x270 gives lw 80 and lh
     * round(80*270/480) = 45, each sample taken from the middle of its source cell.
     */
    private static void sendLq(int[] img, int w, int h) {
        int lw = Math.min(LQ_W, w), lh = Math.max(1, Math.min(LQ_MAX_H, Math.round(lw * h / (float) w)));
        byte[] raw = new byte[lw * lh * 2];
        int i = 0;
        for (int y = 0; y < lh; y++) {
            int sy = (int) ((y + 0.5f) * h / lh);
            for (int x = 0; x < lw; x++) {
                int c = img[sy * w + (int) ((x + 0.5f) * w / lw)];
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        byte[] packed = deflate(raw);
        // Sent as kind 0 with flag 1, since each LQ frame is a whole image.
        if (packed.length <= 30_000)
            ClientPlayNetworking.send(new SpectateNetworking.FramePayload(0, lw, lh, 1, packed));
    }

    private static byte[] deflate(byte[] raw) {
        // BEST_SPEED is used because this runs during capture on every send, and end in finally
        // releases the native memory.
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 4));
            byte[] buf = new byte[8192];
            while (!d.finished()) out.write(buf, 0, d.deflate(buf));
            return out.toByteArray();
        } finally {
            d.end();
        }
    }

    @Nullable
    private static byte[] inflate(byte[] data, int max) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 4));
            byte[] buf = new byte[8192];
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                out.write(buf, 0, n);
                if (out.size() > max) return null;
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inf.end();
        }
    }

    private static void receive(Minecraft mc, SpectateNetworking.FeedPayload p) {
        int w = p.w(), h = p.h();
        // Sizes above 640 are refused, the same cap the sender's sampling keeps to.
        if (w <= 0 || h <= 0 || w > 640 || h > 640) return;
        boolean hq = p.kind() == 1;
        Map<Long, Feed> feeds = hq ? HQ_FEEDS : LQ_FEEDS;
        long key = p.pos().asLong();
        Feed f = feeds.get(key);
        // A feed is rebuilt with a new texture when the size changes, and the old texture is
        // released first.
        if (f == null || f.w != w || f.h != h) {
            if (f != null) mc.getTextureManager().release(f.id);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "minigamesarcade", "dynamic/spectate_" + nextFeedId++);
            DynamicTexture tex = new DynamicTexture(w, h, true);
            mc.getTextureManager().register(id, tex);
            f = new Feed(id, tex, w, h);
            feeds.put(key, f);
        }
        long now = System.currentTimeMillis();
        f.watchers = p.watchers();
        f.game = p.game();

        if (!hq) {
            byte[] raw = inflate(p.data(), w * h * 2);
            // An LQ frame must inflate to exactly w*h*2 bytes; any other length is dropped without
            // touching the feed.
            if (raw == null || raw.length != w * h * 2) return;
            for (int i = 0, j = 0; i < w * h; i++, j += 2)
                f.argb[i] = argb(((raw[j] & 0xFF) << 8) | (raw[j + 1] & 0xFF));
            upload(f);
            f.lastMs = now;
            return;
        }

        // HQ deltas are queued here and applied at a steady cadence by pump().
        if (f.lastArrivalMs > 0) {
            // Clamp long silences so a single hitch does not drag the interval.
            double gap = Math.min(250, now - f.lastArrivalMs);
            // Exponential smoothing of the packet gap: an interval of 50 and a gap of 90 give
            // 50*0.85 + 90*0.15 = 56.
            f.interval = f.interval * 0.85 + gap * 0.15;
        }
        f.lastArrivalMs = now;
        f.queue.add(new Pending(p.flags(), p.data(), now));
        f.lastMs = now;
    }

    /**
     * Minimum hold between an HQ delta arriving and it being applied.
     */
    private static final long PLAYOUT_MS = 70;

    /**
     * Applies the queued HQ deltas that are due, each held at least
     * {@link #PLAYOUT_MS} after arrival and paced by the smoothed packet interval,
     * then uploads the texture if it changed.
     */
    public static void pump(BlockPos pos) {
        Feed f = HQ_FEEDS.get(pos.asLong());
        if (f == null) return;
        long now = System.currentTimeMillis();
        while (!f.queue.isEmpty()) {
            Pending u = f.queue.peekFirst();
            // Release each frame once it is BOTH playout-delayed AND due on the steady
            // cadence.
            long due = Math.max(u.arrival() + PLAYOUT_MS, f.lastApplyMs + (long) (f.interval * 0.8));
            // While more than four deltas wait, they are applied at once until four remain, after
            // which normal pacing resumes.
            if (f.queue.size() > 4) due = now; // backlog: apply now
            if (now < due) break;
            f.queue.pollFirst();
            apply(f, u);
            f.lastApplyMs = now;
        }
        if (f.dirty) upload(f);
    }

    private static void apply(Feed f, Pending u) {
        if ((u.flags() & 1) != 0) {
            // A flagged frame starts from opaque black, so tiles it does not carry show as black.
            Arrays.fill(f.argb, 0xFF000000);
            f.dirty = true;
        }
        // The limit allows a full frame plus each tile's 2-byte index and some slack: 480x270
        // allows 259200 + (506+64)*2 = 260340 bytes.
        byte[] raw = inflate(u.data(), f.w * f.h * 2 + (f.w * f.h / (TILE * TILE) + 64) * 2);
        if (raw == null) return;
        int tx = (f.w + TILE - 1) / TILE, tiles = tx * ((f.h + TILE - 1) / TILE);
        for (int i = 0; i + 2 <= raw.length; ) {
            int t = ((raw[i] & 0xFF) << 8) | (raw[i + 1] & 0xFF);
            i += 2;
            // An index beyond this feed's tile count means the data was built for other
            // dimensions, so the rest is ignored.
            if (t >= tiles) return; // stale parameters
            int x0 = (t % tx) * TILE, y0 = (t / tx) * TILE;
            int x1 = Math.min(f.w, x0 + TILE), y1 = Math.min(f.h, y0 + TILE);
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    if (i + 2 > raw.length) return;
                    f.argb[y * f.w + x] = argb(((raw[i] & 0xFF) << 8) | (raw[i + 1] & 0xFF));
                    i += 2;
                }
            }
            f.dirty = true;
        }
    }

    /**
     * Expands 5-6-5 back to 8 bits per channel by repeating the high bits, so 0xFC00 returns r
     * 255, g 130 and b 0.
     */
    private static int argb(int rgb) {
        int r = (rgb >> 11) & 0x1F, g = (rgb >> 5) & 0x3F, b = rgb & 0x1F;
        return 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }

    /**
     * Copies all of argb through Pixels.set before a single texture upload, then clears dirty.
     */
    private static void upload(Feed f) {
        NativeImage img = f.texture.getPixels();
        if (img == null) return;
        for (int y = 0; y < f.h; y++)
            for (int x = 0; x < f.w; x++)
                Pixels.set(img, x, y, f.argb[y * f.w + x]);
        f.texture.upload();
        f.dirty = false;
    }

    /**
     * A feed to draw for this console, or {@code null} if nothing has arrived recently.
     */
    @Nullable
    public static Feed feed(BlockPos pos) {
        // Only LQ feeds are checked here, and only when their last frame arrived less than LIVE_MS
        // ago.
        Feed f = LQ_FEEDS.get(pos.asLong());
        return f != null && System.currentTimeMillis() - f.lastMs < LIVE_MS ? f : null;
    }

    /**
     * The most recent HQ feed for this console, however stale.
     */
    @Nullable
    static Feed lastFeed(BlockPos pos) {
        // HQ feeds stay in the map while a spectate screen is open, so this can return a frame
        // that stopped updating long ago.
        return HQ_FEEDS.get(pos.asLong());
    }
}
