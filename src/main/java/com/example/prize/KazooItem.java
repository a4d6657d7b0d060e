package com.example.prize;

import com.example.arcade.ArcadeProgress;
import com.example.compat.Interact;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The kazoo: repeated didgeridoo toots while the use key is held. Pitch
 * follows look direction along a pentatonic scale; nearby allays twirl and
 * other mobs stare at the player; 30 seconds of continuous play earns
 * {@code kazoo_solo}.
 */
public class KazooItem extends NoveltyItem implements HeldUse {
	/** Pentatonic scale degrees in semitones, two octaves. */
	private static final int[] SCALE = {0, 2, 4, 7, 9, 12, 14, 16, 19, 21, 24};
	/** Ticks between toot re-attacks. */
	private static final int RETRIGGER_TICKS = 3;

	public KazooItem(Properties properties) {
		super(properties);
	}

	@Override
	public Style heldStyle() {
		return Style.TOOT;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		player.startUsingItem(hand);
		if (level instanceof ServerLevel server) {
			buzz(server, player, true);
		}
		return Interact.holder(InteractionResult.CONSUME, player.getItemInHand(hand));
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.NONE;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// 72000 ticks (one hour) makes the use last as long as the key is held.
		return 72000;
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		if (!(level instanceof ServerLevel server)) {
			return;
		}
		// Ticks since use began, counted from 0 on the first use tick.
		int used = getUseDuration(stack, entity) - remaining;
		// Fires once, at exactly 600 ticks (30 s); if the key is released before that, there is no
		// award.
		if (used == 30 * 20 && entity instanceof ServerPlayer sp) {
			ArcadeProgress.award(sp, "kazoo_solo", "played");
		}
		// Every 3rd tick re-attacks the toot; every 12th tick also shows a note particle.
		if (used % RETRIGGER_TICKS == 0) {
			// A sampled sound can't be shortened — so toot in overlapping blasts.
			buzz(server, entity, used % (RETRIGGER_TICKS * 4) == 0);
		}
		// Once a second, mobs within 12 blocks react: allays twirl for 30 ticks and other mobs
		// stare for 40.
		if (used % 20 == 0 && entity instanceof Player player) {
			for (Mob mob : server.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(12))) {
				if (mob instanceof Allay) {
					PrizeTicks.twirl(mob, 30);
				} else {
					PrizeTicks.stare(mob, player, 40);
				}
			}
		}
	}

	@Override
	public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
		if (level instanceof ServerLevel server) {
			// Release plays one last toot slightly flat (×0.94) as a closing note.
			server.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
					SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.PLAYERS, 0.5F, pitch(entity) * 0.94F);
		}
		if (entity instanceof Player player) {
			// A 4-tick cooldown stops an instant re-press from restarting at once.
			player.getCooldowns().addCooldown(stack.getItem(), 4);
		}
	}

	private void buzz(ServerLevel server, LivingEntity entity, boolean note) {
		float pitch = pitch(entity);
		if (entity.isShiftKeyDown()) {
			// Sneaking adds a slight pitch warble.
			pitch *= 1.0F + 0.03F * (float) Math.sin(entity.tickCount * 1.7F);
		}
		Vec3 mouth = entity.getEyePosition().add(entity.getLookAngle().scale(0.5)).add(0, -0.12, 0);
		// The main blast.
		server.playSound(null, mouth.x, mouth.y, mouth.z,
				SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.PLAYERS, 0.8F, pitch);
		// A quiet bit layer at the same pitch for a buzzier edge.
		server.playSound(null, mouth.x, mouth.y, mouth.z,
				SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.18F, pitch);
		if (note) {
			// With count 0 the x offset is sent as the note particle's colour,
			// matched to the pitch.
			double colour = Math.log(pitch / 0.5F) / Math.log(4.0) * 0.8;
			server.sendParticles(ParticleTypes.NOTE, mouth.x, mouth.y + 0.25, mouth.z,
					0, colour, 0, 0, 1.0);
		}
	}

	private static float pitch(LivingEntity entity) {
		// Pitch angle -90 (up) gives t = 1 and +90 (down) gives t = 0; the clamp on the next line
		// guards rounding at the ends.
		float t = (90.0F - entity.getXRot()) / 180.0F; // 1 up → 0 down
		int step = Math.max(0, Math.min(SCALE.length - 1, Math.round(t * (SCALE.length - 1))));
		// Degree 12 is the middle of the scale and plays at pitch 1.0, e.g. step 0 gives 2^-1 =
		// 0.5 and step 10 (24 semitones) gives 2.0.
		return (float) Math.pow(2.0, (SCALE[step] - 12) / 12.0);
	}
}
