/*
 * A token starts a timed knob sequence that ends by throwing one random gumball out of the chute.
 * On the server, using a token on an idle machine takes it (not in creative mode), records the
 * player in the static BUYERS map, sets TURN to 1 and schedules a tick. Each scheduled tick moves
 * TURN up one step and reschedules, until the tick at step 7 resets the machine and calls
 * dispense. BUYERS is shared by every machine, keyed by dimension plus position, and its entry is
 * removed when that machine dispenses.
 */
package com.example.block.decor;

import com.example.ModDecor;
import com.example.ModItems;
import com.example.compat.Interact;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;

// Decorative gumball machine: insert a token, the knob turns through several steps,
// then a random gumball is ejected towards the buyer.
public class GumballMachineBlock extends FacingDecorBlock {
    /**
     * 0 is idle and 1 to 7 are knob steps: the insert sets 1 at tick 0, each step follows 2 ticks
     * later, 7 is reached at tick 12, and the gumball comes out at tick 14.
     */
    public static final IntegerProperty TURN = IntegerProperty.create("turn", 0, 7);
    private static final int TICKS_PER_STEP = 2;
    /**
     * Horizontal offset from the block centre along the facing, and height above the block's
     * bottom, both in blocks, for where the gumball spawns.
     */
    private static final double CHUTE_OUT = 0.43;
    private static final double CHUTE_Y = 0.14375;

    // Who pushed the knob, so an ejecting gumball knows whom to fly out to.
    private static final Map<GlobalPos, UUID> BUYERS = new HashMap<>();

    public GumballMachineBlock(BlockBehaviour.Properties properties) {
        // Box coordinates are in sixteenths of a block, stacked from a base plate up to a thin cap
        // at the top.
        super(properties, Shapes.or(
                Block.box(3.2, 0, 3.2, 12.8, 1.6, 12.8),
                Block.box(3.8, 1.6, 3.8, 12.2, 8.3, 12.2),
                Block.box(3.8, 8.3, 3.8, 12.2, 15.6, 12.2),
                Block.box(7.2, 15.6, 7.2, 8.8, 16.0, 8.8)));
        registerDefaultState(defaultBlockState().setValue(TURN, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TURN);
    }

    // Tokens only. Anything else falls through to useWithoutItem, which says
    // what the machine takes.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(ModItems.ARCADE_TOKEN)) return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        // While a turn runs, a token is refused without being taken, and CONSUME keeps the use
        // from falling through to the message.
        if (state.getValue(TURN) != 0) return Interact.item(InteractionResult.CONSUME);
        if (stack.getCount() < 1 && !player.getAbilities().instabuild) return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        if (level instanceof ServerLevel server) {
            if (!player.getAbilities().instabuild) stack.shrink(1);
            // The position is copied with immutable() because it is kept as a map key past this
            // call.
            BUYERS.put(GlobalPos.of(server.dimension(), pos.immutable()), player.getUUID());
            // Flag 2 sends the change to clients without notifying neighbours.
            server.setBlock(pos, state.setValue(TURN, 1), 2);
            server.scheduleTick(pos, this, TICKS_PER_STEP);
            server.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5f, 1.7f);
        }
        return Interact.item(InteractionResult.SUCCESS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int turn = state.getValue(TURN);
        if (turn == 0) return;
        if (turn < 7) {
            level.setBlock(pos, state.setValue(TURN, turn + 1), 2);
            level.scheduleTick(pos, this, TICKS_PER_STEP);
            // Clicks only on steps 1, 3 and 5, with pitch rising 1.56, 1.68, 1.80.
            if (turn % 2 == 1) {
                level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.25f, 1.5f + turn * 0.06f);
            }
            return;
        }
        level.setBlock(pos, state.setValue(TURN, 0), 2);
        // The entry is removed so the map does not grow; a null buyer makes dispense throw
        // straight out of the chute.
        dispense(state.getValue(FACING), level, pos, random, BUYERS.remove(GlobalPos.of(level.dimension(), pos)));
    }

    private void dispense(Direction facing, ServerLevel level, BlockPos pos, RandomSource random, @Nullable UUID buyerId) {
        Vec3 out = new Vec3(facing.getStepX(), 0, facing.getStepZ());
        // Facing north at block (10, 64, 20), out is (0, 0, -1) and spawn is (10.5, 64.14375,
        // 20.07).
        Vec3 spawn = new Vec3(pos.getX() + 0.5 + out.x * CHUTE_OUT, pos.getY() + CHUTE_Y, pos.getZ() + 0.5 + out.z * CHUTE_OUT);
        Player buyer = buyerId == null ? null : level.getPlayerByUUID(buyerId);
        Vec3 dir = out;
        double speed = 0.2;
        double up = 0.2;
        // Aim at the buyer when they are within eight blocks; only turn towards
        // them if they stand roughly in front of the chute.
        if (buyer != null && buyer.level() == level && buyer.distanceToSqr(spawn) < 64.0) {
            Vec3 to = buyer.position().subtract(spawn);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            double h = flat.length();
            // The length check avoids normalising a near-zero vector; a dot above 0.1 means the
            // buyer is within about 84 degrees of the facing.
            if (h > 0.3 && flat.normalize().dot(out) > 0.1) dir = flat.normalize();
            // Speed grows with distance: h = 3 gives 0.295, h = 0.5 gives 0.0825 raised to 0.12, h
            // = 5 gives 0.465 cut to 0.4.
            speed = Mth.clamp(0.04 + h * 0.085, 0.12, 0.4);
            // A buyer 2 blocks above gives 0.08 extra lift, so up is 0.28; up stays between 0.15
            // and 0.32.
            up = 0.2 + Mth.clamp(to.y * 0.04, -0.05, 0.12);
        }
        // Picks uniformly; GUMBALLS needs at least one entry for nextInt.
        ItemStack ball = new ItemStack(ModDecor.GUMBALLS[random.nextInt(ModDecor.GUMBALLS.length)]);
        ItemEntity entity = new ItemEntity(level, spawn.x, spawn.y, spawn.z, ball, dir.x * speed, up, dir.z * speed);
        entity.setPickUpDelay(8);
        // The target limits pickup of this gumball to the buyer.
        if (buyer != null) entity.setTarget(buyer.getUUID());
        level.addFreshEntity(entity);
        // Click, plop and pop as the gumball drops out of the chute.
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6f, 1.2f);
        level.playSound(null, pos, SoundEvents.CHICKEN_EGG, SoundSource.BLOCKS, 0.7f, 1.6f);
        level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS, 0.8f, 1.3f);
        level.sendParticles(ParticleTypes.POOF, spawn.x, spawn.y + 0.05, spawn.z, 3, 0.04, 0.02, 0.04, 0.01);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            // Only the server sends it, so the action-bar message appears once; the argument is
            // the token count.
            player.displayClientMessage(Component.translatable("minigamesarcade.decor.gumball.insert", 1), true);
        }
        return InteractionResult.SUCCESS;
    }
}
