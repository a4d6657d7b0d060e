package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.block.LeaderboardBlock;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One panel of a leaderboard wall. Every panel knows the wall's controller; the controller holds
 * the settings (games, rows, scope, theme, cycle), the wall's span, and the boards it shows, which
 * it refreshes from {@link ArcadeGlobalScoresSavedData} and syncs to clients.
 */
public class LeaderboardBlockEntity extends CompatBlockEntity {
    /** Panels visited at most when grouping a wall. */
    private static final int MAX_PANELS = 1024;

    @Nullable
    private UUID owner;
    /**
     * A new panel is its own controller, a 1×1 wall.
     */
    private BlockPos controller;
    /** Comma-separated game ids. */
    private String games = "";
    private int rows = 10;
    private int scope = ArcadeGlobalScoresSavedData.SCOPE_SERVER;
    private int theme;
    private int cycle = ArcadeEconomy.LEADERBOARD_DEFAULT_CYCLE;
    private int wallW = 1;
    private int wallH = 1;
    /** One board per configured game, in the order of {@link #games}; controller only. */
    private final List<List<ScoreEntry>> boards = new ArrayList<>();
    // Server-side refresh bookkeeping, not saved.
    private int seenVersion = -1;
    /**
     * -1 makes the controller's first tick refresh.
     */
    private long seenDay = -1L;

    public LeaderboardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LEADERBOARD, pos, state);
        this.controller = pos;
    }

    @Nullable
    public UUID owner() { return owner; }
    public BlockPos controllerPos() { return controller; }
    public String games() { return games; }
    public int rows() { return rows; }
    public int scope() { return scope; }
    public int theme() { return theme; }
    public int cycle() { return cycle; }
    public int wallW() { return wallW; }
    public int wallH() { return wallH; }
    /** The controller's boards, one per game of {@link #games()}. */
    public List<List<ScoreEntry>> boards() { return boards; }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** Stores a wall's settings on its controller, each value checked against the allowed options. */
    public static void applyConfig(ServerLevel level, BlockPos ctrl, String games, int rows, int scope, int theme, int cycle) {
        // Nothing happens when ctrl holds no leaderboard.
        if (!(level.getBlockEntity(ctrl) instanceof LeaderboardBlockEntity be)) return;
        be.games = cleanGames(games);
        // Values outside the allowed options fall back to the defaults instead of being rejected.
        be.rows = contains(ArcadeEconomy.LEADERBOARD_ROW_OPTIONS, rows) ? rows : 10;
        be.scope = scope >= ArcadeGlobalScoresSavedData.SCOPE_SERVER && scope <= ArcadeGlobalScoresSavedData.SCOPE_DAILY
                ? scope : ArcadeGlobalScoresSavedData.SCOPE_SERVER;
        be.theme = theme >= 0 && theme < ArcadeEconomy.LEADERBOARD_THEMES ? theme : 0;
        be.cycle = contains(ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS, cycle) ? cycle : ArcadeEconomy.LEADERBOARD_DEFAULT_CYCLE;
        // refresh also syncs and records the seen version and day.
        be.refresh(level);
    }

    private static boolean contains(int[] options, int value) {
        for (int o : options) {
            if (o == value) return true;
        }
        return false;
    }

    /** Lower-case ids of letters, digits, '_' and '.', without repeats, at most 512 characters in all. */
    private static String cleanGames(String games) {
        // Ids keep first-seen order and duplicates drop. Invalid parts are dropped, not repaired:
        // "Snake, snake,tetris-2,pong" becomes "snake,pong".
        Set<String> ids = new LinkedHashSet<>();
        for (String part : games.split(",")) {
            String id = part.trim().toLowerCase(Locale.ROOT);
            if (!id.isEmpty() && id.matches("[a-z0-9_.]+")) ids.add(id);
        }
        StringBuilder out = new StringBuilder();
        for (String id : ids) {
            // The +1 counts the comma, so the result never exceeds 512 characters. The first id
            // that does not fit ends the list, and shorter ones after it are dropped too.
            if (out.length() + id.length() + 1 > 512) break;
            if (out.length() > 0) out.append(',');
            out.append(id);
        }
        return out.toString();
    }

    /**
     * Regroups the wall that holds {@code start}: panels touching side by side or stacked, facing
     * the same way. The lowest, then leftmost panel becomes the controller; it keeps the settings
     * of the wall's previous controller, or takes those of {@code fallback} when no panel left was one.
     */
    public static void rebuildWall(Level level, BlockPos start, @Nullable LeaderboardBlockEntity fallback) {
        BlockState startState = level.getBlockState(start);
        if (!(startState.getBlock() instanceof LeaderboardBlock)) return;
        Direction facing = startState.getValue(LeaderboardBlock.FACING);
        Direction right = facing.getCounterClockWise();
        List<BlockPos> panels = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        seen.add(start.immutable());
        // The search stops at MAX_PANELS. Panels beyond that are not regrouped and keep their old
        // controller.
        while (!queue.isEmpty() && panels.size() < MAX_PANELS) {
            BlockPos p = queue.poll();
            panels.add(p);
            // Only panels beside or above and below join. Panels in front or behind never do.
            for (Direction d : new Direction[] {right, right.getOpposite(), Direction.UP, Direction.DOWN}) {
                BlockPos n = p.relative(d);
                BlockState s = level.getBlockState(n);
                // A position is tested once. A rejected one is never visited again in this search.
                if (seen.add(n) && s.is(startState.getBlock()) && s.getValue(LeaderboardBlock.FACING) == facing) {
                    queue.add(n);
                }
            }
        }
        // Wall coordinates: u runs to the viewer's right, v up.
        int minU = Integer.MAX_VALUE, maxU = Integer.MIN_VALUE, minV = Integer.MAX_VALUE, maxV = Integer.MIN_VALUE;
        BlockPos ctrl = start;
        LeaderboardBlockEntity source = null;
        for (BlockPos p : panels) {
            // Facing north, right is west (step X −1), so a panel two blocks west of start gets u
            // = 2.
            int u = (p.getX() - start.getX()) * right.getStepX() + (p.getZ() - start.getZ()) * right.getStepZ();
            int v = p.getY();
            int cu = (ctrl.getX() - start.getX()) * right.getStepX() + (ctrl.getZ() - start.getZ()) * right.getStepZ();
            // Lowest Y wins, and ties go to the smallest u, the viewer's leftmost.
            if (v < ctrl.getY() || (v == ctrl.getY() && u < cu)) ctrl = p;
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
            // A panel that was a controller lends its settings to the new one. The start panel
            // (perhaps just placed) counts only when no other was one, and one with games set wins.
            if (level.getBlockEntity(p) instanceof LeaderboardBlockEntity be && be.controller.equals(p)) {
                // Priority: any previous controller over none, one other than start over start,
                // and one with games over one without.
                boolean better = source == null
                        || (source.worldPosition.equals(start) && !p.equals(start))
                        || (source.games.isEmpty() && !be.games.isEmpty());
                if (better) source = be;
            }
        }
        if (source == null) source = fallback;
        // An oversized wall still groups every panel, but the reported span is clamped.
        int w = Math.min(ArcadeEconomy.LEADERBOARD_MAX_WALL_W, maxU - minU + 1);
        int h = Math.min(ArcadeEconomy.LEADERBOARD_MAX_WALL_H, maxV - minV + 1);
        for (BlockPos p : panels) {
            if (!(level.getBlockEntity(p) instanceof LeaderboardBlockEntity be)) continue;
            be.controller = ctrl;
            if (p.equals(ctrl)) {
                be.wallW = w;
                be.wallH = h;
                // When the new controller was the best source, it keeps its own settings.
                if (source != null && source != be) {
                    be.games = source.games;
                    be.rows = source.rows;
                    be.scope = source.scope;
                    be.theme = source.theme;
                    be.cycle = source.cycle;
                }
                // Forces the next tick to rebuild this controller's boards.
                be.seenVersion = -1;
            } else {
                // Only the controller holds boards. Others drop theirs so stale data is not saved
                // or synced.
                be.boards.clear();
            }
            be.sync();
        }
    }

    /** Every second the controller re-reads its boards when the scores, the day or the settings changed. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, LeaderboardBlockEntity be) {
        // Only the controller runs this, and only every 20 ticks.
        if (!be.controller.equals(pos) || level.getGameTime() % 20L != 0L || !(level instanceof ServerLevel sl)) return;
        if (be.seenVersion != ArcadeGlobalScoresSavedData.version() || be.seenDay != ArcadeDailySavedData.today()) {
            be.refresh(sl);
        }
    }

    private void refresh(ServerLevel level) {
        seenVersion = ArcadeGlobalScoresSavedData.version();
        seenDay = ArcadeDailySavedData.today();
        ArcadeGlobalScoresSavedData data = ArcadeGlobalScoresSavedData.get(level.getServer());
        String dimension = level.dimension().location().toString();
        // Rows 0 shows as many lines as the board keeps.
        int shown = rows > 0 ? rows : ArcadeGlobalScoresSavedData.MAX_ENTRIES;
        boards.clear();
        // Empty games splits to one empty id, so no boards result.
        for (String game : games.split(",")) {
            if (game.isEmpty()) continue;
            List<ScoreEntry> top = data.top(scope, game, dimension);
            // The top list is copied, so a board never shares the saved data's list.
            boards.add(new ArrayList<>(top.subList(0, Math.min(shown, top.size()))));
        }
        sync();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        // A save without a controller leaves the panel controlling itself.
        controller = BlockPos.of(input.getLongOr("controller", worldPosition.asLong()));
        games = input.getStringOr("games", "");
        rows = input.getIntOr("rows", 10);
        scope = input.getIntOr("scope", ArcadeGlobalScoresSavedData.SCOPE_SERVER);
        theme = input.getIntOr("theme", 0);
        cycle = input.getIntOr("cycle", ArcadeEconomy.LEADERBOARD_DEFAULT_CYCLE);
        wallW = input.getIntOr("wall_w", 1);
        wallH = input.getIntOr("wall_h", 1);
        boards.clear();
        for (List<ScoreEntry> board : input.read("boards", ScoreEntry.CODEC.listOf().listOf()).orElse(List.of())) {
            boards.add(new ArrayList<>(board));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // A null owner is left out of the save and loads back as null.
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
        output.putLong("controller", controller.asLong());
        output.putString("games", games);
        output.putInt("rows", rows);
        output.putInt("scope", scope);
        output.putInt("theme", theme);
        output.putInt("cycle", cycle);
        output.putInt("wall_w", wallW);
        output.putInt("wall_h", wallH);
        List<List<ScoreEntry>> copy = new ArrayList<>();
        for (List<ScoreEntry> board : boards) copy.add(List.copyOf(board));
        output.store("boards", ScoreEntry.CODEC.listOf().listOf(), copy);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }
}
