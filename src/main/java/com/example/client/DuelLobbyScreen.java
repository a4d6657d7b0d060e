package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.block.BearSnipMachineBlock;
import com.example.block.BeelineCabinetBlock;
import com.example.block.BlockSlayerCabinetBlock;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.DuelNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;

/**
 * The duel lobby of a cabinet: pick one of the cabinet's games and challenge a player standing near
 * it ({@link DuelNetworking.ChallengePayload}); the duel starts when they challenge back with the
 * same game. The server's notices (sent, challenged, busy, no funds...) show on the screen through
 * {@link #onNotice}. Opened from the cabinet menu's DUEL button ({@link #open}).
 */
public class DuelLobbyScreen extends CompatScreen {
    private static final int SW = 240, SH = 150, ROWS = 6;

    private final BlockPos pos;
    private final ArcadeGame[] games;
    private int game;
    private int x0, y0;
    private final List<Player> near = new ArrayList<>();
    private String notice = "";
    private boolean noticeBad;
    private long noticeAtMs = -1;
    private int refresh;

    public DuelLobbyScreen(BlockPos pos, ArcadeGame... games) {
        super(Component.translatable("minigamesarcade.duel.lobby"));
        this.pos = pos.immutable();
        // With no games given, the lobby offers every cabinet game.
        this.games = games.length == 0 ? ArcadeGame.cabinetGames() : games;
    }

    /** Opens the lobby for the cabinet at {@code pos}, with the games that cabinet runs. */
    public static void open(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, the block is null and every cabinet game is offered.
        Block block = mc.level == null ? null : mc.level.getBlockState(pos).getBlock();
        ArcadeGame[] games = block instanceof BlockSlayerCabinetBlock ? new ArcadeGame[]{ArcadeGame.BLOCK_SLAYER}
                : block instanceof BearSnipMachineBlock ? new ArcadeGame[]{ArcadeGame.BEAR_SNIP}
                : block instanceof BeelineCabinetBlock ? new ArcadeGame[]{ArcadeGame.BEELINE}
                : ArcadeGame.cabinetGames();
        mc.setScreen(new DuelLobbyScreen(pos, games));
    }

    /** A notice from the server about a challenge. */
    public void onNotice(DuelNetworking.NoticePayload payload) {
        notice = Component.translatable(payload.key(), payload.arg()).getString();
        noticeBad = payload.bad();
        noticeAtMs = ArcadeFrame.now();
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        y0 = Math.max(4, (height - SH - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        // Each rebuild rescans, which keeps the player list current.
        scan();
        addRenderableWidget(new NeonButton(x0 + 6, y0 + 16, SW - 12, 16, Component.translatable(games[game].titleKey()),
                0xFFFF3EC8, () -> {
                    game = (game + 1) % games.length;
                    rebuildWidgets();
                }).tag(() -> games.length > 1 ? (game + 1) + "/" + games.length : ""));
        // Only the ROWS nearest players get a button.
        for (int i = 0; i < Math.min(ROWS, near.size()); i++) {
            Player p = near.get(i);
            // games[game] is read at click time, so the challenge carries the game selected then.
            addRenderableWidget(new NeonButton(x0 + 6, y0 + 40 + i * 16, SW - 12, 14, p.getName(), 0xFF39FF6A,
                    () -> ClientPlayNetworking.send(new DuelNetworking.ChallengePayload(pos, games[game].id(), p.getUUID())))
                    .tag(() -> Component.translatable("minigamesarcade.duel.challenge").getString()));
        }
    }

    /** The other players within duel range of the cabinet, nearest first. */
    private void scan() {
        near.clear();
        if (minecraft == null || minecraft.level == null || minecraft.player == null) return;
        double range = ArcadeEconomy.DUEL_RANGE;
        for (Player p : minecraft.level.players()) {
            // Skips the local player and spectators.
            if (p.getUUID().equals(minecraft.player.getUUID()) || p.isSpectator()) continue;
            // Squared distance from the block's centre, checked against the squared range.
            if (p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= range * range) near.add(p);
        }
        near.sort((a, b) -> Double.compare(a.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5),
                b.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)));
    }

    @Override
    public void tick() {
        super.tick();
        // Players come and go: the list is rebuilt once a second.
        if (++refresh % 20 == 0) rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        g.centeredText(font, Component.translatable("minigamesarcade.duel.stake", ArcadeEconomy.DUEL_COST).getString(),
                x0 + SW / 2, y0 + 4, 0xFFFFD54F);
        if (near.isEmpty()) {
            g.centeredText(font, Component.translatable("minigamesarcade.duel.nobody").getString(), x0 + SW / 2, y0 + 70,
                    0xFF8A93A8);
        }
        // A notice shows for 5 s. A noticeAtMs of -1 means none has come.
        if (noticeAtMs >= 0 && now - noticeAtMs < 5000L) {
            g.centeredText(font, notice, x0 + SW / 2, y0 + SH - 12, noticeBad ? 0xFFFF5252 : 0xFF39FF6A);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
