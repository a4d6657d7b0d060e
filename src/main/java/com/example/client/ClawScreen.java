/*
 * Client screen for playing the claw machine. START sends a start request, and steering begins
 * only when the server answers in onStarted with a token. While steering, move() integrates the
 * gantry position from held keys or a clicked target. It is called from tick, every drawn frame
 * and each key or click event. tick sends throttled steer updates, and drop sends the final
 * position in tenths of a case unit. onResult replaces the prize layout and shows the outcome. The
 * flags steering and dropAtMs decide which button shows and whether START can be pressed.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ClawRules;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.ClawNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * The claw machine seen from above: START pays for a run, then the gantry is steered with the
 * arrow keys or WASD (or toward a clicked spot) and DROP (button, SPACE or ENTER) lowers the claw.
 * The gantry moves slower than {@link ClawRules}' plausibility limit and drops on its own before
 * the run expires.
 */
public class ClawScreen extends ArcadeShopScreen {
    /**
     * Screen pixels per case unit: a click 20 px right of the case's left edge lands at x 10.
     */
    private static final float SCALE = 2f;
    /** Case units per second; the server accepts up to 40. */
    private static final float SPEED = 32f;
    /**
     * Measured from startMs: tick forces a drop once a run is this old, and the countdown in
     * drawContents counts down to it.
     */
    private static final long AUTO_DROP_MS = 15_000L;
    /**
     * Minimum gap between steer payloads, so at most about ten go out per second, and only after
     * the gantry actually moved.
     */
    private static final long STEER_EVERY_MS = 100L;

    /**
     * Flat list of triples (prize index, x in tenths, z in tenths) read by drawContents; onResult
     * replaces it with the server's layout after each grab.
     */
    private List<Integer> layout;
    /**
     * The run token from onStarted, echoed in every steer and drop payload and zeroed once the
     * drop is sent.
     */
    private long token;
    private boolean steering;
    /**
     * Gantry position in case units; move keeps it clamped to 0..WIDTH and 0..DEPTH.
     */
    private float cx = ClawRules.WIDTH / 2, cz = ClawRules.DEPTH / 2;
    /**
     * Clicked destination {x, z} in case units, or null; pressing any steering key discards it.
     */
    private float[] target;
    /**
     * lastMoveMs is advanced on every move call, even outside a run, so idle time is never added
     * to the next step.
     */
    private long startMs, lastMoveMs, lastSteerMs;
    /**
     * Set by move and cleared when a steer payload goes out, so an unmoving gantry sends nothing.
     */
    private boolean moved;
    /**
     * When the last drop was sent, or -1 when no result is awaited; while set, START stays
     * disabled and the reach ring pulses.
     */
    private long dropAtMs = -1;
    /**
     * GLFW codes of steering keys currently down; keys are added only while steering but removed
     * on any release.
     */
    private final Set<Integer> held = new HashSet<>();
    private NeonButton start, drop;
    private ItemStack tokenIcon;

    public ClawScreen(BlockPos pos, List<Integer> layout) {
        super(Component.translatable("block.minigamesarcade.claw_machine"), pos);
        this.layout = new ArrayList<>(layout);
    }

    @Override
    protected void layout(int width, int height) {
        // Case size scaled, plus 4 px of margin on each side (8 in total), plus 30 px below for
        // the hint and the button row.
        sw = (int) (ClawRules.WIDTH * SCALE) + 8;
        sh = (int) (ClawRules.DEPTH * SCALE) + 30;
    }

    @Override
    protected void init() {
        super.init();
        tokenIcon = new ItemStack(ArcadeEconomy.playItem());
        // Both buttons share one spot; refresh makes only one of them visible at a time.
        int by = y0 + sh - 20;
        start = addRenderableWidget(new NeonButton(x0 + sw / 2 - 50, by, 100, 16,
                Component.translatable("minigamesarcade.claw.start"), 0xFF39FF6A, this::start)
                .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(ArcadeEconomy.CLAW_COST)));
        drop = addRenderableWidget(new NeonButton(x0 + sw / 2 - 50, by, 100, 16,
                Component.translatable("minigamesarcade.claw.drop"), 0xFFFF3EC8, this::drop).tag(() -> "SPACE"));
        refresh();
    }

    private void refresh() {
        // The buttons exist only after init, and tick or a payload may call refresh before that.
        if (start == null) return;
        start.visible = !steering;
        // Enabled only when no drop is awaiting its result and the player either plays free or
        // holds at least the claw cost in tokens.
        start.active = dropAtMs < 0 && (ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= ArcadeEconomy.CLAW_COST);
        drop.visible = steering;
    }

    private void start() {
        // Only sends the request; the run state is set up in onStarted when the server accepts.
        if (steering) return;
        ClientPlayNetworking.send(new ClawNetworking.ClawStartPayload(pos));
    }

    public void onStarted(ClawNetworking.ClawStartedPayload p) {
        // Replies for a different machine position are ignored.
        if (!p.pos().equals(pos)) return;
        if (!p.ok()) {
            buzz();
            // Each known failure status gets its own message; any other code falls back to the
            // generic invalid message.
            String key = switch (p.status()) {
                case ClawNetworking.START_NO_FUNDS -> "minigamesarcade.claw.no_funds";
                case ClawNetworking.START_SOLD_OUT -> "minigamesarcade.claw.sold_out";
                case ClawNetworking.START_BUSY -> "minigamesarcade.claw.busy";
                default -> "minigamesarcade.shop.invalid";
            };
            status(Component.translatable(key).getString(), 0xFFFF5252);
            return;
        }
        token = p.token();
        steering = true;
        // Every run starts with the gantry at the centre of the case.
        cx = ClawRules.WIDTH / 2;
        cz = ClawRules.DEPTH / 2;
        target = null;
        // All three clocks start at the same instant, so the first move step is near zero, the
        // auto-drop counts from here and the first steer update waits 100 ms.
        startMs = lastMoveMs = lastSteerMs = ArcadeFrame.now();
        ui(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, 0.5f);
        refresh();
    }

    private void drop() {
        if (!steering) return;
        // Runs before steering is cleared, because move does nothing once steering is false;
        // otherwise the travel since the last frame would be lost from the dropped position.
        move(ArcadeFrame.now());
        steering = false;
        dropAtMs = ArcadeFrame.now();
        // Rounded to tenths: cx 12.34 is sent as 123.
        ClientPlayNetworking.send(new ClawNetworking.ClawDropPayload(pos, token,
                Math.round(cx * 10), Math.round(cz * 10)));
        token = 0;
        ui(SoundEvents.PISTON_EXTEND, 1.7f, 0.4f);
        refresh();
    }

    public void onResult(ClawNetworking.ClawResultPayload p) {
        if (!p.pos().equals(pos)) return;
        // Clearing dropAtMs lets refresh re-enable START.
        dropAtMs = -1;
        layout = new ArrayList<>(p.layout());
        if (!p.accepted()) {
            buzz();
            status(Component.translatable("minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
        } else if (p.grabbed() >= 0 && !p.slipped()) {
            confetti(40);
            ui(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.6f);
            status(Component.translatable("minigamesarcade.claw.won").getString(), 0xFFFFD54F);
        } else if (p.slipped()) {
            status(Component.translatable("minigamesarcade.claw.slipped").getString(), 0xFFFFB74D);
        } else {
            status(Component.translatable("minigamesarcade.claw.missed").getString(), 0xFF8A93A8);
        }
        refresh();
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
    }

    /** Moves the gantry for the time since the last move: held keys first, else toward the clicked spot. */
    private void move(long now) {
        // The step is capped at 0.1 s, so after a long gap the gantry moves at most 32 × 0.1 = 3.2
        // units.
        float dt = Math.min(0.1f, (now - lastMoveMs) / 1000f);
        lastMoveMs = now;
        if (!steering || dt <= 0) return;
        float dx = 0, dz = 0;
        // Opposite keys cancel: holding LEFT and D together leaves dx at 0.
        if (down(GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A)) dx -= 1;
        if (down(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D)) dx += 1;
        if (down(GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W)) dz -= 1;
        if (down(GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S)) dz += 1;
        if (dx != 0 || dz != 0) {
            // Key input takes over, and the clicked target is dropped.
            target = null;
        } else if (target != null) {
            dx = target[0] - cx;
            dz = target[1] - cz;
            // Within 0.5 units the target counts as reached and is cleared, without a final step.
            if (Math.hypot(dx, dz) < 0.5) {
                target = null;
                return;
            }
        } else {
            return;
        }
        // Normalised, so diagonal travel is no faster than straight travel.
        double len = Math.hypot(dx, dz);
        // Toward a target, the step is capped at the remaining distance so it never overshoots: dt
        // 0.05 gives 1.6 units, but a target 1 unit away gets a step of 1.
        float step = (float) Math.min(SPEED * dt, target != null ? len : Double.MAX_VALUE);
        cx = Math.max(0, Math.min(ClawRules.WIDTH, cx + (float) (dx / len) * step));
        cz = Math.max(0, Math.min(ClawRules.DEPTH, cz + (float) (dz / len) * step));
        moved = true;
    }

    private boolean down(int a, int b) {
        return held.contains(a) || held.contains(b);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) {
            // SPACE and ENTER both drop while steering and press START otherwise, and they are
            // always consumed.
            if (steering) drop();
            else start();
            return true;
        }
        if (steering && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_UP
                || key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_A
                || key == GLFW.GLFW_KEY_S || key == GLFW.GLFW_KEY_D)) {
            // Moving before adding the key integrates the time up to the press with the old key
            // set.
            move(ArcadeFrame.now());
            held.add(key);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Moving before removing the key credits the travel made while it was still held.
        move(ArcadeFrame.now());
        held.remove(keyCode);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Converts screen pixels to case units by the case's top-left corner and SCALE.
        float ux = (float) ((event.x() - caseX()) / SCALE), uz = (float) ((event.y() - caseY()) / SCALE);
        // Outside the case, or when not steering, the click is not consumed.
        if (steering && ux >= 0 && ux <= ClawRules.WIDTH && uz >= 0 && uz <= ClawRules.DEPTH) {
            move(ArcadeFrame.now());
            target = new float[]{ux, uz};
            return true;
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        long now = ArcadeFrame.now();
        move(now);
        if (steering) {
            // A steer update needs both movement and 100 ms since the previous update.
            if (moved && now - lastSteerMs >= STEER_EVERY_MS) {
                moved = false;
                lastSteerMs = now;
                ClientPlayNetworking.send(new ClawNetworking.ClawSteerPayload(pos, token, Math.round(cx * 10), Math.round(cz * 10)));
            }
            if (now - startMs >= AUTO_DROP_MS) drop();
        }
        // A result lost on the way never locks START for good.
        if (dropAtMs >= 0 && now - dropAtMs > 5000) dropAtMs = -1;
        refresh();
    }

    @Override
    public void removed() {
        // Closing mid-run drops where the claw is: the run is paid for.
        if (steering && minecraft != null && minecraft.getConnection() != null) drop();
        super.removed();
    }

    /**
     * The case is inset 4 px inside the panel, matching the 8 px added to its width in layout.
     */
    private int caseX() {
        return x0 + 4;
    }

    private int caseY() {
        return y0 + 4;
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // Moving here as well makes the gantry advance every frame, not only every tick.
        move(now);
        int x = caseX(), y = caseY();
        int w = (int) (ClawRules.WIDTH * SCALE), h = (int) (ClawRules.DEPTH * SCALE);
        g.fill(x, y, x + w, y + h, 0xFF121A2A);
        g.outline(x - 1, y - 1, w + 2, h + 2, 0xFF3EF0FF);
        // The prizes, as their reward icons.
        List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
        // i + 2 < size skips an incomplete trailing triple; invalid indices and prizes without
        // rewards are skipped below.
        for (int i = 0; i + 2 < layout.size(); i += 3) {
            int idx = layout.get(i);
            if (idx < 0 || idx >= prizes.size()) continue;
            List<ItemStack> rewards = prizes.get(idx).rewards().get();
            if (rewards.isEmpty()) continue;
            // Tenths to units to pixels: a stored 250 becomes 25 units, then 50 px from the case
            // edge.
            float px = x + layout.get(i + 1) / 10f * SCALE, pz = y + layout.get(i + 2) / 10f * SCALE;
            // The 16 px icon is drawn centred on the prize position.
            ArcadeFrame.itemIcon(g, rewards.get(0), px - 8, pz - 8, 16);
        }
        // The claw: its jaw reach, a crosshair, and the rail it hangs from.
        float gx = x + cx * SCALE, gz = y + cz * SCALE;
        g.fill((int) gx, y, (int) gx + 1, y + h, 0x603EF0FF);
        g.fill(x, (int) gz, x + w, (int) gz + 1, 0x603EF0FF);
        boolean dropping = dropAtMs >= 0;
        // Reach radius is 9 units (18 px); while awaiting a result it pulses between 60% and 100%
        // of that, repeating about every 942 ms.
        float r = dropping ? 9 * SCALE * (0.6f + 0.4f * (float) Math.abs(Math.cos((now - dropAtMs) / 300.0))) : 9 * SCALE;
        int col = steering ? 0xFFFF3EC8 : dropping ? 0xFFFFD54F : 0xFF8A93A8;
        g.outline((int) (gx - r), (int) (gz - r), (int) (2 * r), (int) (2 * r), ArcadeFrame.withAlpha(col, 140));
        ArcadeFrame.disc(g, gx, gz, 3, col);
        if (steering) {
            // Seconds left are rounded up, so 3001 ms shows 4; below 4000 ms the number turns red.
            long left = Math.max(0, AUTO_DROP_MS - (now - startMs));
            ArcadeFrame.scaledText(g, font, String.valueOf((left + 999) / 1000), x + w - 10, y + 4, 1f,
                    left < 4000 ? 0xFFFF5252 : 0xFFE6ECFF, true);
        } else if (!dropping) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.claw.hint").getString(),
                    x0 + sw / 2f, y + h + 2, 0.6f, 0xFF8A93A8, false);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // Token count from the inventory, or FREE in creative play.
        chip(g, x0, panelTop + 2, 70, tokenIcon, ClientArcadeState.freePlay() ? "FREE" : "x " + ClientArcadeState.wallet(), 0xFFFFD54F, now);
    }
}
