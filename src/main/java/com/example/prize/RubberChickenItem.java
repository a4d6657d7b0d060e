package com.example.prize;

import com.example.arcade.ArcadeEconomy;
import com.example.compat.Interact;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Rubber chicken: not a weapon, but loud.
 *
 * - USE: honk (server plays it to everyone nearby). 5-tick cooldown.
 * - ATTACK: squawk, and in the golden variant a chance of a prize item drop.
 *
 * Attack damage is lowered slightly; knockback is raised.
 */
public class RubberChickenItem extends NoveltyItem {

    /** a toy, not a weapon: a bit less damage, lots of knockback */
    public static ItemAttributeModifiers attributes() {
        // Both modifiers apply only while the item is held in the main hand.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID, -0.5, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_KNOCKBACK,
                        new AttributeModifier(ResourceLocation.fromNamespaceAndPath("minigamesarcade", "rubber_chicken_knockback"), 2.5, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build();
    }

    private static final float GOLDEN_TICKET_CHANCE = 0.30f;
    // game time of each attacker's last prize drop
    private static final Map<UUID, Long> LAST_TICKET = new HashMap<>();

    private final boolean golden;

    public RubberChickenItem(Item.Properties props, boolean golden) {
        super(props);
        this.golden = golden;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl) {
            // honk! pitch wobbles so sustained use is a glissando, not a metronome
            float pitch = 1.35f + sl.getRandom().nextFloat() * 0.4f;
            sl.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.CHICKEN_HURT, SoundSource.PLAYERS, 1.0f, pitch);
            // a quieter, higher cluck layered on top
            sl.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.CHICKEN_AMBIENT, SoundSource.PLAYERS, 0.5f, pitch * 1.3f);
            Vec3 look = player.getEyePosition().add(player.getLookAngle().scale(0.7)).add(0, -0.25, 0);
            sl.sendParticles(ParticleTypes.NOTE, look.x, look.y + 0.2, look.z, 0,
                    sl.getRandom().nextDouble(), 0, 0, 1);
            if (golden) sl.sendParticles(ParticleTypes.WAX_ON, look.x, look.y, look.z, 4, 0.2, 0.2, 0.2, 0);
            // some nearby chickens cluck back a few ticks later
            for (Chicken c : sl.getEntitiesOfClass(Chicken.class, player.getBoundingBox().inflate(10))) {
                // nextInt(3) is 0 one time in three.
                if (sl.getRandom().nextInt(3) != 0) continue;   // ~1 in 3 nearby chickens
                // The delay is 4 to 13 ticks, drawn separately for each chicken.
                PrizeTicks.later(sl, 4 + sl.getRandom().nextInt(10), () ->
                        sl.playSound(null, c.getX(), c.getY(), c.getZ(),
                                SoundEvents.CHICKEN_AMBIENT, SoundSource.NEUTRAL, 1f, 1f));
            }
            player.getCooldowns().addCooldown(stack.getItem(), 5);  // 0.25s: loud, not lethal
            // Both sides report success, so the client plays the swing without waiting for the
            // server.
            return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
        }
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        squawk(target, attacker);
        return true;
    }

    private void squawk(LivingEntity target, LivingEntity attacker) {
        if (!(target.level() instanceof ServerLevel sl)) return;
        sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.CHICKEN_HURT, SoundSource.PLAYERS, 1.0f, 0.7f + sl.getRandom().nextFloat() * 0.3f);
        // hitting a real chicken gets an answering cluck six ticks later
        if (target instanceof Chicken) {
            // The lambda reads the target's position when it runs, so the cluck follows a chicken
            // that moved in those six ticks.
            PrizeTicks.later(sl, 6, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.CHICKEN_AMBIENT, SoundSource.NEUTRAL, 1f, 1f));
        }
        if (!golden) return;
        // Particles and ticket rolls happen only for the golden variant; plain chickens stop after
        // the squawk.
        sl.sendParticles(ParticleTypes.WAX_ON, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                6, 0.3, 0.3, 0.3, 0);
        // at most one ticket per second per attacker. every hit squawks; not every hit pays.
        long now = sl.getGameTime();
        Long last = LAST_TICKET.get(attacker.getUUID());
        // At 20 ticks a second this allows a drop at most once a second per attacker; failed rolls
        // do not reset the timer, so the next hit may roll again.
        if (last == null || now - last >= 20) {
            if (sl.getRandom().nextFloat() < GOLDEN_TICKET_CHANCE) {
                // The time is stamped only when a drop happens.
                LAST_TICKET.put(attacker.getUUID(), now);
                target.spawnAtLocation(new ItemStack(ArcadeEconomy.prizeItem()));
                sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.6f);
            }
        }
    }
}
