/*
 * Builds a three-long, two-wide air hockey table from six states of one block, with the A_LEFT
 * cell as the master that holds the block entity. Placement checks the other five cells and then
 * fills them through partPos, and masterPos walks any cell back to the master. updateShape makes
 * each cell check its neighbours inside the footprint, so losing one cell clears the rest in turn.
 * centre and toWorld derive play-surface coordinates from the master and facing, and a click is
 * reduced to end 0 or 1 and passed with the master position to AirHockeyManager.
 */
package com.example.block;

import com.example.arcade.AirHockeyManager;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.compat.Interact;
import com.example.compat.ShapeCompat;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class AirHockeyBlock extends Block implements EntityBlock {

    /** The table is a 3×2 footprint of this. */
    public enum Part implements StringRepresentable {
        /**
         * The six constants cover rows 0 to 2 and columns 0 and 1 exactly once, so every cell of
         * the footprint has one part.
         */
        A_LEFT("a_left", 0, 0), A_RIGHT("a_right", 0, 1),
        MID_LEFT("mid_left", 1, 0), MID_RIGHT("mid_right", 1, 1),
        B_LEFT("b_left", 2, 0), B_RIGHT("b_right", 2, 1);

        private final String name;
        /** Steps toward the opposite wall (row 0 = A wall). */
        public final int row;
        /** Steps to the clockwise side when looking down the table. */
        public final int col;

        Part(String name, int row, int col) {
            this.name = name;
            this.row = row;
            this.col = col;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /**
         * Linear scan over the six parts; returns null for a cell outside the footprint, which
         * updateShape treats as the table edge.
         */
        @Nullable
        public static Part at(int row, int col) {
            for (Part part : values()) {
                if (part.row == row && part.col == col) return part;
            }
            return null;
        }
    }

    public static final MapCodec<AirHockeyBlock> CODEC = simpleCodec(AirHockeyBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    /** Length of each end-rail segment beside the goal gap, in pixels. */
    private static final double SLOT = 11.36;
    /**
     * Body top is at 12 pixels, the 0.75-block surface height that centre and animateTick use.
     */
    private static final VoxelShape BODY = Block.box(0, 0, 0, 16, 12, 16);

    private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = new EnumMap<>(Part.class);

    static {
        VoxelShape sideW = Block.box(0, 12, 0, 2, 14, 16);
        VoxelShape sideE = Block.box(14, 12, 0, 16, 14, 16);
        VoxelShape endSouthL = Block.box(0, 12, 14, SLOT, 14, 16);
        VoxelShape endSouthR = Block.box(16 - SLOT, 12, 14, 16, 14, 16);
        VoxelShape endNorthL = Block.box(0, 12, 0, SLOT, 14, 2);
        VoxelShape endNorthR = Block.box(16 - SLOT, 12, 0, 16, 14, 2);

        // Each combined shape becomes one shape per horizontal direction, which getShape indexes
        // by FACING.
        SHAPES.put(Part.A_LEFT, ShapeCompat.rotateHorizontal(Shapes.or(BODY, sideW, endSouthL)));
        SHAPES.put(Part.A_RIGHT, ShapeCompat.rotateHorizontal(Shapes.or(BODY, sideE, endSouthR)));
        SHAPES.put(Part.MID_LEFT, ShapeCompat.rotateHorizontal(Shapes.or(BODY, sideW)));
        SHAPES.put(Part.MID_RIGHT, ShapeCompat.rotateHorizontal(Shapes.or(BODY, sideE)));
        SHAPES.put(Part.B_LEFT, ShapeCompat.rotateHorizontal(Shapes.or(BODY, sideW, endNorthL)));
        SHAPES.put(Part.B_RIGHT, ShapeCompat.rotateHorizontal(Shapes.or(BODY, sideE, endNorthR)));
    }

    public AirHockeyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, Part.A_LEFT));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /**
     * Example facing NORTH: B_RIGHT at (1, 64, -2) steps 2 south and 1 west, giving the master (0,
     * 64, 0); partPos reverses these steps.
     */
    public static BlockPos masterPos(BlockState state, BlockPos pos) {
        Direction f = state.getValue(FACING);
        Part part = state.getValue(PART);
        return pos.relative(f.getOpposite(), part.row).relative(f.getCounterClockWise(), part.col);
    }

    public static BlockPos partPos(BlockPos master, Direction f, Part part) {
        return master.relative(f, part.row).relative(f.getClockWise(), part.col);
    }

    /** World-space centre of the playing surface — the whole layout hangs off this. */
    public static Vec3 centre(BlockPos master, Direction f) {
        // Middle of the 3-by-2 footprint: one block along FACING and half a block clockwise from
        // the master's centre. Facing NORTH with master (0, 64, 0), this gives (1.0, 64.75, -0.5).
        Direction r = f.getClockWise();
        return new Vec3(master.getX() + 0.5 + f.getStepX() * 1.0 + r.getStepX() * 0.5,
                master.getY() + 0.75,
                master.getZ() + 0.5 + f.getStepZ() * 1.0 + r.getStepZ() * 0.5);
    }

    /** Table-local → world, where +x is the clockwise side and +z runs along the table toward B. */
    public static Vec3 toWorld(BlockPos master, Direction f, double x, double y, double z) {
        // Facing NORTH, local (0.5, 0, 1) from centre (1.0, 64.75, -0.5) lands at (1.5, 64.75,
        // -1.5).
        Vec3 c = centre(master, f);
        Direction r = f.getClockWise();
        return new Vec3(c.x + r.getStepX() * x + f.getStepX() * z,
                c.y + y,
                c.z + r.getStepZ() * x + f.getStepZ() * z);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
    }

    /**
     * The clicked cell becomes A_LEFT, and the table extends away from the player and to their
     * right. Returning null cancels placement when any other cell is outside build height or the
     * world border, or is not replaceable; the clicked cell itself is not tested here.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction f = context.getHorizontalDirection();
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        for (Part part : Part.values()) {
            if (part == Part.A_LEFT) continue;
            BlockPos p = partPos(pos, f, part);
            if (level.isOutsideBuildHeight(p) || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced(context)) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, f).setValue(PART, Part.A_LEFT);
    }

    /**
     * Writes the other five cells without re-checking them, relying on getStateForPlacement having
     * tested the same positions.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        Direction f = state.getValue(FACING);
        for (Part part : Part.values()) {
            if (part == Part.A_LEFT) continue;
            level.setBlock(partPos(pos, f, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        Direction f = state.getValue(FACING);
        Part part = state.getValue(PART);
        int row = part.row;
        int col = part.col;
        // Maps the changed side to the neighbour's expected row and column; up and down skip the
        // check.
        if (dir == f) row++;
        else if (dir == f.getOpposite()) row--;
        else if (dir == f.getClockWise()) col++;
        else if (dir == f.getCounterClockWise()) col--;
        else return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);

        // Example: MID_LEFT hearing from the FACING side expects B_LEFT. Anything else there,
        // including a table cell with another facing or part, turns this cell to air, which sends
        // the same check to its neighbours and clears the whole table.
        Part expected = Part.at(row, col);
        if (expected != null) {
            boolean ok = neighbourState.is(this)
                    && neighbourState.getValue(FACING) == f
                    && neighbourState.getValue(PART) == expected;
            if (!ok) return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    /**
     * Creative only: breaking a non-master cell first clears the master with drops suppressed, so
     * the cascade that follows has nothing left to drop for it. Outside creative, the master is
     * left to the cascade.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != Part.A_LEFT) {
            BlockPos master = masterPos(state, pos);
            if (level.getBlockState(master).is(this)) {
                level.setBlock(master, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks pass, so a click reaches use only through the main hand.
        if (hand != InteractionHand.MAIN_HAND) return Interact.item(InteractionResult.PASS);
        return Interact.item(use(state, level, pos, player, hit));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return use(state, level, pos, player, hit);
    }

    /**
     * Projects the hit point minus the centre onto FACING. Below zero is the A half and gives end
     * 0; zero or more gives end 1. Facing NORTH with centre z -0.5, a hit at z 0.3 gives (0.3 +
     * 0.5) × -1 = -0.8, which is end 0. The work runs on the server only, but SUCCESS is returned
     * on both sides.
     */
    private InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            BlockPos master = masterPos(state, pos);
            Direction f = state.getValue(FACING);
            Vec3 c = centre(master, f);
            Vec3 at = hit.getLocation();
            double along = (at.x - c.x) * f.getStepX() + (at.z - c.z) * f.getStepZ();
            AirHockeyManager.use(sp, master, along < 0 ? 0 : 1, sp.isSecondaryUseActive());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // About one tick in five, each cell emits an end-rod particle from the middle 70 percent
        // of its area, just above the 0.75-block surface.
        if (random.nextInt(5) != 0) return;
        double x = pos.getX() + 0.15 + random.nextDouble() * 0.7;
        double z = pos.getZ() + 0.15 + random.nextDouble() * 0.7;
        level.addParticle(ParticleTypes.END_ROD, x, pos.getY() + 0.75 + 0.02, z, 0.0, 0.012, 0.0);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the master carries the block entity, so use converts the clicked cell to the master
        // position before calling the manager.
        return state.getValue(PART) == Part.A_LEFT ? new AirHockeyBlockEntity(pos, state) : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; rows and columns stay, so the cells still line up through partPos
        // after rotation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that mirror implies for the current facing, so FACING
        // stays horizontal. A reflection also reverses handedness, so left and right parts swap.
        BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
        if (mirror == Mirror.NONE) return rotated;
        Part part = state.getValue(PART);
        // Column c becomes 1 - c, so B_LEFT (2, 0) becomes B_RIGHT (2, 1). Both columns exist in
        // every row, so at never returns null here.
        return rotated.setValue(PART, Part.at(part.row, 1 - part.col));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /**
     * Parts need no support; removal is left entirely to the neighbour check in updateShape.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }
}
