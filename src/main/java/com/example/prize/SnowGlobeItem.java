package com.example.prize;

import com.example.compat.Interact;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * The snow globe prize. Held and used, it is shaken for SHAKE_TICKS with
 * soft snow sounds; at the end it plays a short chime tune and swirls
 * snowflakes around the holder, then goes on cooldown.
 */
public class SnowGlobeItem extends BlockItem implements HeldUse {
    /** Shake duration in ticks. */
    private static final int SHAKE_TICKS = 20;
    /** Chime tune: {offset tick, note 0..24}. */
    private static final int[][] TUNE = {
            {0, 12}, {4, 16}, {8, 19}, {12, 24}, {18, 19},
            {22, 21}, {26, 19}, {30, 16}, {36, 14}, {40, 16}, {44, 12}, {52, 24}};

    public SnowGlobeItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public Style heldStyle() {
        // SHAKE is the held style this item reports through HeldUse.
        return Style.SHAKE;
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(this.getDescriptionId() + ".desc")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Starts the held use; the show only runs if the shake is held for the full
        // getUseDuration.
        player.startUsingItem(hand);
        return Interact.holder(InteractionResult.CONSUME, player.getItemInHand(hand));
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        // NONE leaves the arm pose alone; any shaking is drawn through heldStyle.
        return UseAnim.NONE;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Use length; finishUsingItem runs only when the hold reaches this many ticks.
        return SHAKE_TICKS;
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // Every fourth remaining tick plays a snow step: five sounds over a 20-tick shake.
        if (level instanceof ServerLevel server && remaining % 4 == 0) {
            server.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.SNOW_STEP, SoundSource.PLAYERS,
                    0.5F, 1.3F + server.getRandom().nextFloat() * 0.3F);
        }
    }

    /**
     * Called when the shake runs its full duration: plays the show and puts
     * the item type on cooldown for the player.
     */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (level instanceof ServerLevel server) {
            shakeShow(server, entity.position(), 1.1);
            if (entity instanceof Player player) {
                // 40 ticks is two seconds; the cooldown is on the item type, so all snow globes
                // are blocked.
                player.getCooldowns().addCooldown(stack.getItem(), 40);
            }
        }
        // The stack is returned unchanged, so the globe is never used up.
        return stack;
    }

    /**
     * One shake's worth of show: an opening chime, the chime tune over about
     * an octave, and snowflakes swirling upward around the point.
     */
    public static void shakeShow(ServerLevel server, Vec3 at, double radius) {
        server.playSound(null, at.x, at.y, at.z,
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.6F);
        for (int[] note : TUNE) {
            // Note 12 is pitch 1.0; each step is a semitone, so note 24 gives 2.0 and note 0 gives
            // 0.5.
            float pitch = (float) Math.pow(2, (note[1] - 12) / 12.0);
            // Each note is scheduled at its offset tick, so the tune runs about 52 ticks after the
            // call.
            PrizeTicks.later(server, note[0], () -> server.playSound(null,
                    at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.PLAYERS, 0.7F, pitch));
        }
        // Snow: three arms swirling around the point every other tick,
        // climbing slowly, with a radius that breathes in and out.
        for (int t = 0; t < SHAKE_TICKS * 3; t += 2) {
            // Copied into a final local so the delayed lambda captures this iteration's tick.
            final int tick = t;
            PrizeTicks.later(server, t, () -> {
                for (int k = 0; k < 3; k++) {
                    // Arms are 120 degrees apart and turn 0.35 radians every tick.
                    double a = tick * 0.35 + k * (2 * Math.PI / 3); // 3 arms
                    // Radius swings from 0.8 to 1.2 times the base radius.
                    double r = radius + 0.2 * radius * Math.sin(tick * 0.2); // breathing
                    server.sendParticles(ParticleTypes.SNOWFLAKE,
                            at.x + Math.cos(a) * r,
                            at.y + 0.4 + (tick % 20) * 0.08 * radius, // slow climb
                            at.z + Math.sin(a) * r,
                            2, 0.05, 0.05, 0.05, 0.01);
                }
            });
        }
    }
}
