/*
 * A block with no collision or visual shape that entities walk into. entityInside slows living
 * entities, caps their fall speed and clears their fall distance every tick they are inside. While
 * they move, the client throws up dust in the BALLS colours, and the server plays rustling sounds
 * and lets non-spectator players roll for tickets in rummage. Finds are limited per player through
 * NEXT_FIND.
 */
package com.example.block;

import com.example.arcade.ArcadeProgress;
import com.example.network.ArcadeNetworking;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * A walk-in ball pit block: wade in and the balls give under you. Living entities
 * inside are slowed, sink gently and have their fall distance reset. Now and then
 * a player rummaging around digs up a few tickets.
 */
public class BallPitBlock extends Block {

    public static final MapCodec<BallPitBlock> CODEC = simpleCodec(BallPitBlock::new);

    /**
     * RGB colours for the dust particles; one is picked at random for each puff.
     */
    private static final Vector3f[] BALLS = {
            new Vector3f(0.95f, 0.20f, 0.25f),
            new Vector3f(0.20f, 0.50f, 0.95f),
            new Vector3f(1.00f, 0.85f, 0.15f),
            new Vector3f(0.25f, 0.85f, 0.35f),
            new Vector3f(0.70f, 0.30f, 0.95f),
            new Vector3f(1.00f, 0.50f, 0.15f)
    };

    /**
     * Maps a player UUID to the game time before which that player cannot find tickets again; a
     * missing entry means no cooldown.
     */
    private static final Map<UUID, Long> NEXT_FIND = new WeakHashMap<>();

    public BallPitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /**
     * The empty collision shape lets entities pass into the block, so entityInside fires for them.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(entity instanceof LivingEntity)) return;
        Vec3 v = entity.getDeltaMovement();
        // Sink: dampen horizontal speed, bleed fast falls down to a slow bob, and
        // never drag a jumper back under.
        double vy = v.y > 0 ? v.y : Math.max(-0.12, v.y * 0.6);
        // Example: a fall at -0.5 becomes max(-0.12, -0.3) = -0.12, while -0.1 becomes -0.06.
        // Horizontal speed keeps 72 percent each tick.
        entity.setDeltaMovement(v.x * 0.72, vy, v.z * 0.72);
        entity.resetFallDistance();

        // Tests the speed from before damping. The 0.00025 squared threshold is about 0.016 blocks
        // per tick sideways, so an entity standing still gets no particles, sounds or ticket
        // rolls.
        boolean moving = v.horizontalDistanceSqr() > 0.00025 || Math.abs(v.y) > 0.08;
        if (!moving) return;

        // The client only draws particles, on about one call in five, and then stops; sounds and
        // ticket rolls happen only on the server.
        if (level.isClientSide()) {
            if (level.random.nextInt(5) == 0) {
                Vector3f c = BALLS[level.random.nextInt(BALLS.length)];
                level.addParticle(new DustParticleOptions(c, 1.4f),
                        entity.getX() + (level.random.nextDouble() - 0.5) * 0.6,
                        pos.getY() + 1.0,
                        entity.getZ() + (level.random.nextDouble() - 0.5) * 0.6,
                        0, 0.12, 0);
            }
            return;
        }

        // On every seventh tick of the entity's own counter, a wool step plays at pitch 1.5 to
        // 1.9, with a one-in-three chance of an extra bamboo knock.
        if (entity.tickCount % 7 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.WOOL_STEP, SoundSource.BLOCKS, 0.5f, 1.5f + level.random.nextFloat() * 0.4f);
            if (level.random.nextInt(3) == 0) {
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.BAMBOO_WOOD_HIT, SoundSource.BLOCKS, 0.35f, 1.8f + level.random.nextFloat() * 0.2f);
            }
        }

        if (entity instanceof ServerPlayer player && !player.isSpectator()) {
            rummage(player, level);
        }
    }

    /** Occasionally pays out a few tickets, with a per-player cooldown after each find. */
    private void rummage(ServerPlayer player, Level level) {
        long now = level.getGameTime();
        Long next = NEXT_FIND.get(player.getUUID());
        // A find needs an expired cooldown, a player tick count that is a multiple of 20, and then
        // a 1-in-120 roll, so a moving player finds tickets about once per 120 such ticks.
        if (next != null && now < next) return;
        if (player.tickCount % 20 != 0) return;
        if (level.random.nextInt(120) != 0) return;

        // The cooldown is 20 × 60 × 5 = 6000 game ticks, five minutes at 20 ticks per second. It
        // is set before paying out, and the payout is 1 to 3 tickets.
        NEXT_FIND.put(player.getUUID(), now + 20L * 60 * 5);
        int tickets = 1 + level.random.nextInt(3);
        ArcadeNetworking.giveTickets(player, tickets);
        ArcadeProgress.onTicketsPaid(player, tickets);
        ArcadeProgress.award(player, "ball_pit", "found");
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7f, 1.4f);
        player.displayClientMessage(Component.translatable("minigamesarcade.ball_pit.found", tickets)
                .withStyle(ChatFormatting.GOLD), true);
    }
}
