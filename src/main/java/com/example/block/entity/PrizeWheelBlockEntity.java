package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.example.network.WheelNetworking;

import java.util.UUID;

import net.minecraft.core.BlockPos;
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
 * The prize wheel's hub: the current or last spin (start, length, angles, landed segment, tier
 * and spinner), synced to clients for the animation. When a spin lands the server tick hands it to
 * {@link WheelNetworking#resolve}, which marks it paid.
 */
public class PrizeWheelBlockEntity extends CompatBlockEntity {
    /** Ticks the wheel stays busy after landing, so the result can be read. */
    private static final int HOLD_TICKS = 20;

    private long spinStart;
    private int spinTicks;
    private float fromAngle;
    private float toAngle;
    /**
     * -1 means no spin has happened yet.
     */
    private int result = -1;
    private int tier;
    private String spinner = "";
    @Nullable
    private UUID spinnerId;
    /** False from the start of a spin until it has been resolved. */
    private boolean paid = true;

    public PrizeWheelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRIZE_WHEEL, pos, state);
    }

    /** True while a spin is unresolved or just landed. */
    public boolean busy(long gameTime) {
        // Example: a start at 1000 with 100 ticks keeps the wheel busy until tick 1120. An unpaid
        // spin stays busy for as long as it is unpaid.
        return !paid || gameTime < spinStart + spinTicks + HOLD_TICKS;
    }

    /** The angle the wheel rests at, in degrees 0..360. */
    public float restAngle() {
        // Java % keeps the sign, so the +360 and second % fold any angle into 0..360. For example
        // -30 gives 330, and 390 gives 30.
        return ((toAngle % 360.0F) + 360.0F) % 360.0F;
    }

    public void startSpin(long gameTime, int ticks, float from, float to, int seg, int tier,
                          String name, UUID id) {
        this.spinStart = gameTime;
        this.spinTicks = ticks;
        this.fromAngle = from;
        this.toAngle = to;
        this.result = seg;
        this.tier = tier;
        this.spinner = name;
        this.spinnerId = id;
        // paid is cleared before sync, so clients and the save both see the spin as unresolved.
        this.paid = false;
        sync();
    }

    public void markPaid() {
        this.paid = true;
        sync();
    }

    /** The wheel's angle in degrees at a (fractional) game time: eased out from the spin's start to its end. */
    public float angle(double gameTime) {
        // A zero-length spin shows its end angle at once. This also avoids dividing by zero on the
        // next line.
        if (spinTicks <= 0 || gameTime >= spinStart + spinTicks) return toAngle;
        // Times before spinStart clamp to t = 0, which is fromAngle.
        double t = Math.max(0.0, (gameTime - spinStart) / spinTicks);
        // Cubic ease-out: at t = 0.5 the wheel has covered 0.875 of its turn.
        double ease = 1.0 - Math.pow(1.0 - t, 3);
        return (float) (fromAngle + (toAngle - fromAngle) * ease);
    }

    /** The landed segment, or -1 before the first spin. */
    public int result() {
        return result;
    }

    public int tier() {
        return tier;
    }

    public String spinner() {
        return spinner;
    }

    @Nullable
    public UUID spinnerId() {
        return spinnerId;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PrizeWheelBlockEntity be) {
        // The spin is paid once, on the first tick after it lands.
        if (!be.paid && level.getGameTime() >= be.spinStart + be.spinTicks && level instanceof ServerLevel sl) {
            // This runs on every tick after landing until markPaid sets paid.
            WheelNetworking.resolve(sl, pos, be);
        }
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
        spinStart = input.getLongOr("spin_start", 0L);
        spinTicks = input.getIntOr("spin_ticks", 0);
        // Angles are stored as doubles and narrowed back to float.
        fromAngle = (float) input.getDoubleOr("from", 0.0);
        toAngle = (float) input.getDoubleOr("to", 0.0);
        result = input.getIntOr("result", -1);
        tier = input.getIntOr("tier", 0);
        spinner = input.getStringOr("spinner", "");
        spinnerId = input.read("spinner_id", UUIDUtil.CODEC).orElse(null);
        // Data without "paid" loads as settled, so loading it never triggers a payout.
        paid = input.getBooleanOr("paid", true);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("spin_start", spinStart);
        output.putInt("spin_ticks", spinTicks);
        output.putDouble("from", fromAngle);
        output.putDouble("to", toAngle);
        output.putInt("result", result);
        output.putInt("tier", tier);
        output.putString("spinner", spinner);
        // The key is left out before any spin and loads back as null.
        if (spinnerId != null) output.store("spinner_id", UUIDUtil.CODEC, spinnerId);
        output.putBoolean("paid", paid);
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
