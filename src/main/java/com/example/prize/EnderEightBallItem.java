/*
 * Shakes the ball while the use button is held, then picks an answer and sends it to the holder's
 * client. use starts the hold, and the game calls onUseTick once per tick for SHAKE_TICKS ticks,
 * then finishUsingItem. Each tick plays shake sounds and particles at a point in front of the
 * eyes. finishUsingItem picks an answer and its tone, sends it as a RevealPayload, records
 * progress, plays the reveal effects and starts a one-second cooldown. registerPayloads must run
 * before any reveal is sent, so the client can decode the payload.
 */
package com.example.prize;

import com.example.arcade.ArcadeProgress;
import com.example.compat.Interact;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.phys.Vec3;

/**
 * Hold to shake, then the ball reveals an answer: either a fact about the
 * player's surroundings or one of the generic answers. The answer and its
 * tone are sent to the client for display.
 */
public class EnderEightBallItem extends NoveltyItem implements HeldUse {
    public static final int SHAKE_TICKS = 26;
    private static final int GENERIC_ANSWERS = 14;
    private static final float FACT_CHANCE = 0.45f;
    private static final String KEY = "item.minigamesarcade.ender_eight_ball.";

    /**
     * Answer text plus one of the tone constants below, sent server-to-client. The codec writes
     * the component first and the tone second as a var-int.
     */
    public record RevealPayload(Component answer, int tone) implements CustomPacketPayload {
        public static final Type<RevealPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("minigamesarcade", "eight_ball_reveal"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RevealPayload> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, RevealPayload::answer,
                ByteBufCodecs.VAR_INT, RevealPayload::tone,
                RevealPayload::new);
        @Override public Type<RevealPayload> type() { return TYPE; }
    }

    /** Answer tones sent with the reveal. */
    public static final int NEUTRAL = 0, YES = 1, NO = 2, FACT = 3;

    /** Tone per generic answer index. */
    private static final int[] TONES = {YES, NEUTRAL, YES, NEUTRAL, NO, YES, NEUTRAL,
            NEUTRAL, NO, YES, NEUTRAL, NEUTRAL, YES, NEUTRAL};

    public EnderEightBallItem(Properties properties) { super(properties); }

    /**
     * Registers the reveal payload for the server-to-client direction.
     */
    public static void registerPayloads() {
        PayloadTypeRegistry.playS2C().register(RevealPayload.TYPE, RevealPayload.CODEC);
    }

    @Override public Style heldStyle() { return Style.SHAKE; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Holding makes the game count down getUseDuration and then call finishUsingItem; CONSUME
        // keeps the stack as it is.
        player.startUsingItem(hand);
        return Interact.holder(InteractionResult.CONSUME, player.getItemInHand(hand));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return SHAKE_TICKS;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel server)) return;
        // Spot about 0.6 blocks along the look direction and 0.3 below the eyes, roughly where the
        // held ball sits; finishUsingItem uses the same spot.
        Vec3 ball = entity.getEyePosition().add(entity.getLookAngle().scale(0.6)).add(0, -0.3, 0);
        // remaining counts down from 26, so the slosh plays on 25, 20, 15, 10 and 5, and portal
        // particles every other tick.
        if (remaining % 5 == 0) {
            server.playSound(null, ball.x, ball.y, ball.z, SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 0.25f, 1.6f + server.getRandom().nextFloat() * 0.3f);
        }
        if (remaining % 2 == 0) {
            server.sendParticles(ParticleTypes.PORTAL, ball.x, ball.y, ball.z, 3, 0.15, 0.15, 0.15, 0.4);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Client side and non-player users change nothing; the answer is only chosen on the
        // server.
        if (!(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player)) return stack;
        RandomSource r = server.getRandom();
        Component answer = null;
        int tone = FACT;
        // Facts come up 45% of the time. tone starts as FACT and only changes when a generic
        // answer is picked.
        if (r.nextFloat() < FACT_CHANCE) answer = fact(server, player, r);
        if (answer == null) {
            // nextInt(14) gives 0 to 13, which matches the 14 entries in TONES and the answer.0 to
            // answer.13 translation keys.
            int index = r.nextInt(GENERIC_ANSWERS);
            answer = Component.translatable(KEY + "answer." + index);
            tone = TONES[index];
        }
        ServerPlayNetworking.send(player, new RevealPayload(answer, tone));
        ArcadeProgress.award(player, "signs_point_to_yes", "asked");
        Vec3 ball = player.getEyePosition().add(player.getLookAngle().scale(0.6)).add(0, -0.3, 0);
        server.playSound(null, ball.x, ball.y, ball.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 1.2f);
        server.playSound(null, ball.x, ball.y, ball.z, SoundEvents.ENDER_EYE_DEATH, SoundSource.PLAYERS, 0.6f, 1.4f);
        // 16 points at steps of pi/8 make a full circle of radius 0.5. With a count of 0, the
        // three offsets act as a velocity, and (-cos, 0.2, -sin) points each particle toward the
        // centre and slightly up.
        for (int i = 0; i < 16; i++) { // inward ring
            double a = i * Math.PI / 8;
            server.sendParticles(ParticleTypes.REVERSE_PORTAL, ball.x + Math.cos(a) * 0.5, ball.y, ball.z + Math.sin(a) * 0.5,
                    0, -Math.cos(a), 0.2, -Math.sin(a), 0.08);
        }
        server.sendParticles(ParticleTypes.END_ROD, ball.x, ball.y + 0.1, ball.z, 6, 0.1, 0.1, 0.1, 0.03);
        // 20 ticks, one second, before the ball can be shaken again.
        player.getCooldowns().addCooldown(stack.getItem(), 20);
        return stack;
    }

    /** Build an answer from what's actually true here. */
    private Component fact(ServerLevel level, Player player, RandomSource r) {
        // The diamonds line always adds one entry, so the list is never empty and the nextInt
        // below never gets a zero bound.
        List<String> facts = new ArrayList<>();
        // Diamond ore in a 5x5 area up to 24 blocks below the player
        facts.add(diamondsBelow(level, player.blockPosition()) ? "fact.diamonds" : "fact.no_diamonds");
        if (level.dimension() == Level.OVERWORLD) {
            // Shifting right by 4 turns block coordinates into chunk coordinates, 16 blocks per
            // chunk; block x -5 gives chunk -1.
            int cx = player.getBlockX() >> 4, cz = player.getBlockZ() >> 4;
            if (WorldgenRandom.seedSlimeChunk(cx, cz, level.getSeed(), 987234911L).nextInt(10) == 0) facts.add("fact.slime");
            facts.add(level.isDay() ? "fact.day" : "fact.night");
        }
        if (level.isRaining()) facts.add("fact.rain");
        // Below 7 health, that is under three and a half hearts.
        if (player.getHealth() < 7) facts.add("fact.low_health");
        return Component.translatable(KEY + facts.get(r.nextInt(facts.size())));
    }

    private boolean diamondsBelow(ServerLevel level, BlockPos feet) {
        // Checks layers 1 to 24 below the feet, 5 by 5 each, so up to 600 blocks. It returns at
        // the first ore found.
        for (int dy = 1; dy <= 24; dy++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            BlockState st = level.getBlockState(feet.offset(dx, -dy, dz));
            if (st.is(Blocks.DIAMOND_ORE)
                    || st.is(Blocks.DEEPSLATE_DIAMOND_ORE)) return true;
        }
        return false;
    }
}
